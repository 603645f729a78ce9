package casa;

import casa.abcl.ParamsMap;
import casa.ui.AgentUI;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** For the tests: an agent that keeps, under its name, each expression it evaluates. */
public class RecordingAgent extends Agent {
  public static final Map<String, List<String>> heard = new ConcurrentHashMap<String, List<String>>();

  public RecordingAgent(ParamsMap params, AgentUI ui) throws Exception {
    super(params, ui);
    heard.put((String)params.getJavaObject("NAME"), new CopyOnWriteArrayList<String>());
  }

  @Override
  public Object abclEval(String expression, Map<String, Object> bindings) {
    heard.get(params.getJavaObject("NAME")).add(expression);
    return super.abclEval(expression, bindings);
  }

  /** @return what the agent named name has heard, once it has heard anything or after 5 s */
  public static List<String> awaitHeard(String name) throws InterruptedException {
    for (int i = 0; i < 100 && heard.get(name).isEmpty(); i++) Thread.sleep(50);
    return heard.get(name);
  }
}
