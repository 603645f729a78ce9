/*
 * Stand-in for the agent platform's process (not available): starts agents, and is the
 * launcher behind CASA.java.
 */
package casa;

import casa.abcl.ParamsMap;
import casa.ui.AbstractInternalFrame;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

public class CASAProcess {
  static final String USAGE = "usage: CASA CLASS NAME PORT [KEY VALUE]...\n"
      + "  starts the agent CLASS (such as newAgent or camera.ConcreteCameraAgent) named NAME\n"
      + "  at PORT on this machine, with the parameters KEY VALUE";

  /**
   * Creates the agent with the parameters NAME, PORT and keyValues, and starts it.
   * @return the agent, or null (with the reason printed) when it could not be started
   */
  public static Agent startAgent(AgentUI ui, Class<?> agentClass, String name, int port, String... keyValues) {
    ParamsMap params = new ParamsMap();
    params.put("NAME", name);
    params.put("PORT", port);
    for (int i = 0; i + 1 < keyValues.length; i += 2)
      params.put(keyValues[i], keyValues[i + 1]);
    try {
      Agent agent = (Agent)agentClass.getConstructor(ParamsMap.class, AgentUI.class).newInstance(params, ui);
      agent.start();
      ui.start(agent);
      return agent;
    } catch (Throwable e) {
      if (e instanceof InvocationTargetException) e = e.getCause();
      ui.println("Cannot start agent " + name + " (" + agentClass.getName() + ") at :" + port + ": " + e);
      return null;
    }
  }

  public static void main(String[] args) {
    if (args.length < 3 || args.length % 2 == 0) {
      System.err.println(USAGE);
      return;
    }
    Class<?> agentClass;
    int port;
    try {
      agentClass = Class.forName(args[0]);
      port = Integer.parseInt(args[2]);
    } catch (ClassNotFoundException e) {
      System.err.println("No agent class " + args[0] + "\n" + USAGE);
      return;
    } catch (NumberFormatException e) {
      System.err.println("Bad port " + args[2] + "\n" + USAGE);
      return;
    }
    String[] keyValues = java.util.Arrays.copyOfRange(args, 3, args.length);
    AgentUI ui = GraphicsEnvironment.isHeadless() ? new StandardOutAgentUI() : new AbstractInternalFrame(args[1]) {};
    if (startAgent(ui, agentClass, args[1], port, keyValues) == null)
      System.exit(1);
  }
}
