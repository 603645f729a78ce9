package valteRo;

/**
 * The iRobot Create's Open Interface, as the agents and the simulator use it.
 */
public interface iRobotCommands {
    /**
     * The sensor packets the agents read: packet number and length in bytes.
     */
    enum Sensor {
	BumpsAndWheelDrops(7, 1),
	Distance(19, 2),
	Angle(20, 2),
	CliffFrontLeftSignal(29, 2),
	CliffFrontRightSignal(30, 2);

	public final int packetId;
	public final int bytes;

	Sensor(int packetId, int bytes) {
	    this.packetId = packetId;
	    this.bytes = bytes;
	}
    }
}
