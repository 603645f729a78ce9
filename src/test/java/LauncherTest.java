/*
 * Starts agents through CASA.main with a class name, an agent name and a port, and checks two
 * things: a tell typed on one agent's standard input reaches only the agent it names, and each
 * malformed command line prints the usage to standard error.
 */
import static org.junit.jupiter.api.Assertions.*;

import casa.RecordingAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class LauncherTest {
  @Test
  void aTellTypedAtOneAgentRunsAtTheAgentItNames() throws Exception {
    CASA.main(new String[] {"casa.RecordingAgent", "b", "9112"});
    CASA.main(new String[] {"casa.RecordingAgent", "c", "9113"});
    PipedOutputStream typing = new PipedOutputStream();
    InputStream stdin = System.in;
    // The piped stream stands in for the keyboard while agent a starts. The test writes to it
    // after System.in is restored, so the agent must keep the stream it got at start.
    System.setIn(new PipedInputStream(typing));
    try {
      CASA.main(new String[] {"newAgent", "a", "9111"});
    } finally {
      System.setIn(stdin);
    }
    typing.write("(agent.tell \":9112\" \"(+ 1 2)\")\n".getBytes());
    typing.flush();
    assertEquals(List.of("(+ 1 2)"), RecordingAgent.awaitHeard("b"));
    // Agent c must have heard nothing. The test expects an empty list here, not null.
    assertEquals(List.of(), RecordingAgent.heard.get("c"));
  }

  @Test
  void badArgumentsGetTheUsage() {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try {
      CASA.main(new String[] {"newAgent", "a"});
      CASA.main(new String[] {"newAgent", "a", "port"});
      CASA.main(new String[] {"NoSuchAgent", "a", "9114"});
      CASA.main(new String[] {"newAgent", "a", "9114", "KEY"});
    } finally {
      System.setErr(err);
    }
    String said = out.toString();
    // Splitting with limit -1 keeps trailing empty parts, so parts minus one counts the usage
    // lines. For example, four usages give five parts, one per bad call.
    assertEquals(4, said.split("usage: CASA CLASS NAME PORT", -1).length - 1, said);
    assertTrue(said.contains("Bad port port"), said);
    assertTrue(said.contains("No agent class NoSuchAgent"), said);
  }
}
