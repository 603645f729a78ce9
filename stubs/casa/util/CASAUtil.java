/*
 * Stand-in for the agent platform's utilities (not available).
 */
package casa.util;

public class CASAUtil {
  /** @return s with c added on its left until it is width characters long */
  public static String padLeftTo(String s, char c, int width) {
    StringBuilder b = new StringBuilder();
    while (b.length() + s.length() < width)
      b.append(c);
    return b.append(s).toString();
  }

  /** Sleeps ms milliseconds in all, going back to sleep when interrupted; ignored is not used here. */
  public static void sleepIgnoringInterrupts(long ms, Object ignored) {
    long end = System.currentTimeMillis() + ms;
    for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
      try {
        Thread.sleep(left);
      } catch (InterruptedException e) {
      }
    }
  }
}
