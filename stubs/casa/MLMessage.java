/*
 * Stand-in for the agent platform (not available): a message between agents, a list of
 * key/value pairs such as performative, act, sender, receiver and content.
 */
package casa;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class MLMessage implements Serializable {
  final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

  public static MLMessage getNewMLMessage(String... keyValues) {
    MLMessage m = new MLMessage();
    for (int i = 0; i + 1 < keyValues.length; i += 2)
      m.params.put(keyValues[i], keyValues[i + 1]);
    return m;
  }

  public String getParameter(String key) {
    return params.get(key);
  }

  public Object getContent() {
    return params.get("content");
  }

  public String toString(boolean pretty) {
    StringBuilder b = new StringBuilder("(").append(params.get("performative"));
    for (Map.Entry<String, String> e : params.entrySet())
      if (!e.getKey().equals("performative"))
        b.append(pretty ? "\n  :" : " :").append(e.getKey()).append(" \"").append(e.getValue()).append('"');
    return b.append(')').toString();
  }

  @Override
  public String toString() {
    return toString(false);
  }
}
