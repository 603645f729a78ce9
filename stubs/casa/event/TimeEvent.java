/*
 * Stand-in for the agent platform (not available): an event that fires at an absolute time
 * (ms) in its agent once started, unless cancelled first.
 */
package casa.event;

import casa.Agent;

public class TimeEvent {
  final String type;
  final Agent agent;
  final long time;
  volatile boolean cancelled = false;

  public TimeEvent(String type, Agent agent, long time) {
    this.type = type;
    this.agent = agent;
    this.time = time;
  }

  public void start() {
    agent.defer(new Runnable() {
      public void run() {
        if (!cancelled) fireEvent();
      }
    }, time - System.currentTimeMillis());
  }

  public void cancel() {
    cancelled = true;
  }

  /** Called at the event's time; subclasses add what the event does. */
  public void fireEvent() {
  }
}
