/*
 * Stand-in for the old native-library loader (its natives are not served): loads the served
 * OpenCV build that the opencv_* stand-ins hand their work to.
 */
package com.googlecode.javacpp;

public class Loader {
  public static void load(Class<?> library) {
    nu.pattern.OpenCV.loadLocally();
  }
}
