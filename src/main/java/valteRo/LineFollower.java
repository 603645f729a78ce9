/*
 * Follows a line with the front cliff signal sensors, using a set of IRobotState objects where
 * each state turns readings into Lisp drive commands sent to the server. Registration starts
 * calibration of both front signals, and the state chosen after calibration is wandering.
 * Wandering stops and moves forward on the first line hit, then aligning spins until the right
 * sensor crosses the line and aligning2 waits for it to clear it before driving along the line in
 * onLine. In onLine, a line hit on either side sends the robot into a pair of realign states that
 * steer it back. Any non-zero bump reading in those states returns it to wandering.
 */
package valteRo;

import casa.LispAccessible;
import casa.abcl.ParamsMap;
import casa.event.TimeEvent;
import casa.ui.AgentUI;
import valteRo.iRobotCommands.Sensor;

/**
 * Line following with the iRobot create, driven by the front cliff signal sensors.
 */
public class LineFollower extends CliffCalibratingController {
	//tweak parameters..
	short slowSpeed = 80;
	short arch = 300; //curvature arch (not yet used).
	/**
	 * Both setters narrow the Integer with shortValue, so a value outside the short range wraps:
	 * 70000 becomes 4464.
	 */
	@LispAccessible
	public void setLineFollowingSpeed(Integer speed) {
		this.slowSpeed = speed.shortValue();
	}
	@LispAccessible
	public void setLineFollowingArch(Integer curve) {
		this.arch = curve.shortValue();
	}

	public LineFollower(ParamsMap map, AgentUI ui)
			throws Exception {
		super( map, ui );
	}

	@Override
	public void initializeAfterRegistered(boolean isNew) {
		super.initializeAfterRegistered(isNew);
		// Both front signals are calibrated together because every later state reads them through
		// the same getSigNum mapping.
		startCalibrate(Sensor.CliffFrontLeftSignal);
		startCalibrate(Sensor.CliffFrontRightSignal);
	}

	@Override
	protected void setState_afterCalibration() {
		setState(wandering);
	}

	@Override
	protected void onBumpsAndWheelDrops(int val) {
		super.onBumpsAndWheelDrops(val);
		// The raw bump bitfield is passed on as a short, so any non-zero value means a bump or
		// wheel drop and lets the states return to wandering.
		getCurrentState().handleEvent(Sensor.BumpsAndWheelDrops, (short)val);
	}

	/**
	 * Change the sense to follow a dark line instead of a light line.
	 * @param invert
	 */
	@LispAccessible(name="invert-line",
			help="invert to follow a dark line instead of a light line.",
			arguments={@LispAccessible.Argument(name="invert")})
	public void invertLine(boolean invert) {
		// Both sides get the same setting so the left and right readings keep the same meaning in
		// every state.
		sensors.setSigNumInverted(Sensor.CliffFrontLeftSignal,  invert);
		sensors.setSigNumInverted(Sensor.CliffFrontRightSignal, invert);
	}

	//initial wander state
	IRobotState wandering = new IRobotState( "wandering" ) {
		@Override
		public void enterState() {
		}

		@Override
		public void handleEvent(Sensor sensor, short reading) {
			// Only a reading of 1 on either front sensor matters here: the drive is flushed and
			// the robot moves 150 onto the line before spinning to align.
			int sig = sensors.getSigNum(sensor, reading);
			switch (sensor) {
			case CliffFrontLeftSignal:
				switch (sig) {
				case 1:
					sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (irobot.drive 0 :flush) (irobot.moveby 150))");
					setState(aligning);
					break;
				}//sw Sig
				break;
			case CliffFrontRightSignal:
				switch (sig) {
				case 1:
					sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (irobot.drive 0 :flush) (irobot.moveby 150))");
					setState(aligning);
					break;
				}//sw Sig
				break;
			}//sw sensor
		}//handle
	};

	static final int chasisPerimeter = 942;
	/**
	 * The TimeEvent subclasses below need the agent itself as their owner, and inside them `this`
	 * would mean the event.
	 */
	LineFollower This = this;

	/**
	 * This is a field rather than a local so aligning2 can cancel the fallback timer once the
	 * robot is aligned. It stays null until aligning is first entered.
	 */
	TimeEvent alignSpinTimer = null;
	IRobotState aligning = new IRobotState("aligning") {
		boolean ignoreRight = false;
		@Override
		public void enterState() {
			int spinSpeed = slowSpeed/4;
			if (spinSpeed == 0) spinSpeed = 1; // a slowSpeed below 4 still spins, at 1 mm/s
			// Integer division happens before the multiply, so the timeout is in whole seconds:
			// slowSpeed 80 gives spinSpeed 20, 942/20 = 47, so 47000 ms.
			int timeToCircle = chasisPerimeter / spinSpeed * 1000;

			// This is a fallback: if no line is found within about one full spin, the timer
			// returns the robot to wandering and drives at defSpeed.
			alignSpinTimer = new TimeEvent("event", This, System.currentTimeMillis()+timeToCircle){
				@Override public void fireEvent() {
					super.fireEvent();
					setState(wandering);
					sendMessage("request", "execute", server, "language", "lisp", "content", "(irobot.drive " + defSpeed + ")");
				}
			};
			alignSpinTimer.start();

			// The spin command is sent after the timer starts, so the timeout covers the whole
			// spin.
			sendMessage("request", "execute", server, "language", "lisp", "content", "(irobot.drive " + spinSpeed + " " + -1 + ")");
			ignoreRight = true; //ignore the right sensor for the first second of the spin
			new TimeEvent("event", This, System.currentTimeMillis()+1000){
				@Override public void fireEvent() {
					super.fireEvent();
					ignoreRight = false;
				}
			}.start();
		}

		@Override
		public void handleEvent(Sensor sensor, short reading) {
			int sig = sensors.getSigNum(sensor, reading);
			switch (sensor) {
			case CliffFrontRightSignal:
				switch (sig) {
				case 1:
					// The 1 s guard is needed because the right sensor may still be over the line
					// it just crossed.
					if (!ignoreRight) setState(aligning2);
					break;
				}//sw Sig
				break;
			}//sw sensor
		}//handle
	};

	IRobotState aligning2 = new IRobotState("aligning2") {
		@Override
		public void handleEvent(Sensor sensor, short reading) {
			int sig = sensors.getSigNum(sensor, reading);
			switch (sensor) {
			case CliffFrontRightSignal:
				switch (sig) {
				case 0:
					// Without this cancel, the pending timer would later pull the robot out of
					// onLine back into wandering.
					if (alignSpinTimer != null) alignSpinTimer.cancel();
					sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (stop) (irobot.drive " + slowSpeed +"))");
					setState(onLine);
					break;
				}//sw Sig
				break;
			}//sw sensor
		}//handle
	};

	IRobotState onLine = new IRobotState("onLine") {
		@Override
		public void handleEvent(Sensor sensor, short reading) {
			// A reading of 0 on a side keeps the drive at slowSpeed and shows an LED for that
			// side. A reading of 1 means that side has hit the line, and the matching realign
			// state takes over.
			int sig = sensors.getSigNum(sensor, reading);
			switch (sensor) {
			case CliffFrontLeftSignal:
				switch (sig) {
				case 0:
					sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (irobot.drive " + slowSpeed +") (irobot.led :play 0))");
					break;
				case 1:
					setState(realignLeft1);
					break;
				}//sw Sig
				break;
			case CliffFrontRightSignal:
				switch (sig) {
				case 0:
					sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (irobot.drive " + slowSpeed +") (irobot.led :advance 0))");
					break;
				case 1:
					setState(realignRight1);
					break;
				}//sw Sig
				break;
			case BumpsAndWheelDrops:
				if (reading != 0)
					setState(wandering);
				break;
			}//sw senseor
		}

	};

	/**
	 * This pivots one way until the left sensor reads 1, then reverses the pivot and waits in
	 * realignRight2 for the right sensor.
	 */
	IRobotState realignRight1 = new IRobotState("realignRight1") {
		@Override
		public void enterState() {
			sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (irobot.drive 25 -1))");
		}
		@Override
		public void handleEvent(Sensor sensor, short reading) {
			int sig = sensors.getSigNum(sensor, reading);
			switch (sensor) {
			case BumpsAndWheelDrops:
				if (reading != 0)
					setState(wandering);
				break;
			case CliffFrontLeftSignal:
				switch (sig) {
				case 1:
					sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (irobot.drive 25 1))");
					setState(realignRight2);
					break;
				}//sw sig
			}//sw sensor
		}
	};

	IRobotState realignRight2 = new IRobotState("realignRight2") {
		@Override
		public void handleEvent(Sensor sensor, short reading) {
			int sig = sensors.getSigNum(sensor, reading);
			switch (sensor) {
			case BumpsAndWheelDrops:
				if (reading != 0)
					setState(wandering);
				break;
			case CliffFrontRightSignal:
				switch (sig) {
				case 1:
					// After both sensors have seen the line, this rotates back 100 and resumes
					// slowSpeed in onLine.
					sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (iRobot.rotate-mm -100) (iRobot.drive " + slowSpeed + "))");
					setState(onLine);
					break;
				}
			}//sw sensor
		}
	};

	/**
	 * This mirrors realignRight1, with the pivot and sensor roles swapped.
	 */
	IRobotState realignLeft1 = new IRobotState("realignLeft1") {
		@Override
		public void enterState() {
			sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (irobot.drive 25 1))");
		}
		@Override
		public void handleEvent(Sensor sensor, short reading) {
			int sig = sensors.getSigNum(sensor, reading);
			switch (sensor) {
			case BumpsAndWheelDrops:
				if (reading != 0)
					setState(wandering);
				break;
			case CliffFrontRightSignal:
				switch (sig) {
				case 1:
					sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (irobot.drive 25 -1))");
					setState(realignLeft2);
					break;
				}//sw Sig
				break;
			}//sw sensor
		}
	};

	IRobotState realignLeft2 = new IRobotState("realignLeft2") {
		@Override
		public void handleEvent(Sensor sensor, short reading) {
			int sig = sensors.getSigNum(sensor, reading);
			switch (sensor) {
			case BumpsAndWheelDrops:
				if (reading != 0)
					setState(wandering);
				break;
			case CliffFrontLeftSignal:
				switch (sig) {
				case 1:
					// This rotates 100 in the opposite direction to the right-side recovery, then
					// resumes slowSpeed.
					sendMessage("request", "execute", server, "language", "lisp", "content", "(progn (iRobot.rotate-mm 100) (iRobot.drive " + slowSpeed + "))");
					setState(onLine);
					break;
				}
				break;
			}//sw sensor
		}
	};

	static {
		// This runs once when the class loads and hands LineFollower to createCasaLispOperators
		// along with its @LispAccessible members.
		createCasaLispOperators(LineFollower.class);
	}
}
