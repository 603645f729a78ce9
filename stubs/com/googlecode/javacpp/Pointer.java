/*
 * Stand-in for the old native pointer (its natives are not served): a view of int fields,
 * such as a line's end points, from a position on.
 */
package com.googlecode.javacpp;

public class Pointer {
  protected int[] ints;
  protected int position = 0;

  public Pointer(int... ints) {
    this.ints = ints;
  }

  public Pointer(Pointer p) {
    this.ints = p.ints;
    this.position = p.position;
  }

  public void deallocate() {
    ints = null;
  }
}
