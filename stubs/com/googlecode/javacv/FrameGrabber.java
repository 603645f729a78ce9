/*
 * Stand-in for the webcam (a device): frames are read from the image files that the system
 * property camera.images names, separated by the path separator, one after the other and
 * again from the first. With none, start() fails as a missing camera does.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.io.File;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class FrameGrabber {
  public static class Exception extends java.lang.Exception {
    public Exception(String message) {
      super(message);
    }
  }

  final int deviceNumber;
  String[] files;
  int next = 0;
  int width, height;

  FrameGrabber(int deviceNumber) {
    this.deviceNumber = deviceNumber;
  }

  public static FrameGrabber createDefault(int deviceNumber) throws Exception {
    return new FrameGrabber(deviceNumber);
  }

  public void start() throws Exception {
    String setting = System.getProperty("camera.images", "");
    if (setting.isEmpty())
      throw new Exception("No camera " + deviceNumber + ": no images named by -Dcamera.images");
    files = setting.split(File.pathSeparator);
    IplImage first = grab();
    width = first.width();
    height = first.height();
  }

  public IplImage grab() throws Exception {
    if (files == null) throw new Exception("Camera " + deviceNumber + " is not started");
    String file = files[next];
    next = (next + 1) % files.length;
    Mat mat = Imgcodecs.imread(file, Imgcodecs.IMREAD_COLOR);
    if (mat.empty()) throw new Exception("Camera " + deviceNumber + ": cannot read image " + file);
    return IplImage.from(mat);
  }

  public int getImageWidth() {
    return width;
  }

  public int getImageHeight() {
    return height;
  }

  public double getGamma() {
    return 1.0;
  }

  public void stop() throws Exception {
    files = null;
  }

  public void release() {
  }
}
