package camera;

/**
 * The last position found for a colour: x, y and heading d (-1 where unknown), and when it was
 * read.
 */
public class ColorData {
  public int x;
  public int y;
  public int d;
  public long timeRead = 0; // a new placeholder is stale, so it gets detected

  public ColorData(int x, int y, int d) {
    this.x = x;
    this.y = y;
    this.d = d;
  }

  public void update(int x, int y, int d) {
    this.x = x;
    this.y = y;
    this.d = d;
    timeRead = System.currentTimeMillis();
  }

  /**
   * @return true when read more than STALE_TIME ms ago
   */
  public boolean stale() {
    return System.currentTimeMillis() - timeRead > AbstractCameraAgent.STALE_TIME;
  }

  /**
   * "x,y,d", which the clients split at commas.
   */
  @Override
  public String toString() {
    return x + "," + y + "," + d;
  }
}
