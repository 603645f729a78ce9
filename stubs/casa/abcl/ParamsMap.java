/*
 * Stand-in for the agent platform (not available): the parameters an agent is started with.
 */
package casa.abcl;

import java.util.TreeMap;

public class ParamsMap extends TreeMap<String, Object> {
  public Object getJavaObject(String key) {
    return get(key);
  }
}
