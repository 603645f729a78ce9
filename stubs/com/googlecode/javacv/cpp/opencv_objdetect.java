/*
 * Stand-in for the old OpenCV binding (not served): names the library that Loader.load loads.
 */
package com.googlecode.javacv.cpp;

public class opencv_objdetect {
}
