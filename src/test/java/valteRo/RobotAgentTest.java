/*
 * Tests a robot agent against a simulator that shares two temporary files with it: start builds
 * the simulator on a command file and a reply file, places and turns the robot, then starts the
 * agent on those files. Each test sends Lisp to an agent, waits for the robot to stop, and checks
 * position and heading read from the simulator's shape. The line-follower tests start a Follower
 * that calls an agent at a port and records the states it enters. Agents are never closed, so each
 * test uses its own ports.
 */
package valteRo;

import static org.junit.jupiter.api.Assertions.*;

import casa.Agent;
import casa.CASAProcess;
import casa.RecordingAgent;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;
import valteRo.iRobotCommands.Sensor;
import valteRo.simulator.Environment;
import valteRo.simulator.RobotSimulator;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RobotAgentTest {
  /**
   * JUnit gives each test a new directory, so every simulator starts with empty command and reply
   * files.
   */
  @TempDir
  File dir;
  /**
   * Set by start; where, heading and awaitStill read it, so start must come first.
   */
  RobotSimulator robot;

  /** The robot agent at port, on a new simulator with the robot at x, y, heading degrees. */
  Agent start(int port, double x, double y, double degrees) throws Exception {
    String commands = new File(dir, "commands").getPath(), replies = new File(dir, "replies").getPath();
    robot = Environment.start(commands, replies);
    // A 300 mm circle centred on x, y: for x = 1500 its bounds run from 1350 to 1650.
    robot.setShape(new Ellipse2D.Double(x - 150, y - 150, 300, 300));
    // The angle field is reached by reflection because this test is outside the simulator's
    // package.
    Field angle = RobotSimulator.class.getDeclaredField("angle");
    angle.setAccessible(true);
    angle.set(robot, Math.toRadians(degrees));
    // The simulator's replies file is the agent's SENSORS input, and its commands file is the
    // agent's COMMANDS output.
    return CASAProcess.startAgent(new StandardOutAgentUI(), valteRo_2.class, "irobot", port, "COMMANDS", commands, "SENSORS", replies);
  }

  Point2D where() {
    return new Point2D.Double(robot.getShape().getBounds2D().getCenterX(), robot.getShape().getBounds2D().getCenterY());
  }

  double heading() {
    return Math.toDegrees(robot.getAngle());
  }

  /** Waits until the robot has not moved for half a second, 20 s at most. */
  void awaitStill() throws Exception {
    Point2D before = null;
    double turned = Double.NaN;
    // The first pass always sleeps, since before is null and NaN equals nothing; 40 passes of 500
    // ms cap the wait at 20 s, and the loop ends quietly if the robot never settles.
    for (int i = 0; i < 40 && !(where().equals(before) && heading() == turned); i++) {
      before = where();
      turned = heading();
      Thread.sleep(500);
    }
  }

  @Test
  void drivesMovesByAndRotates() throws Exception {
    Agent agent = start(9301, 1500, 1000, 0);
    agent.abclEval("(irobot.moveby 300)", null);
    // Lets the motion begin, or awaitStill could see a robot that has not started yet and return
    // at once.
    Thread.sleep(500);
    awaitStill();
    // 300 mm east of 1500 gives 1800, within 50 mm.
    assertEquals(1800, where().getX(), 50);
    assertEquals(1000, where().getY(), 1);

    agent.abclEval("(irobot.rotate-deg 90)", null);
    Thread.sleep(500);
    awaitStill();
    // A rotation of 90 is expected to end at 270 in the simulator's angle, the heading the
    // line-follower test calls north.
    assertEquals(270, heading(), 20);

    Point2D before = where();
    agent.abclEval("(iRobot.drive 100 32768)", null);
    Thread.sleep(1500);
    agent.abclEval("(stop)", null);
    assertTrue(before.distance(where()) > 50);
  }

  @Test
  void flushAndStopDropWhatIsPending() throws Exception {
    Agent agent = start(9302, 1500, 1000, 0);
    agent.abclEval("(progn (irobot.moveby 1000) (irobot.rotate-deg 90))", null);
    Thread.sleep(1000);
    agent.abclEval("(irobot.drive 0 :flush)", null);
    awaitStill();
    // After 1 s the 1000 mm move is far from done; flushing drops its rest and the queued
    // rotation, so x stays short and the heading stays 0.
    assertTrue(where().getX() < 1700, "x " + where().getX());
    assertEquals(0, heading(), 0.01);

    agent.abclEval("(progn (irobot.moveby 1000) (irobot.rotate-deg 90))", null);
    Thread.sleep(1000);
    agent.abclEval("(stop)", null);
    awaitStill();
    assertTrue(where().getX() < 1900, "x " + where().getX());
    assertEquals(0, heading(), 0.01);
  }

  /** A line follower that keeps the names of the states it enters. */
  public static class Follower extends LineFollower {
    final List<String> states = new CopyOnWriteArrayList<String>();

    public Follower(ParamsMap map, AgentUI ui) throws Exception {
      super(map, ui);
    }

    @Override
    public synchronized void setState(IRobotState state) {
      states.add(state.toString());
      super.setState(state);
    }
  }

  @Test
  void theLineFollowerCalibratesThenWandersOntoTheLine() throws Exception {
    start(9303, 1500, 620, 270); // heading north, 100 mm short of the line
    Follower follower = (Follower)CASAProcess.startAgent(new StandardOutAgentUI(), Follower.class, "follower", 9304, "SERVER", ":9303");
    for (int i = 0; i < 300 && !follower.states.contains("aligning"); i++) Thread.sleep(100);
    assertEquals(List.of("wandering", "aligning"), follower.states.subList(0, 2));
    // After calibration the simulator's line reading 1000 counts as 1 and its floor reading 430 as
    // 0.
    assertEquals(1, follower.sensors.getSigNum(Sensor.CliffFrontLeftSignal, 1000));
    assertEquals(0, follower.sensors.getSigNum(Sensor.CliffFrontLeftSignal, 430));
  }

  @Test
  void theSignalNumberFollowsTheThresholdAndItsInversion() {
    CliffCalibratingController.SignalThresholds sensors = new CliffCalibratingController.SignalThresholds();
    assertEquals(0, sensors.getSigNum(Sensor.CliffFrontLeftSignal, 1000)); // not calibrated
    sensors.setThreshold(Sensor.CliffFrontLeftSignal, 400, 1000);
    // Thresholds 400 and 1000 split at 700: only readings above it give 1.
    assertEquals(1, sensors.getSigNum(Sensor.CliffFrontLeftSignal, 701));
    assertEquals(0, sensors.getSigNum(Sensor.CliffFrontLeftSignal, 700));
    sensors.setSigNumInverted(Sensor.CliffFrontLeftSignal, true);
    assertEquals(0, sensors.getSigNum(Sensor.CliffFrontLeftSignal, 701));
    assertEquals(1, sensors.getSigNum(Sensor.CliffFrontLeftSignal, 700));
    assertEquals(0, sensors.getSigNum(Sensor.CliffFrontRightSignal, 700));
  }

  @Test
  void aBumpOnTheLineBacksOffAndTypedSettingsTakeEffect() throws Exception {
    // The follower's requests go to this agent, which records each expression it is asked to
    // evaluate.
    CASAProcess.startAgent(new StandardOutAgentUI(), RecordingAgent.class, "robot agent", 9305);
    Follower follower = (Follower)CASAProcess.startAgent(new StandardOutAgentUI(), Follower.class, "follower", 9306, "SERVER", ":9305");
    RecordingAgent.awaitHeard("robot agent"); // the calibration's turn
    follower.setState(follower.onLine);
    follower.performSensor("BumpsAndWheelDrops,1");
    assertEquals(follower.wandering, follower.getCurrentState());
    for (int i = 0; i < 100 && RecordingAgent.heard.get("robot agent").size() < 2; i++) Thread.sleep(50);
    // A bump while on the line is expected to send a 100 mm back-off as the second expression.
    assertTrue(RecordingAgent.heard.get("robot agent").get(1).contains("(irobot.moveby -100)"));

    follower.abclEval("(progn (setLineFollowingSpeed 60) (invert-line t))", null);
    assertEquals(60, follower.slowSpeed);
    assertEquals(1, follower.sensors.getSigNum(Sensor.CliffFrontRightSignal, 0));
  }
}
