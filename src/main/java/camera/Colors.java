package camera;

/**
 * The colours every camera agent starts with, as 0xRRGGBB.
 */
public enum Colors {
  blue   (0x0000FF),
  green  (0x00FF00),
  red    (0xFF0000),
  orange (0xFF8000),
  pink   (0xFF69B4),
  purple (0x800080),
  yellow (0xFFFF00);

  private final int value;

  Colors(int value) {
    this.value = value;
  }

  public String getName() {
    return name();
  }

  public int getValue() {
    return value;
  }
}
