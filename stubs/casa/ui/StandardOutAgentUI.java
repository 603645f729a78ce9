/*
 * Stand-in for the agent platform (not available): prints the agent's output and evaluates each
 * line typed on standard input as Lisp in the agent, printing the result.
 */
package casa.ui;

import casa.Agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class StandardOutAgentUI implements AgentUI {
  public void println(String line) {
    System.out.println(line);
  }

  @Override
  public void start(final Agent agent) {
    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    Thread reader = new Thread(new Runnable() {
      public void run() {
        try {
          for (String line; (line = in.readLine()) != null;) {
            if (line.trim().isEmpty()) continue;
            try {
              Object result = agent.abclEval(line, null);
              println(result instanceof int[] ? Arrays.toString((int[])result) : String.valueOf(result));
            } catch (Throwable e) {
              println("error: " + e.getMessage());
            }
          }
        } catch (Exception e) {
          println("standard input closed: " + e);
        }
      }
    }, "typed commands");
    reader.setDaemon(true);
    reader.start();
  }
}
