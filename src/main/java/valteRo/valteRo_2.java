package valteRo;

import casa.Agent;
import casa.LispAccessible;
import casa.MLMessage;
import casa.PerformDescriptor;
import casa.URLDescriptor;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;
import valteRo.iRobotCommands.Sensor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The robot agent: drives an iRobot Create through its Open Interface, writing command bytes to
 * the file named by the parameter COMMANDS and reading the replies from the file named by
 * SENSORS (the simulator's two files; a serial device would be both).
 *
 * Drives, moves and LEDs are pending in a queue and run in order, each move to its end by the
 * robot's own distance and angle readings. The sensors are polled every 100 ms, distance and
 * angle summed since the start, and each changed reading is sent to the agents that subscribed.
 */
public class valteRo_2 extends Agent {
    static final int MOVE_SPEED = 100; // mm/s
    static final double TURN_RADIUS = 150.0; // mm from the centre to a wheel
    static final Sensor[] POLLED = Sensor.values();

    private final OutputStream commands;
    private final InputStream replies;
    private final Short[] readings = new Short[POLLED.length];
    private final Set<String> subscribers = new CopyOnWriteArraySet<String>();
    private final BlockingQueue<Runnable> pending = new LinkedBlockingQueue<Runnable>();
    private volatile int flushes = 0; // a move ends when this changes
    private volatile int distance = 0, angle = 0;
    private int leds = 0;

    static {
	createCasaLispOperators(valteRo_2.class);
    }

    public valteRo_2(ParamsMap params, AgentUI ui) throws Exception {
	super(params, ui);
	String out = (String)params.getJavaObject("COMMANDS"), in = (String)params.getJavaObject("SENSORS");
	if (out == null || in == null) throw new IllegalArgumentException("needs the parameters COMMANDS and SENSORS (files)");
	new FileOutputStream(in, true).close(); // the reply file may not be there yet
	replies = new FileInputStream(in);
	replies.skip(replies.available());
	commands = new FileOutputStream(out, true);
	send(128, 131); // start, safe mode
    }

    @Override
    public void initializeAfterRegistered(boolean isRegistered) {
	super.initializeAfterRegistered(isRegistered);
	Thread poller = new Thread(new Runnable() {
	    public void run() {
		while (true) {
		    poll();
		    try { Thread.sleep(100); } catch (InterruptedException e) {}
		}
	    }
	}, "poll sensors");
	poller.setDaemon(true);
	poller.start();
	Thread worker = new Thread(new Runnable() {
	    public void run() {
		while (true) {
		    try { pending.take().run(); } catch (Throwable e) { println("error", "valteRo_2: command failed", e); }
		}
	    }
	}, "robot commands");
	worker.setDaemon(true);
	worker.start();
    }

    /**
     * @return "0x80 0x83 ..." for the bytes
     */
    public static String formatBytes(byte[] bytes) {
	StringBuilder b = new StringBuilder();
	for (byte x : bytes) b.append(String.format("0x%02x ", x & 0xff));
	return b.toString().trim();
    }

    public static short makeShort(byte high, byte low) {
	return (short)(((high & 0xff) << 8) | (low & 0xff));
    }

    private synchronized void send(int... bytes) {
	byte[] b = new byte[bytes.length];
	for (int i = 0; i < bytes.length; i++) b[i] = (byte)bytes[i];
	try {
	    commands.write(b);
	    commands.flush();
	} catch (IOException e) {
	    println("error", "valteRo_2: cannot send " + formatBytes(b), e);
	}
    }

    /**
     * Asks for the POLLED packets and takes in the answer; a robot that does not answer within a
     * second is asked again at the next poll.
     */
    private synchronized void poll() {
	int length = 0;
	int[] query = new int[POLLED.length + 2];
	query[0] = 149;
	query[1] = POLLED.length;
	for (int i = 0; i < POLLED.length; i++) {
	    query[i + 2] = POLLED[i].packetId;
	    length += POLLED[i].bytes;
	}
	byte[] buf = new byte[length];
	try {
	    replies.skip(replies.available()); // an answer that came too late
	    send(query);
	    long deadline = System.currentTimeMillis() + 1000;
	    for (int got = 0; got < length;) {
		if (replies.available() > 0) got += replies.read(buf, got, length - got);
		else if (System.currentTimeMillis() > deadline) return;
		else Thread.sleep(5);
	    }
	} catch (Exception e) {
	    println("error", "valteRo_2: cannot read the sensors", e);
	    return;
	}
	for (int i = 0, at = 0; i < POLLED.length; at += POLLED[i++].bytes) {
	    short value = POLLED[i].bytes == 1 ? (short)(buf[at] & 0xff) : makeShort(buf[at], buf[at + 1]);
	    if (POLLED[i] == Sensor.Distance) value = (short)(distance += value);
	    if (POLLED[i] == Sensor.Angle) value = (short)(angle += value);
	    if (readings[i] == null || readings[i] != value) {
		readings[i] = value;
		for (String subscriber : subscribers) tell(subscriber, POLLED[i], value);
	    }
	}
    }

    private void tell(String subscriber, Sensor sensor, short value) {
	try {
	    sendMessage("request", "sensor", new URLDescriptor(subscriber), "content", sensor.name() + "," + value);
	} catch (Exception e) {
	    println("error", "valteRo_2: bad subscriber " + subscriber, e);
	}
    }

    /**
     * A request "subscribe" from an agent that wants the readings; it gets the current ones at
     * once.
     */
    public PerformDescriptor performSubscribe(MLMessage msg) {
	String subscriber = msg.getParameter("sender");
	subscribers.add(subscriber);
	for (int i = 0; i < POLLED.length; i++)
	    if (readings[i] != null) tell(subscriber, POLLED[i], readings[i]);
	return null;
    }

    private void drive(int speed, int radius) {
	send(137, (speed >> 8) & 0xff, speed & 0xff, (radius >> 8) & 0xff, radius & 0xff);
    }

    /**
     * Drops what is pending and ends the move under way.
     */
    private void flush() {
	pending.clear();
	flushes++;
    }

    /**
     * Queues a move at speed on radius until the robot's distance (or angle) readings have
     * changed by amount, then stops.
     */
    private void move(final int speed, final int radius, final boolean byAngle, final int amount) {
	pending.add(new Runnable() {
	    public void run() {
		int flushed = flushes;
		int start = byAngle ? angle : distance;
		drive(speed, radius);
		while (flushed == flushes && Math.abs((byAngle ? angle : distance) - start) < amount) {
		    try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
		if (flushed == flushes) drive(0, 32768);
	    }
	});
    }

    @LispAccessible(name="irobot.drive", help="drives at speed mm/s",
	    arguments={@LispAccessible.Argument(name="speed", help="mm/s, negative backwards"),
		       @LispAccessible.Argument(name="radius", help="mm; 32768 or none: straight; -1, 1: turn in place"),
		       @LispAccessible.Argument(name="flush", help="first drop what is still pending")})
    public void drive(final int speed, Integer radius, boolean flush) {
	if (flush) flush();
	final int r = radius == null ? 32768 : radius;
	pending.add(new Runnable() {
	    public void run() { drive(speed, r); }
	});
    }

    @LispAccessible(name="irobot.moveby", help="moves mm straight on (negative: back), then stops")
    public void moveBy(int mm) {
	move(mm < 0 ? -MOVE_SPEED : MOVE_SPEED, 32768, false, Math.abs(mm));
    }

    @LispAccessible(name="irobot.rotate-deg", help="turns in place by degrees, counter-clockwise where positive")
    public void rotateDeg(int degrees) {
	move(MOVE_SPEED, degrees < 0 ? -1 : 1, true, Math.abs(degrees));
    }

    @LispAccessible(name="irobot.rotate-mm", help="turns in place until each wheel has gone mm")
    public void rotateMm(int mm) {
	rotateDeg((int)Math.round(Math.toDegrees(mm / TURN_RADIUS)));
    }

    @LispAccessible(name="irobot.led", help="turns the play and advance lights on (1) or off (0)",
	    arguments={@LispAccessible.Argument(name="play"), @LispAccessible.Argument(name="advance")})
    public void led(Integer play, Integer advance) {
	if (play != null) leds = play != 0 ? leds | 0x02 : leds & ~0x02;
	if (advance != null) leds = advance != 0 ? leds | 0x08 : leds & ~0x08;
	final int bits = leds;
	pending.add(new Runnable() {
	    public void run() { send(139, bits, 0, 255); }
	});
    }

    @LispAccessible(name="stop", help="stops the robot and drops what is pending")
    public void stop() {
	flush();
	drive(0, 32768);
    }
}
