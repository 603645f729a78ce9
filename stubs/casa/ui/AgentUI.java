/*
 * Stand-in for the agent platform (not available): where an agent's output goes.
 */
package casa.ui;

import casa.Agent;

public interface AgentUI {
  void println(String line);

  /** Called once the agent listens, so the UI can take commands for it. */
  default void start(Agent agent) {
  }
}
