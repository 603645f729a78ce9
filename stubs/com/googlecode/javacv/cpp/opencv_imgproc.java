/*
 * Stand-in for the old OpenCV binding (not served): hands Canny and the probabilistic Hough
 * transform to the served OpenCV build.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacv.cpp.opencv_core.CvMemStorage;
import com.googlecode.javacv.cpp.opencv_core.CvSeq;
import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class opencv_imgproc {
  public static final int CV_HOUGH_PROBABILISTIC = 1;

  public static void cvCanny(IplImage src, IplImage dst, double threshold1, double threshold2, int apertureSize) {
    Mat edges = new Mat();
    Imgproc.Canny(src.toMat(), edges, threshold1, threshold2, apertureSize);
    dst.put(edges);
  }

  /**
   * The probabilistic Hough transform (the only method this stand-in has).
   * @return the lines found, each element {x1, y1, x2, y2}
   */
  public static CvSeq cvHoughLines2(IplImage img, CvMemStorage storage, int method, double rho, double theta,
      int threshold, double minLineLength, double maxLineGap) {
    Mat lines = new Mat();
    Imgproc.HoughLinesP(img.toMat(), lines, rho, theta, threshold, minLineLength, maxLineGap);
    CvSeq seq = new CvSeq();
    for (int i = 0; i < lines.rows(); i++) {
      int[] line = new int[4];
      lines.get(i, 0, line);
      seq.elements.add(line);
    }
    return seq;
  }
}
