package valteRo;

import casa.Agent;
import casa.PerformDescriptor;
import casa.URLDescriptor;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;
import valteRo.iRobotCommands.Sensor;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Controls the robot agent named by the parameter SERVER through states that get the robot's
 * readings. It first calibrates the cliff signals that it is asked to, while the robot turns once
 * in place.
 */
public abstract class CliffCalibratingController extends Agent {
	protected URLDescriptor server;
	protected short defSpeed = 100;
	protected final SignalThresholds sensors = new SignalThresholds();

	/**
	 * Tells a reading on either side of a sensor's calibrated threshold: 1 on a light line (a
	 * high reading) unless inverted.
	 */
	public static class SignalThresholds {
		private final EnumMap<Sensor, Integer> thresholds = new EnumMap<Sensor, Integer>(Sensor.class);
		private final EnumSet<Sensor> inverted = EnumSet.noneOf(Sensor.class);

		public int getSigNum(Sensor sensor, int reading) {
			Integer threshold = thresholds.get(sensor);
			boolean light = threshold != null && reading > threshold;
			return light != inverted.contains(sensor) ? 1 : 0;
		}

		public void setSigNumInverted(Sensor sensor, boolean invert) {
			if (invert) inverted.add(sensor);
			else inverted.remove(sensor);
		}

		void setThreshold(Sensor sensor, int lowest, int highest) {
			thresholds.put(sensor, (lowest + highest) / 2);
		}
	}

	private IRobotState currentState = new IRobotState("idle") {
		@Override
		public void handleEvent(Sensor sensor, short reading) {
		}
	};
	/** lowest and highest reading of each sensor while it calibrates */
	private final EnumMap<Sensor, int[]> calibrating = new EnumMap<Sensor, int[]>(Sensor.class);
	private Short lastAngle = null;
	private int turned = 0;

	public CliffCalibratingController(ParamsMap params, AgentUI ui) throws Exception {
		super(params, ui);
		Object url = params.getJavaObject("SERVER");
		if (url == null) throw new IllegalArgumentException("needs the parameter SERVER, the robot agent's URL");
		server = new URLDescriptor(url.toString());
	}

	@Override
	public void initializeAfterRegistered(boolean isRegistered) {
		super.initializeAfterRegistered(isRegistered);
		sendMessage("request", "subscribe", server);
	}

	public IRobotState getCurrentState() {
		return currentState;
	}

	public synchronized void setState(IRobotState state) {
		println("state", state.toString());
		currentState = state;
		state.enterState();
	}

	/**
	 * Keeps the sensor's lowest and highest readings while the robot turns once in place; its
	 * threshold falls between them.
	 */
	protected synchronized void startCalibrate(Sensor sensor) {
		if (calibrating.isEmpty()) {
			turned = 0;
			sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (irobot.drive 0 :flush) (irobot.rotate-deg 360))");
		}
		calibrating.put(sensor, new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE});
	}

	/**
	 * Called when no sensor is still calibrating.
	 */
	protected void setState_afterCalibration() {
	}

	/**
	 * Backs off, turns away and drives on.
	 */
	protected void onBumpsAndWheelDrops(int val) {
		if (val != 0)
			sendMessage("request", "execute", server, "language", "lisp", "content",
					"(progn (irobot.drive 0 :flush) (irobot.moveby -100) (irobot.rotate-deg 90) (irobot.drive " + defSpeed + "))");
	}

	/**
	 * A reading "Sensor,value" from the robot agent.
	 */
	public synchronized PerformDescriptor performSensor(String content) {
		String[] parts = content.split(",");
		Sensor sensor = Sensor.valueOf(parts[0]);
		short reading = Short.parseShort(parts[1]);
		if (sensor == Sensor.Angle) {
			if (lastAngle != null) turned += Math.abs((short)(reading - lastAngle));
			lastAngle = reading;
		}
		if (sensor == Sensor.BumpsAndWheelDrops) {
			onBumpsAndWheelDrops(reading);
		} else if (calibrating.containsKey(sensor)) {
			int[] range = calibrating.get(sensor);
			range[0] = Math.min(range[0], reading);
			range[1] = Math.max(range[1], reading);
		} else if (!calibrating.isEmpty() && sensor == Sensor.Angle) {
			if (turned >= 360) endCalibration();
		} else {
			currentState.handleEvent(sensor, reading);
		}
		return null;
	}

	private void endCalibration() {
		for (Sensor sensor : calibrating.keySet()) {
			int[] range = calibrating.get(sensor);
			if (range[0] <= range[1]) sensors.setThreshold(sensor, range[0], range[1]);
			println("calibrate", sensor + ": " + range[0] + " to " + range[1]);
		}
		calibrating.clear();
		sendMessage("request", "execute", server, "language", "lisp", "content", "(irobot.drive " + defSpeed + ")");
		setState_afterCalibration();
	}
}
