/*
 * Stand-in for the old image window (a renderer): its content pane paints the last image
 * shown. It opens no window of its own, so it needs no display.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import javax.swing.JPanel;

public class CanvasFrame {
  BufferedImage image;
  final JPanel contentPane = new JPanel() {
    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (image != null) g.drawImage(image, 0, 0, null);
    }
  };

  public CanvasFrame(String title, double gamma) {
  }

  public static double getDefaultGamma() {
    return 1.0;
  }

  public void setVisible(boolean visible) {
  }

  public void setDefaultCloseOperation(int operation) {
  }

  public Container getContentPane() {
    return contentPane;
  }

  public void showImage(IplImage img) {
    BufferedImage shown = new BufferedImage(img.width(), img.height(),
        img.nChannels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
    byte[] pixels = ((DataBufferByte)shown.getRaster().getDataBuffer()).getData();
    System.arraycopy(img.getByteBuffer().array(), 0, pixels, 0, pixels.length);
    image = shown;
    contentPane.repaint();
  }
}
