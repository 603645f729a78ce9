/*
 * Builds a 320 by 240 picture of coloured shapes, points the property camera.images at it, and
 * starts one camera agent and one asking agent for every test. The tests send requests and check
 * the reply content, which is comma-separated. Because camera is static and shared, colours
 * registered by one test stay for the others.
 */
package camera;

import static org.junit.jupiter.api.Assertions.*;

import casa.Agent;
import casa.CASAProcess;
import casa.MLMessage;
import casa.RecordingAgent;
import casa.StatusObject;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CameraAgentsTest {
  static ConcreteCameraAgent camera;
  static Agent asker;

  /**
   * A pink triangle pointing down (centroid 50,50), a green one pointing right (50,190), a
   * yellow circle at 270,50, a blue one at 270,150, and a 200,120,40 patch at the centre.
   */
  @BeforeAll
  static void startCamera(@TempDir File dir) throws Exception {
    // The grey background, 120,120,120, matches none of the listed colours.
    BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = picture.createGraphics();
    g.setColor(new Color(120, 120, 120));
    g.fillRect(0, 0, 320, 240);
    g.setColor(new Color(Colors.pink.getValue()));
    // The vertices (20,10), (80,10) and (50,130) average to the centroid 50,50, with the apex at
    // the bottom.
    g.fillPolygon(new int[] {20, 80, 50}, new int[] {10, 10, 130}, 3);
    g.setColor(new Color(Colors.green.getValue()));
    // The centroid is (10+10+130)/3 = 50 by (160+220+190)/3 = 190, with the apex to the right.
    g.fillPolygon(new int[] {10, 10, 130}, new int[] {160, 220, 190}, 3);
    g.setColor(new Color(Colors.yellow.getValue()));
    g.fillOval(250, 30, 40, 40);
    g.setColor(new Color(Colors.blue.getValue()));
    g.fillOval(250, 130, 40, 40);
    g.setColor(new Color(200, 120, 40));
    // The patch spans 140 to 180 and 100 to 140, so its centre 160,120 is the centre of the frame.
    g.fillRect(140, 100, 40, 40);
    File file = new File(dir, "frame.png");
    ImageIO.write(picture, "png", file);
    System.setProperty("camera.images", file.getPath());
    camera = (ConcreteCameraAgent)CASAProcess.startAgent(new StandardOutAgentUI(), ConcreteCameraAgent.class, "camera", 9201);
    asker = CASAProcess.startAgent(new StandardOutAgentUI(), Agent.class, "asker", 9202);
  }

  static StatusObject<MLMessage> request(String act, String content) {
    return asker.sendRequestAndWait(MLMessage.getNewMLMessage("performative", "request", "act", act,
        "receiver", ":9201", "content", content), 5000);
  }

  /**
   * Drops the leading shape name and parses the rest. For example, "triangle,50,50,90" becomes
   * {50, 50, 90}.
   */
  static int[] fields(String content) {
    String[] parts = content.split(",");
    int[] values = new int[parts.length - 1];
    for (int i = 1; i < parts.length; i++) values[i - 1] = Integer.parseInt(parts[i]);
    return values;
  }

  @Test
  void locatesTheTriangleWithItsHeadingAndTheCircle() {
    StatusObject<MLMessage> answer = request("get-color-position", "triangle,pink");
    assertEquals(0, answer.getStatusValue(), answer.toString());
    String content = answer.getObject().getParameter("content");
    assertTrue(content.startsWith("triangle,"), content);
    int[] triangle = fields(content);
    assertEquals(50, triangle[0], 4);
    assertEquals(50, triangle[1], 6);
    // The test expects a heading of 90 for an apex pointing down, since image y grows downward.
    // The third argument is the allowed error.
    assertEquals(90, triangle[2], 5);

    content = request("get-color-position", "circle,yellow").getObject().getParameter("content");
    int[] circle = fields(content);
    assertEquals(270, circle[0], 5);
    assertEquals(50, circle[1], 5);
    // A circle has no heading, so its third field is -1.
    assertEquals(-1, circle[2]);
  }

  @Test
  void registersAColourByRequestAndRefusesBadContent() {
    // The content is name,r,g,b, so 0,128,128 is stored as 0x008080.
    assertEquals(0, request("register-color", "teal,0,128,128").getStatusValue());
    assertEquals(0x008080, camera.getColor("teal"));
    // The colour list prints hex without leading zeros, so 0x008080 shows as 0x8080.
    assertTrue(((String)camera.abclEval("(camera-agent.show-colors)", null)).contains("teal 0x8080"));
    camera.abclEval("(camera-agent.register-color \"mauve\" 224 176 255)", null);
    assertEquals(0xE0B0FF, camera.getColor("mauve"));

    // Three fields instead of four make a failure reply, and the earlier value of teal stays.
    StatusObject<MLMessage> answer = request("register-color", "teal,0,128");
    assertTrue(answer.getStatusValue() < 0);
    assertEquals("failure", answer.getObject().getParameter("performative"));
    assertTrue(answer.getObject().getParameter("content").contains("list of 4 elements"));
    assertEquals(0x008080, camera.getColor("teal"));
  }

  @Test
  void calibratesAColourFromTheCentreOfTheFrame() {
    StatusObject<MLMessage> answer = request("color-calibration", "patch");
    assertEquals("200,120,40", answer.getObject().getParameter("content"));
    // The calibrated colour packs the patch's 200, 120 and 40 as 0xC8, 0x78 and 0x28.
    assertEquals(0xC87828, camera.getColor("patch"));
  }

  @Test
  void anUnknownColourFailsAndAnUnknownShapeIsNotFound() {
    StatusObject<MLMessage> answer = request("get-color-position", "circle,nosuch");
    assertTrue(answer.getStatusValue() < 0);
    assertTrue(answer.getObject().getParameter("content").contains("Don't know color nosuch"));
    // A known colour with an unknown shape is not a failure. It answers -1 in all three fields.
    assertEquals("square,-1,-1,-1", request("get-color-position", "square,red").getObject().getParameter("content"));
  }

  @Test
  void withoutCameraImagesNoCameraAgentStarts() {
    String images = System.getProperty("camera.images");
    // With camera.images cleared, startAgent is expected to return null. The finally block puts
    // the property back for the tests that follow.
    System.clearProperty("camera.images");
    try {
      assertNull(CASAProcess.startAgent(new StandardOutAgentUI(), ConcreteCameraAgent.class, "blind", 9204));
    } finally {
      System.setProperty("camera.images", images);
    }
  }

  /** A client that keeps the answers it gets. */
  public static class Client extends CameraClientAgent {
    /**
     * The list is thread-safe because replies are added while the test thread polls its size.
     */
    final List<String> answers = new CopyOnWriteArrayList<String>();

    public Client(ParamsMap params, AgentUI ui) throws Exception {
      super(params, ui);
    }

    @Override
    public casa.PerformDescriptor receiveColorCalibration(MLMessage msg) {
      answers.add("calibration " + msg.getParameter("content"));
      return null;
    }

    @Override
    public casa.PerformDescriptor receiveSetImageToDisplay(MLMessage msg) {
      answers.add("display " + msg.getParameter("performative"));
      return null;
    }
  }

  @Test
  void theClientsRequestsReachTheCameraAndTheirAnswersComeBack() throws Exception {
    // The CAMERA parameter points the client at the shared camera on port 9201.
    Client client = (Client)CASAProcess.startAgent(new StandardOutAgentUI(), Client.class, "client", 9203, "CAMERA", ":9201");
    // The Lisp call returns the int array of x, y and heading. Index 2 is the pink triangle's
    // heading.
    int[] robot = (int[])client.abclEval("(camera-client-agent.get-color-data \"triangle\" \"pink\")", null);
    assertEquals(90, robot[2], 5);

    client.abclEval("(camera-client-agent.set-display \"pink\")", null);
    client.abclEval("(camera-client-agent.calibrate-color \"sand\")", null);
    // Waits up to 100 times 50 ms, that is five seconds, for both replies to arrive.
    for (int i = 0; i < 100 && client.answers.size() < 2; i++) Thread.sleep(50);
    // Both the order and the content are checked. The calibration of "sand" reads the centre
    // patch, so it answers 200,120,40.
    assertEquals(List.of("display inform", "calibration 200,120,40"), client.answers);
    // displayColor is private, so reflection is the only way to see that set-display reached the
    // camera.
    Field display = ConcreteCameraAgent.class.getDeclaredField("displayColor");
    display.setAccessible(true);
    assertEquals("pink", display.get(camera));
  }

  @Test
  void aControllerRoundSteersTheRobotAgent() throws Exception {
    // This camera reads the same frame from camera.images. It and the recording robot run on their
    // own ports, apart from those of the other tests.
    CASAProcess.startAgent(new StandardOutAgentUI(), ConcreteCameraAgent.class, "camera", 6904);
    CASAProcess.startAgent(new StandardOutAgentUI(), RecordingAgent.class, "robot", 6903);
    CASAProcess.startAgent(new StandardOutAgentUI(), Controller.class, "controller", 9205);
    // The controller's first command to the robot must arrive within the wait, or the list comes
    // back empty.
    List<String> told = RecordingAgent.awaitHeard("robot");
    assertFalse(told.isEmpty());
    // heading 0 and bearing about 350 lie 10 degrees apart across 0/360
    assertEquals("(iRobot.drive 100 32768)", told.get(0));
  }
}
