package valteRo;

import valteRo.iRobotCommands.Sensor;

/**
 * A state of a CliffCalibratingController, which hands it the robot's readings.
 */
public abstract class IRobotState {
    final String name;

    public IRobotState(String name) {
	this.name = name;
    }

    /**
     * Called when the controller enters this state.
     */
    public void enterState() {
    }

    public abstract void handleEvent(Sensor sensor, short reading);

    @Override
    public String toString() {
	return name;
    }
}
