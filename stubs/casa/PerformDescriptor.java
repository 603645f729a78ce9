/*
 * Stand-in for the agent platform (not available): what a perform method answers. A negative
 * status is a failure carrying its text; the put() pairs travel in the answer.
 */
package casa;

import java.util.LinkedHashMap;

public class PerformDescriptor {
  final int status;
  final String text;
  final LinkedHashMap<String, String> pairs = new LinkedHashMap<String, String>();

  public PerformDescriptor() {
    this(0, null);
  }

  public PerformDescriptor(int status) {
    this(status, null);
  }

  public PerformDescriptor(int status, String text) {
    this.status = status;
    this.text = text;
  }

  public void put(String key, String value) {
    pairs.put(key, value);
  }

  @Override
  public String toString() {
    return "status " + status + (text == null ? "" : ": " + text) + (pairs.isEmpty() ? "" : " " + pairs);
  }
}
