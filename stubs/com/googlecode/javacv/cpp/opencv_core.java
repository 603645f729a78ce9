/*
 * Stand-in for the old OpenCV binding (not served), with only the members the camera agent
 * calls: images are byte buffers, and the drawing is handed to the served OpenCV build.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacpp.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Each drawing call copies the image's bytes into an OpenCV Mat, draws there, and copies them
 * back.
 */
public class opencv_core {
  public static final int IPL_DEPTH_8U = 8;

  /** An 8-bit image of 1 (grey) or 3 (blue, green, red) channels, rows without padding. */
  public static class IplImage {
    final int width, height, channels;
    final ByteBuffer buffer;

    public IplImage(int width, int height, int channels) {
      this.width = width;
      this.height = height;
      this.channels = channels;
      buffer = ByteBuffer.allocate(width * height * channels);
    }

    public ByteBuffer getByteBuffer() {
      return buffer;
    }

    /**
     * Rows are never padded here, unlike OpenCV's cvCreateImage, which aligns each row to four
     * bytes.
     */
    public int widthStep() {
      return width * channels;
    }

    public int width() {
      return width;
    }

    public int height() {
      return height;
    }

    public int nChannels() {
      return channels;
    }

    /**
     * Frees nothing in this stub; the real call releases native image memory.
     */
    public void release() {
    }

    public static IplImage from(Mat mat) {
      IplImage img = new IplImage(mat.cols(), mat.rows(), mat.channels());
      img.put(mat);
      return img;
    }

    public Mat toMat() {
      Mat mat = new Mat(height, width, channels == 1 ? CvType.CV_8UC1 : CvType.CV_8UC3);
      mat.put(0, 0, buffer.array());
      return mat;
    }

    void put(Mat mat) {
      mat.get(0, 0, buffer.array());
    }
  }

  public static class CvSize {
    final int width, height;

    public CvSize(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  public static class CvPoint extends Pointer {
    public CvPoint(int x, int y) {
      super(x, y);
    }

    public CvPoint(Pointer p) {
      super(p);
    }

    /** @return this point, moved to the i-th point of the fields it views */
    public CvPoint position(int i) {
      position = 2 * i;
      return this;
    }

    public int x() {
      return ints[position];
    }

    public int y() {
      return ints[position + 1];
    }

    Point point() {
      return new Point(x(), y());
    }
  }

  /** A colour, blue first as OpenCV keeps it. */
  public static class CvScalar {
    final Scalar scalar;

    CvScalar(double blue, double green, double red) {
      scalar = new Scalar(blue, green, red);
    }
  }

  /** A sequence of elements of int fields, such as lines found by cvHoughLines2. */
  public static class CvSeq {
    final List<int[]> elements = new ArrayList<int[]>();

    public int total() {
      return elements.size();
    }
  }

  public static class CvMemStorage {
    public static CvMemStorage create() {
      return new CvMemStorage();
    }

    public void release() {
    }
  }

  public static CvSize cvGetSize(IplImage img) {
    return new CvSize(img.width, img.height);
  }

  /**
   * The depth argument is ignored: every image here is 8-bit.
   */
  public static IplImage cvCreateImage(CvSize size, int depth, int channels) {
    return new IplImage(size.width, size.height, channels);
  }

  public static CvScalar CV_RGB(double red, double green, double blue) {
    return new CvScalar(blue, green, red);
  }

  public static void cvDrawRect(IplImage img, CvPoint p1, CvPoint p2, CvScalar color, int thickness, int lineType, int shift) {
    Mat mat = img.toMat();
    Imgproc.rectangle(mat, p1.point(), p2.point(), color.scalar, thickness, lineType, shift);
    img.put(mat);
  }

  public static void cvDrawLine(IplImage img, CvPoint p1, CvPoint p2, CvScalar color, int thickness, int lineType, int shift) {
    Mat mat = img.toMat();
    Imgproc.line(mat, p1.point(), p2.point(), color.scalar, thickness, lineType, shift);
    img.put(mat);
  }

  public static void cvDrawCircle(IplImage img, CvPoint center, int radius, CvScalar color, int thickness, int lineType, int shift) {
    Mat mat = img.toMat();
    Imgproc.circle(mat, center.point(), radius, color.scalar, thickness, lineType, shift);
    img.put(mat);
  }

  public static Pointer cvGetSeqElem(CvSeq seq, int index) {
    return new Pointer(seq.elements.get(index));
  }

  /**
   * Empty in this stub, whereas OpenCV resets the storage for reuse.
   */
  public static void cvClearMemStorage(CvMemStorage storage) {
  }
}
