package valteRo.simulator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RobotSimulatorTest {
  RobotSimulator robot;
  FileOutputStream commands;
  FileInputStream replies;

  @BeforeEach
  void start(@TempDir File dir) throws Exception {
    String commandFile = new File(dir, "commands").getPath(), replyFile = new File(dir, "replies").getPath();
    robot = Environment.start(commandFile, replyFile);
    commands = new FileOutputStream(commandFile, true);
    replies = new FileInputStream(replyFile);
    send(128, 131); // start, safe mode
  }

  void send(int... bytes) throws Exception {
    for (int b : bytes) commands.write(b);
    commands.flush();
  }

  byte[] read(int count) throws Exception {
    byte[] buf = new byte[count];
    for (int got = 0, i = 0; got < count; i++) {
      assertTrue(i < 300, "no answer from the simulator");
      if (replies.available() > 0) got += replies.read(buf, got, count - got);
      else Thread.sleep(10);
    }
    return buf;
  }

  int sensor(int packet, boolean asShort) throws Exception {
    send(142, packet);
    byte[] b = read(asShort ? 2 : 1);
    return asShort ? (short)((b[0] << 8) | (b[1] & 0xff)) : b[0] & 0xff;
  }

  /** Puts the robot's centre at x, y, heading degrees (0 along x, 90 along y). */
  void place(double x, double y, double degrees) {
    robot.setShape(RobotSimulator.makeShape(x - 150, y - 150));
    robot.angle = Math.toRadians(degrees);
  }

  void drive(int speed, int radius) throws Exception {
    send(137, (speed >> 8) & 0xff, speed & 0xff, (radius >> 8) & 0xff, radius & 0xff);
  }

  /** Waits up to 3 s for the condition. */
  static void await(Condition condition) throws Exception {
    for (int i = 0; i < 300 && !condition.holds(); i++) Thread.sleep(10);
    assertTrue(condition.holds());
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  void stop() throws Exception {
    drive(0, 32768);
    await(() -> robot.velocity == 0);
    Thread.sleep(200);
  }

  @Test
  void drivesAndReportsDistanceAndAngle() throws Exception {
    place(1500, 1000, 0);
    drive(200, 32768);
    await(() -> robot.getShape().getBounds2D().getCenterX() > 1600);
    stop();
    Rectangle2D r = robot.getShape().getBounds2D();
    assertEquals(1000, r.getCenterY(), 0.5);
    assertEquals(r.getCenterX() - 1500, sensor(19, true), 1);
    assertEquals(0, sensor(20, true));

    drive(100, 1);
    await(() -> robot.getAngle() > Math.PI && robot.getAngle() < Math.toRadians(340));
    stop();
    assertEquals(360 - Math.toDegrees(robot.getAngle()), sensor(20, true), 1);
    assertEquals(0, sensor(19, true));
  }

  @Test
  void drivingIntoAWallBumpsAndStopsIt() throws Exception {
    place(1500, 230, 270); // 30 mm from the north wall, heading for it
    drive(200, 32768);
    await(() -> (sensor(7, false) & 0x03) == 0x03);
    sensor(19, true);
    double y = robot.getShape().getBounds2D().getY();
    Thread.sleep(500);
    assertEquals(0, sensor(19, true));
    assertEquals(y, robot.getShape().getBounds2D().getY());
    assertTrue(y >= 50);
  }

  @Test
  void aWaitDistanceQueuesWhatFollows() throws Exception {
    place(1500, 1000, 0);
    drive(200, 32768);
    send(156, 0, 150); // wait for 150 mm
    send(139, 0x02, 0, 255); // then light the play button
    await(() -> robot.playButtonOn);
    assertTrue(robot.getShape().getBounds2D().getCenterX() >= 1645);
    stop();
    double travelled = robot.getShape().getBounds2D().getCenterX() - 1500;
    assertTrue(sensor(19, true) <= travelled - 150, "the waited-for distance is not reported again");

    send(155); // wait 1 s, its argument in a later read
    Thread.sleep(300);
    long sent = System.currentTimeMillis();
    send(10, 139, 0, 0, 255); // then put the play button out
    await(() -> !robot.playButtonOn);
    assertTrue(System.currentTimeMillis() - sent >= 900);
  }

  @Test
  void aPostJustAheadAcrossTheHeadingSeamBumpsBothSides() throws Exception {
    place(1500, 1000, 2);
    robot.env.registerObject(new PhysObject("post", new Rectangle2D.Double(1660, 900, 40, 90), Color.gray, true, false, false, false));
    drive(200, 32768);
    await(() -> (sensor(7, false) & 0x03) == 0x03);
    assertEquals(0x18, sensor(14, false) & 0x18);
  }

  @Test
  void aGroupPacketAnswersWithEachMember() throws Exception {
    send(142, 0); // packets 7 to 26: 26 bytes
    read(26);
    assertEquals(2, sensor(35, false)); // safe mode: the next byte is the next answer

    send(149); // a sensor list whose count comes in a later read
    Thread.sleep(300);
    send(1, 35);
    assertEquals(2, read(1)[0]);
    send(153, 142, 35); // play the script, none recorded yet, then ask again
    assertEquals(2, read(1)[0]);
  }

  @Test
  void theFrontCliffSignalsChangeOverTheLine() throws Exception {
    place(1500, 1000, 0); // on the dark floor
    drive(1, 32768);
    await(() -> sensor(29, true) == 430 && sensor(30, true) == 430);
    stop();
    place(270, 1000, 0); // front sensors over the west side of the light line
    drive(1, 32768);
    await(() -> sensor(29, true) == 1000 && sensor(30, true) == 1000);
  }
}
