package valteRo.simulator;

import casa.util.CASAUtil;

import valteRo.iRobotCommands;
import valteRo.valteRo_2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * Simulated Create robot that reads Open Interface command bytes from a file, moves a 300 mm disc
 * through the shared Environment, and writes sensor replies to another file.
 */
public class RobotSimulator extends MovablePhysObject implements iRobotCommands {
    boolean exit = false;
    public FileInputStream inStream;
    public FileOutputStream outStream;
    
    // Variables about immediate state of Roomba
    Area wallSensorScanArea = null;
    /**
     * About 257.1 from the bounds corner, so the scan strip starts about 151.4 from the centre,
     * just outside the 150 mm body.
     */
    double sensorOffset = 150.0 + Math.sqrt(11250.0) + 1.0;  // length of side + hypotenuse of center bulge
    short velocity = 0;  // mm/s
    /**
     * 0x8000 and 0x7fff both mean "drive straight" in move().
     */
    short radius = (short) 0x8000;
    double angle = 0; // angle increases in the counterclockwise direction
    double distanceAccumulator = 0.0;
    double angleAccumulator = 0.0;
    int powerButtonColor = 0;
    boolean playButtonOn = false;
    boolean ffButtonOn = false;
    volatile boolean waitMode = false;
    /**
     * 0x8000 here means no angle or distance wait is pending.
     */
    short waitAngleDegrees = (short) 0x8000;
    short waitDistance = (short) 0x8000;
    byte[] script = new byte[0];
    
    /**
     * With start != 0 this entry is a group that replies with packets start..stop in turn;
     * otherwise it replies with its own value, as two bytes (high first) if asShort, and is zeroed
     * after the read if reset.
     */
    private class Sd {
		int start;
		int stop;
		boolean asShort;
		boolean reset;
		short value;
		Sd(int start, int stop, boolean asShort, boolean resetOnRead, int value) {
			this.start = start;
			this.stop = stop;
			this.asShort = asShort;
			this.reset = resetOnRead;
			this.value = (short)value;
		}
    }
    /**
     * Indexed by packet number, 0 to 42; returnSensorData rejects anything outside that range.
     */
    private final Sd[] sensors = {
    		new Sd( 7, 26, false, false, 0),    // group: packets 7-26
    		new Sd( 7, 16, false, false, 0),    // group: packets 7-16
    		new Sd(17, 20, false, false, 0),    // group: packets 17-20
    		new Sd(21, 26, false, false, 0),    // group: packets 21-26
    		new Sd(27, 34, false, false, 0),    // group: packets 27-34
    		new Sd(35, 43, false, false, 0),    // group: packets 35-43
    		new Sd( 7, 42, false, false, 0),    // group: packets 7-42
    		new Sd( 0,  0, false, false, 0),    // bumps and wheel drops
    		new Sd( 0,  0, false, false, 0),    // wall
    		new Sd( 0,  0, false, false, 0),    // cliff left
    		new Sd( 0,  0, false, false, 0),    // cliff front left
    		new Sd( 0,  0, false, false, 0),    // cliff front right
    		new Sd( 0,  0, false, false, 0),    // cliff right
    		new Sd( 0,  0, false, false, 0),    // virtual wall
    		new Sd( 0,  0, false, false, 0),    // overcurrents
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0,  true,  true,  0),   // distance
    		new Sd( 0,  0,  true,  true,  0),   // angle
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0,  true, false, 0),
    		new Sd( 0,  0,  true, false, 0),
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0,  true, false, 0),
    		new Sd( 0,  0,  true, false, 0),
    		new Sd( 0,  0,  true, false, 0),    // wall signal
    		new Sd( 0,  0,  true, false, 1000), // Cliff, Left signal (16-bit)
    		new Sd( 0,  0,  true, false, 1000), // Cliff, Front Left Signal (16-bit)
    		new Sd( 0,  0,  true, false, 1000), // Cliff, Front Right signal (16-bit)
    		new Sd( 0,  0,  true, false, 1000), // Cliff, Right signal (16-bit)
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0,  true, false, 0),
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0, false, false, 0),    // OI mode
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0, false, false, 0),
    		new Sd( 0,  0,  true, false, 0),
    		new Sd( 0,  0,  true, false, 0),
    		new Sd( 0,  0,  true, false, 0),
    		new Sd( 0,  0,  true, false, 0),
    };
    
    
    /**
     * Create a simulator that reads commands from inFile and writes replies to outFile.
     */
    public RobotSimulator(String name, String inFile, String outFile)
	throws FileNotFoundException, InstantiationException, Exception {
    	super(name, getInitShape(), new Color(0xffffff), false, true);
		// Random heading in radians.
		angle = Math.random() * twoPI;
	    try {
			inStream = new FileInputStream(inFile);
			// Drops bytes already in the input file so stale commands are not replayed.
			try { inStream.skip(inStream.available()); } catch (IOException ex) {} // Clear any old messages from the send file
			outStream = new FileOutputStream(outFile, false);
		}
	    catch (FileNotFoundException e) {
			println("RobotSimulator contructor cannot find file'" + inFile + "' or create file '" + outFile + "'");
			if (inStream != null) try { inStream.close(); } catch (IOException ex) {}
			throw e;
		}
	env.registerObject(this);
    }
    
    static Shape getInitShape() {
    	Environment env;
		try {
			env = Environment.getInstance(null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// Keeps trying random 300x300 placements inside the bounds until one overlaps no object;
		// it does not return while no free spot exists.
		while (true) {
			int x, y;
			x = (int)(Math.random() * (env.bounds.getWidth() - 300.0));
			y = (int)(Math.random() * (env.bounds.getHeight() - 300.0));
			Shape s = makeShape(x, y);
			Area a = new Area(s);
			if (env.findObjectIn(a) == null) return s;
		}
    }
    
    static Shape makeShape(double x, double y) {
    	return new Ellipse2D.Double(x, y, 300.0, 300.0);
    }
    
    void resetLocation() {
    	Rectangle2D r = getShape().getBounds2D();
    	Area a = new Area(getShape());
    	Environment env;
		try {
			env = Environment.getInstance(null);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		// Re-places the robot when it has left the bounds or overlaps another object.
		if (!env.bounds.contains(r) || env.findObjectIn(a) != null)
			setShape(getInitShape());
    }
    
    /**
     * Cycle through the simulation.  Check any input from PC and move accordingly.
     */
    public void run() {
	println("ready: state=" + sensors[35].value);
	
	// While waiting, new input stays unread in the stream and queued bytes are held until waitMode
	// clears.
	if (!waitMode) {
	    try {
		int bytes = inStream.available();
		if (bytes > 0) {
		    byte buf[] = new byte[bytes];
		    inStream.read(buf);
		    handleInputData(buf);
		}
		else if (queueBuf != null) {
		    handleInputData(null);
		}
	    }
	    catch (IOException e) {
		e.printStackTrace();
	    }
	}
		
	// Move robot if given a velocity
	if (velocity != 0) {
	    // Each cycle advances a fixed 100 ms of simulated time, whatever real time has passed.
	    move(100);
	}
    }
    
    private void pause(long time) {
	try { CASAUtil.sleepIgnoringInterrupts(time, null); } catch (Throwable e) {}
    }
    
    /**
     * Move the robot based on it's current velocity and angle
     * for the given interval in milliseconds.
     */
    public void move(long interval) {
    	Rectangle2D r = getShape().getBounds2D();
    	Shape oldShape = getShape();
    	// Millimetres travelled, e.g. 100 ms at 200 mm/s gives 20 mm.
    	double distance = interval * velocity / 1000.0;
    	
    	// Determine new position
		env.invalidate(this);
		double xOff = 0.0;
		double yOff = 0.0;
		double angleInc = 0.0;
		// The straight values move along the heading; -1 spins one way and 1 or 0 the other, using
		// the 150 mm body radius, e.g. 10 mm gives 10/150 = 0.067 rad with no translation.
		if (radius == (short) 0x8000 || radius == (short) 0x7fff) {
			xOff = distance * Math.cos(angle);
			yOff = distance * Math.sin(angle);
		}
		else if (radius == -1) { // -90deg
			angleInc = -distance / (150.0);
			incAngle(angleInc);
			distance = 0.0;
		}
		else if (radius == 1 || radius == 0) { // 90deg
			angleInc = distance / (150.0);
			incAngle(angleInc);
			distance = 0.0;
		}
		else {
			// Arc turn, e.g. 10 mm on a 500 mm radius turns atan(0.02) = 0.02 rad before the step
			// along the new heading.
			angleInc = Math.atan(distance/radius);
			incAngle(angleInc);
			xOff = distance * Math.cos(angle);
			yOff = distance * Math.sin(angle);
		}
		
		Shape targetShape = makeShape(r.getX() + xOff, r.getY() + yOff);
		
		// did we hit something?
		clearBumpAndOCAndCliff();
		Shape aShape = move(oldShape, targetShape);
		// move() hands back the same object when the robot could not move; odometry and wall
		// sensing are then skipped.
		boolean moved = (aShape != oldShape);
		if (!moved) {
			setShape(oldShape);
		}
		else {
			setShape(aShape);
		    // odometer
		    {
			distanceAccumulator += distance;
			sensors[19].value = (short)Math.round(distanceAccumulator);
		    }
		    {
			angleAccumulator += angleInc;
			// Radians to degrees, e.g. 0.5 rad gives 28.6, stored as 29.
			sensors[20].value = (short)Math.round(angleAccumulator * 360.0 / twoPI); // pos or neg degrees
		    }
			
		    if (waitAngleDegrees != (short) 0x8000) {
				// A negative target is met once the reading reaches or passes it downward, a
				// positive one upward.
				if ((waitAngleDegrees < 0 ? sensors[20].value <= waitAngleDegrees : sensors[20].value >= waitAngleDegrees)) {
				    waitMode = false;
				    waitAngleDegrees = (short) 0x8000;
				    
				    // consume the angle
				    angleAccumulator = 0;
				    sensors[20].value = 0;
				}
		    }
		    
		    if (waitDistance != (short) 0x8000) {
				if ((waitDistance < 0 ? sensors[19].value <= waitDistance : sensors[19].value >= waitDistance)) {
				    waitMode = false;
				    waitDistance = (short) 0x8000;
				    
				    // consume the distance
				    distanceAccumulator = 0;
				    sensors[19].value = 0;
				}
		    }

			// did we run into a wall or another object?
			{
				Rectangle2D rec = getShape().getBounds2D();
				double x = rec.getX() + sensorOffset;
				double y = rec.getY() + sensorOffset;
				double scanDistance = 140.0;
				Shape shape = new Rectangle2D.Double(x, y, 2.0, scanDistance);
				Area scan = new Area(shape);
				// Strip 2 mm wide and 140 mm long, rotated about the centre to follow the heading.
				wallSensorScanArea = scan.createTransformedArea(AffineTransform.getRotateInstance(angle, rec.getCenterX(), rec.getCenterY()));
				Set<PhysObject> objects = env.findObjectIn(wallSensorScanArea);
				if (objects != null) {
					double minOtherObjectY = Double.MAX_VALUE;
					boolean wallSensorOn = false;
					AffineTransform transform = AffineTransform.getRotateInstance(-angle, rec.getCenterX(), rec.getCenterY());
					for (Iterator<PhysObject> iterator = objects.iterator(); iterator.hasNext();) {
						PhysObject object = iterator.next();
						// Only corporeal objects that are not paint trigger the wall sensor.
						if (object.isCorporeal() && !object.isPaint()) {
							Area objArea = new Area(object.getShape());
							objArea.intersect(wallSensorScanArea);
							// Rotating back by -angle puts the strip upright again, so the
							// smallest bounds y is the object nearest the strip's start.
							objArea = objArea.createTransformedArea(transform);
							double yCoord = objArea.getBounds2D().getY();
							if (yCoord < minOtherObjectY) {
								minOtherObjectY = yCoord;
								wallSensorOn = true;
								println("Min Other Y: " + yCoord);
							}
						}
					}
					if (wallSensorOn) {
						double roughDist = minOtherObjectY - y;
						double maxWallSignal = 400.0;
						// 0 mm gives 400, 70 mm about 283, 140 mm gives 0.
						double signalLevel = Math.cos(roughDist / (2.0 * scanDistance) * Math.PI) * maxWallSignal;
						sensors[27].value = (short)Math.round(signalLevel);
						// Hysteresis: above 100 sets the wall bit, below 90 clears it, and 90 to
						// 100 keeps the previous state.
						if (sensors[27].value > 100) {
							sensors[8].value = 1;
							safetyCheck(distance);
							env.invalidate(this);
							return;
						}
						else if (sensors[27].value < 90) {
							sensors[8].value = 0;
						}
						
						safetyCheck(distance);
						env.invalidate(this);
						return;
					}
				}
				// Reached when nothing qualifying lies in the strip; wall bit and signal both read
				// 0.
				sensors[8].value = 0;
				sensors[27].value = 0;
			}
		}
		safetyCheck(distance);
		env.invalidate(this);
    }

    /**
     * Converts the centre of the impact area into bump, wheel-drop and overcurrent bits.
     */
    protected void encounteredImovableObstical(Area impact) {
		Rectangle ri = impact.getBounds();
		setBumpAndOD(ri.getCenterX(), ri.getCenterY());
    }
    
    /**
     * Someone, likely the environment, has told us we've at a cliff.
     * If an object, we're at a cliff, null if we have just now driven at a non-cliff.
     */
    protected void encounteredCliff(PhysObject cliff) {
		if (cliff == null) {
			sensors[9].value = 0;
			sensors[10].value = 0;
			sensors[11].value = 0;
			sensors[12].value = 0;
			sensors[28].value = 1000;
			sensors[29].value = 1000;
			sensors[30].value = 1000;
			sensors[31].value = 1000;
		}
		else setCliff(cliff); // deal with it ourselves
    }
    
    /**
     * null means the robot is no longer at a virtual wall.
     */
    protected void encounteredVWall(PhysObject vWall) {
    	sensors[13].value = (short)(vWall == null? 0 : 1);
    }
    
    /**
     * Return true if a cliff, wheel drop or packet 21 sensor is on; stops the robot unless in mode 3.
     */
    protected boolean safetyCheck(double distance) {
		if (sensors[9].value == 0 && sensors[10].value == 0 && sensors[11].value == 0 && sensors[12].value == 0
				&& (sensors[7].value & 0x1c) == 0 && sensors[21].value == 0) {
			return false;
		}
		// In mode 3 nothing is stopped; otherwise the robot stops when moving forward, or backward
		// with radius below 150.
		if (sensors[35].value != 3 && (distance > 0.0 || (distance < 0.0 && radius < 150))) stop();
		return true;
    }
    
    protected void clearBumpAndOCAndCliff() {
		sensors[7].value = 0;
		// 0xffe7 clears bits 0x18 and leaves the other overcurrent bits.
		sensors[14].value &= 0xffe7; // turn off left and right wheel overcurrent
		sensors[9].value = 0;
		sensors[10].value = 0;
		sensors[11].value = 0;
		sensors[12].value = 0;
		sensors[28].value = 1000;
		sensors[29].value = 1000;
		sensors[30].value = 1000;
		sensors[31].value = 1000;
    }
    
    /**
     * Compute the cliff signal for a given object *per cliff sensor*.
     *
     * If the sensor does not intersect the object, the signal is 1000.
     * If the object is not a cliff, the signal is the sum of the red, green, and blue bytes plus 238.
     * Any sensor that is over a cliff will report 0.
     */
    protected short computeCliffSignal(Shape s, PhysObject obj) {
		Area a = new Area(obj.getShape());
		Area intersectedSensor = new Area(s);
		intersectedSensor.intersect(a);
		if (intersectedSensor.isEmpty()) return 1000;
		else {
		    short cliffSignal;
	
		    if (obj.isCliff()) {
			cliffSignal = 0;
		    }
			else {
				Color theColor = obj.getColor();
				// e.g. white gives 3*255+238 = 1003 and black gives 238.
				cliffSignal = (short)(theColor.getRed() + theColor.getGreen() + theColor.getBlue() + 238);
			}
			
		    return cliffSignal;
		}
    }
    
    /**
     * Called once per object, so each signal keeps the smallest value seen and the cliff flags are
     * only ever set here; clearBumpAndOCAndCliff resets them before each move.
     */
    void setCliff(PhysObject obj) {
		Shape[] shapes = getCliffSensorShapes();
		
		short cliffSignal = computeCliffSignal(shapes[0], obj);
		if (sensors[28].value > cliffSignal) sensors[28].value = cliffSignal;
		sensors[9].value |= (cliffSignal == 0? 1 : 0);
	
		cliffSignal = computeCliffSignal(shapes[1], obj);
		if (sensors[29].value > cliffSignal) sensors[29].value = cliffSignal;
		sensors[10].value |= (cliffSignal == 0? 1 : 0);
		
		cliffSignal = computeCliffSignal(shapes[2], obj);
		if (sensors[30].value > cliffSignal) sensors[30].value = cliffSignal;
		sensors[11].value |= (cliffSignal == 0? 1 : 0);
		
		cliffSignal = computeCliffSignal(shapes[3], obj);
		if (sensors[31].value > cliffSignal) sensors[31].value = cliffSignal;
		sensors[12].value |= (cliffSignal == 0? 1 : 0);
    }
    
    /*
     * return shapes, from left to right
     */
    Shape[] getCliffSensorShapes() {
    	Shape[] ret = new Shape[4];
		Rectangle r = getShape().getBounds();
		double rad, x, y;
		// Sensors sit 20 inside the rim; each is a 10x10 square whose corner is at that point.
		rad = r.getWidth()/2.0 - 20;
		x = r.getCenterX();
		y = r.getCenterY();
		double wideAngle = 1.0367255756846319;
		double narrowAngle = Math.PI / 10.0;
		ret[0] = new Rectangle2D.Double(x + rad * Math.cos(angle - wideAngle), y + rad * Math.sin(angle - wideAngle), 10, 10);
		ret[1] = new Rectangle2D.Double(x + rad * Math.cos(angle - narrowAngle), y + rad * Math.sin(angle - narrowAngle), 10, 10);
		ret[2] = new Rectangle2D.Double(x + rad * Math.cos(angle + narrowAngle), y + rad * Math.sin(angle + narrowAngle), 10, 10);
		ret[3] = new Rectangle2D.Double(x + rad * Math.cos(angle + wideAngle), y + rad * Math.sin(angle + wideAngle), 10, 10);
		return ret;
    }
	
    /**
     * Determine bump and overcurrent based on angle of bump.
     *
     * Depending on the angle of the bump relative to the heading, the left and/or right bump is set.
     * If both front cliff sensors are on, the caster wheel drop is set.
     * If the bump is in the direction of travel, wheel over current is set.
     *
     * @param x  x point of bump
     * @param y  y point of bump
     */
    protected void setBumpAndOD(double x, double y) {
    	double xThis = getShape().getBounds().getCenterX();
    	double yThis = getShape().getBounds().getCenterY();
    	// Double.MIN_VALUE avoids dividing by zero when the hit is straight above or below the
    	// centre.
    	double hitAngle = Math.atan((y-yThis)/(x==xThis? Double.MIN_VALUE : x-xThis));
    	// atan only covers -pi/2..pi/2; adding pi for points left of centre gives the full circle,
    	// and the next line brings the result into 0..2pi.
    	if (x < xThis) hitAngle = (hitAngle + Math.PI) % twoPI; // handle low end of atan
    	if (hitAngle < 0.0) hitAngle += twoPI; // no negative angles
    	
    	// angles to left increase and angles to right decrease
    	double diff = angle - hitAngle;
    	
    	// Folds the difference into -pi..pi, so hits behind the robot do not count as front bumps
    	// and hits just ahead across the 0/2pi seam do.
    	if (diff > Math.PI) diff += -twoPI; // diff in the 'rear' of robot
    	else if (diff < -Math.PI) diff += twoPI;
    	
    	if (diff > -0.5 && diff < 1.6534698176788385) {
    		sensors[7].value |= 0x02; // left bump
    		println("Bumped left");
    	}
    	if (diff < 0.5 && diff > -1.6534698176788385) {
    		sensors[7].value |= 0x01; // right bump
    		println("Bumped right");
    	}
    	if (sensors[10].value != 0 && sensors[11].value != 0) {
    		sensors[7].value |= 0x10; // caster wheel drop (front left and right cliff sensors on)
    		println("Wheel Drop Caster");
    	}
    	// Overcurrent is set only when the hit is ahead while driving forward, or behind while
    	// reversing.
    	if ((Math.abs(diff) < Math.PI/2.0 && velocity > 0) || (Math.abs(diff) > Math.PI/2.0 && velocity < 0)) {
    		sensors[14].value |= 0x18; // left and right wheel overcurrent
    		println("Wheel overcurrent");
    	}
    	println("    @ hit angle " + hitAngle + "; angle=" + angle + ", bump point=(" + x + "," + y + ")");
    }
    
    /**
     * The robot did something that require it to stop.  Set the state and velocity.
     */
    protected void stop() {
    	velocity = 0;
    	radius = (short) 0x8000;
    	println("Stopped");
    	// State 1 means commands that need mode 2 or 3, such as drive and LEDs, are ignored until
    	// safe or full mode is set again.
    	sensors[35].value = 1;
    	waitMode = false;
    }
    
    /**
     * Draw the robot on the canvas as a white ellipse with a grey border.
     */
    public void draw(Graphics2D g) {
		// draw robot circle
    	double buttonRadius = 20.0, buttonDiameter = 40.0;
    	Rectangle r = getShape().getBounds();
		Shape s = new Ellipse2D.Double(r.x, r.y, r.width, r.height);
		g.setPaint(new Color(0xdddddd));
		g.fill(s);
		g.setPaint(new Color(0));
		g.draw(s);
		s = new Ellipse2D.Double(r.x+10, r.y+10, r.width-20, r.height-20);
		g.setPaint(new Color(0xffffff));
		g.fill(s);
		
		if (isLabeled()) {
		    g.setPaint(new Color(0xff44ff));
		    g.setFont(new Font(null, 0, 50));
		    g.drawString(getName(), (int)r.getCenterX(), (int)r.getCenterY());
		}
    
		double x, y, rad;
		x = r.getCenterX();
		y = r.getCenterY();
    
		// draw bumper
		rad = r.getWidth()/2.0;
		rad -= buttonRadius; // bumper radius
		s = new Ellipse2D.Double(x + rad*Math.cos(angle) - buttonRadius, y + rad*Math.sin(angle) - buttonRadius, buttonDiameter, buttonDiameter);
		g.setPaint(Color.orange);
		g.fill(s);
		
		// draw buttons
		rad = r.getWidth()/4.0;
		s = new Ellipse2D.Double(x - (buttonRadius-5), y - (buttonRadius-5), (buttonRadius-5)*2, (buttonRadius-5)*2);
		g.setPaint(new Color(playButtonOn? 0x00ff00 : 0x000000));
		g.fill(s);
		s = new Ellipse2D.Double(x + rad*Math.cos(angle-Math.PI/2) - (buttonRadius-5), y + rad*Math.sin(angle-Math.PI/2) - (buttonRadius-5), (buttonRadius-5)*2, (buttonRadius-5)*2);
		g.setPaint(new Color(waitMode? 1 : powerButtonColor));
		g.fill(s);
		s = new Ellipse2D.Double(x + rad*Math.cos(angle+Math.PI/2) - (buttonRadius-5), y + rad*Math.sin(angle+Math.PI/2) - (buttonRadius-5), (buttonRadius-5)*2, (buttonRadius-5)*2);
		g.setPaint(new Color(ffButtonOn? 0x00ff00 : 0x000000));
		g.fill(s);
		
		// draw right bump
		if ((sensors[7].value & 0x01) != 0) {
		    g.setPaint(Color.red);
		    rad = r.getWidth()/2.0 - buttonRadius; // sensor radius
		    s = new Ellipse2D.Double(x + rad*Math.cos(angle+Math.PI/4) - buttonRadius, y + rad*Math.sin(angle+Math.PI/4) - buttonRadius, buttonDiameter, buttonDiameter);
		    g.fill(s);
		}
		// draw left bump
		if ((sensors[7].value & 0x02) != 0) {
		    g.setPaint(Color.red);
		    rad = r.getWidth()/2.0 - buttonRadius; // sensor radius
		    s = new Ellipse2D.Double(x + rad*Math.cos(angle-Math.PI/4) - buttonRadius, y + rad*Math.sin(angle-Math.PI/4) - buttonRadius, buttonDiameter, buttonDiameter);
		    g.fill(s);
		}
		// draw overcurrent (left and right wheels)
		if ((sensors[14].value & 0x18) != 0) {
		    g.setPaint(Color.red);
		    g.drawString("OVERCURRENT!", (int)x, (int)y + 60);
		}
		
		// draw cliffs
		Shape[] cliffShapes = null;
		if (sensors[9].value != 0) {
		    g.setPaint(Color.yellow);
		    rad = r.getWidth()/2.0;
		    if (cliffShapes == null) cliffShapes = getCliffSensorShapes();
		    g.fill(cliffShapes[0]);
		}
		if (sensors[10].value != 0) {
		    g.setPaint(Color.yellow);
		    rad = r.getWidth()/2.0;
		    if (cliffShapes == null) cliffShapes = getCliffSensorShapes();
		    g.fill(cliffShapes[1]);
		}
		if (sensors[11].value != 0) {
		    g.setPaint(Color.yellow);
		    rad = r.getWidth()/2.0;
		    if (cliffShapes == null) cliffShapes = getCliffSensorShapes();
		    g.fill(cliffShapes[2]);
		}
		if (sensors[12].value != 0) {
		    g.setPaint(Color.yellow);
		    rad = r.getWidth()/2.0;
		    if (cliffShapes == null) cliffShapes = getCliffSensorShapes();
		    g.fill(cliffShapes[3]);
		}
		
		// wall sensor
		if (wallSensorScanArea != null) {
		    g.setPaint(sensors[8].value > 0? Color.red : Color.green);
			g.fill(wallSensorScanArea);
		}
    }
    
    /**
     * Every println in this class goes through here, so all logging is a no-op.
     */
    protected void println(String s) {
    	// output is disabled
    }
    
    /*
     * This variable may be set to the remaining part of a string not processed because
     * a command caused the buffer to be pushed into a queue
     */
    private byte[] queueBuf = null;

    /**
     * Handle the commands sent to the Roomba's Open Interface (OI).
     */
    protected void handleInputData (byte[] buf) {
	if (buf != null && buf[0] != (byte) 142) println("Received: " + valteRo_2.formatBytes(buf));
	// Queued bytes go before the new ones so commands run in the order received.
	if (queueBuf != null) {
	    byte[] merged = new byte[queueBuf.length + (buf == null? 0 : buf.length)];
	    int i;
	    for (i = 0; i < queueBuf.length; i++) merged[i] = queueBuf[i];
	    if (buf != null) {
		for (i = 0; i < buf.length; i++) merged[i + queueBuf.length] = buf[i];
	    }
	    buf = merged;
	    queueBuf = null;
	}
	else if (buf == null) return;
	for (int i = 0; i < buf.length; i++) {
	    switch (buf[i]) {
	    case (byte) 128: // start
		sensors[35].value = 1;
		println("Started.  State=" + sensors[35].value);
		break;
	    case (byte) 129: // baud rate
		// The baud byte is consumed but changes nothing.
		if (sensors[35].value != 0) {
		    byte[] rate = new byte[1];
		    i = getBytes(rate, i, buf);
		    println("Baud rate changed to code " + rate[0]);
		}
		break;
	    case (byte) 131: // safe mode
		if (sensors[35].value != 0) {
		    sensors[35].value = 2;
		    powerButtonColor = 0;
		    println("State changed to " + sensors[35].value);
		}
		break;
	    case (byte) 132: // full mode
		if (sensors[35].value != 0) {
		    sensors[35].value = 3;
		    println("State changed to " + sensors[35].value);
		}
		break;
	    case (byte) 133:
		if (sensors[35].value != 0) {
		    sensors[35].value = 0;
		    println("State changed to " + sensors[35].value);
		    // Sets exit; nothing in this class reads it.
		    exit = true; // do it for now
		}
		break;
	    case (byte) 137: // drive
		{
		    short[] args = new short[2];
		    // getShorts returns the index of the last argument byte, so the loop's i++ lands on
		    // the next command.
		    i = getShorts(args, i, buf);
    		    if (sensors[35].value == 3 || sensors[35].value == 2) {
		    	String message;
		    	if (args[1] == (short) 0x8000 || args[1] == 0x7fff) message = "straight";
		    	else if (args[1] == (short) -1) message = "turn in place clockwise";
		    	else if (args[1] == (short) 1) message = "turn in place counter-clockwise";
		    	else message = "radius=" + args[1] + "mm";
		    	println("Drive: velocity=" + args[0] + "mm/s; " + message + ". angle=" + angle);
		    	velocity = args[0];
		    	radius = args[1];
    		    }
		}
		break;
	    case (byte) 142: // sensors
		{
		    byte[] packetType = new byte[1];
		    i = getBytes(packetType, i, buf);
		    if (sensors[35].value != 0) {
			returnSensorData(packetType[0]);
		    }
		}
		break;
	    case (byte) 145: // drive direct
		{
		    short[] args = new short[2];
		    i = getShorts(args, i, buf);
		    if (sensors[35].value == 3 || sensors[35].value == 2) {
			println("DriveDirect: right velocity=" + args[0] + "mm/s; left velocity=" + args[1] + "mm/s");
		    }
		}
		break;
	    case (byte) 149: // list of sensor packets
		{
		    byte[] packetTypeList;
			
		    byte[] count = new byte[1];
		    i = getBytes(count, i, buf);
		    // Count byte masked to 0..255 before sizing the packet list.
		    int datalen = 0xff & count[0];
		    packetTypeList = new byte[datalen];
		    i = getBytes(packetTypeList, i, buf);
	
		    if (sensors[35].value != 0) {
				for (byte packetType : packetTypeList) {
				    returnSensorData(packetType);
				}
			}
		}
		break;
	    case (byte) 139: // LEDs
		{
		    byte[] args = new byte[3];
		    i = getBytes(args, i, buf);
		    if (sensors[35].value == 3 || sensors[35].value == 2) {
		    	playButtonOn = (args[0] & 0x02) != 0;
		    	ffButtonOn = (args[0] & 0x08) != 0;
		    	println("LEDs:" +
		    			" Advance=" + ((args[0] & 0x08) != 0? "on" : "off") +
		    			"; Play=" + ((args[0] & 0x02) != 0? "on" : "off") +
		    			"; PowerColor=" + (args[1] & 0xff) +
		    			"; PowerIntensity=" + (args[2] & 0xff));
		    	int color = args[1] & 0xff;
		    	int intense = args[2] & 0xff;
		    	
		    	// Determine a color to set the power LED
		    	int r = color;
		    	int g = 255 - color;
		    	// Colour 0 gives pure green and 255 pure red; both channels are scaled so the
		    	// larger equals the intensity, e.g. colour 128 and intensity 255 give r=255,
		    	// g=253.
		    	double intensityFactor = (double)intense / Math.max(r, g);
		    	r *= intensityFactor;
		    	g *= intensityFactor;
		    	r &= 0x00ff;
		    	g &= 0x00ff;
		    	powerButtonColor = (r << 16) | (g << 8);
		    	
		    	// redraw
		    	env.invalidate(this);
		    }
		}
		break;
	    case (byte) 140: // song
		{
		    byte[] args = new byte[2];
		    i = getBytes(args, i, buf);
		    if (sensors[35].value != 0) {
				println("Song: Recording song #" + (args[0] & 0xff) + " of length " + (args[1] & 0xff));
				// Two bytes per note.
				int length = args[1] * 2;
				byte[] songNotes = new byte[length];
				i = getBytes(songNotes, i, buf);
				println("    " + bytes2String(songNotes));
		    }
		}
		break;
	    case (byte) 141: // play song
		{
		    byte[] args = new byte[1];
		    i = getBytes(args, i, buf);
    		    if (sensors[35].value == 3 || sensors[35].value == 2) {
		    	println("PlaySong: " + args[0]);
			}
		}
		break;
	    case (byte) 152: // script
		{
		    byte[] args = new byte[1];
		    i = getBytes(args, i, buf);
		    if (sensors[35].value != 0) {
			println("Script: Recording script of length " + (args[0] & 0xff));
			int length = args[0];
			script = new byte[length];
			i = getBytes(script, i, buf);
			println("    " + bytes2String(script));
		    }
		}
		break;
	    case (byte) 153: // play script
		if (sensors[35].value != 0) {
		    println("PlayScript: " + bytes2String(script));
		    // The PlayScript byte is replaced by the script, hence the -1.
		    byte[] spliced = new byte[buf.length + script.length - 1];
		    int newIndex = 0;
		    // copy commands up through PlayScript command (0-i-1)
		    for (int j = 0; j < i; j++) spliced[newIndex++] = buf[j];
		    // add new command string
		    for (int j = 0; j < script.length; j++) spliced[newIndex++] = script[j];
		    // add remaining commands before actually executing the script
		    for (int j = i+1; j < buf.length; j++) spliced[newIndex++] = buf[j];
		    // The loop's i++ then lands on the first script byte at the same position; the bytes
		    // after PlayScript run once the script is done.
		    i--; // Make the same byte number executed in next loop (as the PlayScript command) the first script byte
		    buf = spliced;
		}
		break;
	    case (byte) 154: // show script
		if (sensors[35].value != 0) {
		    println("Show Script: " + script);
		    try {
			outStream.write(script);
		    } catch (IOException e) { e.printStackTrace(); }
		}
		break;
	    case (byte) 155: // wait time
		{
		    byte[] args = new byte[1];
		    i = getBytes(args, i, buf);
		    if (sensors[35].value != 0) {
			// args[0] is the argument byte, 0..255; units are tenths of a second, so 20 gives 2000 ms.
			final long waitTime = (args[0] & 0xff) * 100;
			waitMode = true;
			// Background thread clears waitMode after the pause, which lets run() resume the
			// queue.
			new Thread(new Runnable() {
			    public void run() { pause(waitTime); waitMode = false; }
			}).start();
			println("WaitTime: " + (args[0] & 0xff) + " (in 1/10 seconds)");
			env.invalidate(this);
		    }
		}
		break;
	    case (byte) 156: // wait distance
		{
		    byte[] args = new byte[2];
		    i = getBytes(args, i, buf);
		    if (sensors[35].value != 0) {
			waitDistance = valteRo_2.makeShort(args[0], args[1]);
			waitMode = true;
			
			// zero the distance accumulator
			distanceAccumulator = 0.0;
			sensors[19].value = 0;
			
			println("WaitDistance: " + waitDistance + "mm");
			env.invalidate(this);
		    }
		}
		break;
	    case (byte) 157: // wait angle
		{
		    byte[] args = new byte[2];
		    i = getBytes(args, i, buf);
		    if (sensors[35].value != 0) {
			waitAngleDegrees = valteRo_2.makeShort(args[0], args[1]);
			waitMode = true;
			
			// zero the angle accumulator
			angleAccumulator = 0.0;
			sensors[20].value = 0;
			
			println("WaitAngle: " + waitAngleDegrees + " degrees");
			env.invalidate(this);
		    }
		}
		break;
	    default:
		println("Unknown command: " + (buf[i] & 0xff));
	    }
	    // A wait command stops parsing here: everything after i is saved in queueBuf and resumes
	    // from run() once waitMode clears.
	    if (waitMode) {
		// truncate buffer to [i+1, end)
		queueBuf = new byte [buf.length - (i+1)];
		for (int j = 0; j < queueBuf.length; j++) {
		    queueBuf[j] = buf[j+i+1];
		}
		println("queue commands: " + bytes2String(queueBuf));
		return;
	    }
	}
    }
    
    public static String bytes2String(byte[] bytes) {
    	if (bytes == null) return new String();
		int length = bytes.length;
		StringBuffer b = new StringBuffer();
		for (int j = 0; j < length; j++) {
		    b.append(bytes[j] & 0xff).append(' ');
		}
		return b.toString();
    }
    
    /**
     * Copies outbuf.length bytes following startIndex; bytes beyond inbuf are read from inStream,
     * polling every 5 ms until they arrive.
     */
    private int getBytes(byte[] outbuf, int startIndex, byte inbuf[]) {
	int targetCount = outbuf.length;
	int endIndex = startIndex + targetCount;
    	if (endIndex >= inbuf.length) endIndex = inbuf.length-1;
    	int count = 0;
    	int i;
    	for (i = startIndex+1; i <= endIndex; i++) outbuf[count++] = inbuf[i];
    	while (count < targetCount) {
	    try {
		// wait for the remaining bytes to arrive
		while (inStream.available() == 0) { pause(5); }
		outbuf[count++] = (byte)inStream.read();
		println("Recieved: " + outbuf[count-1]);
	    } catch (IOException e) { e.printStackTrace(); }
    	}
    	// Returns the index of the last byte taken from inbuf, e.g. start 5 with two bytes copies
    	// 6 and 7 and returns 7.
    	return --i;
    }
    
    private int getShorts(short [] outbuf, int startIndex, byte[] inbuf) {
	int targetCount = outbuf.length;
    	for (int i = 0; i < targetCount; i++) {
	    byte[] pair = new byte[2];
	    startIndex = getBytes(pair, startIndex, inbuf);
	    outbuf[i] = valteRo_2.makeShort(pair[0], pair[1]);
    	}
    	return startIndex;
    }
    
    
    private void incAngle(double angle) {
    	// The increment is subtracted from the heading, then normalized.
    	this.angle -= angle;
    	this.angle = normalizeAngle(this.angle);
    }
    
    void returnSensorData(byte packet) {
	if (packet < 0 || packet > 42) println("Packet #" + packet + " is out of range (range=[0-42])");
	else {
	    Sd sd = sensors[packet];
	    if (sd.start != 0) {
		// Group packets reply with each member in turn.
		for (int i = sd.start; i <= sd.stop; i++) returnSensorData((byte)i);
	    }
	    else {
		try {
		    if (sd.asShort) outStream.write((byte)(sd.value >> 8));
		    outStream.write((byte)sd.value);
		} catch (IOException e) { e.printStackTrace(); }
		
		// Reading distance or angle removes the reported amount from its accumulator, so any
		// fraction carries over, e.g. 123.4 read as 123 leaves 0.4.
		if (packet == 19) distanceAccumulator -= sd.value;
		if (packet == 20) angleAccumulator -= sd.value * twoPI/360;
		if (sd.reset) sd.value = 0;
	    }
	}
    }

    // Getters
    public double getAngle() { return angle; }
    
    protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		if (e.getButton() == MouseEvent.BUTTON1) {
			switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
			    // Pressing the left button sets all wheel drops and all four cliff flags with
			    // signal 0; release clears the drops and flags, but the signals stay 0 until the
			    // next move clears them.
			    sensors[7].value = 0x01c;
			    sensors[11].value = sensors[10].value = 0x01;
			    sensors[12].value = sensors[9].value = 0x01;
			    sensors[30].value  = sensors[29].value = 0x0000;
			    sensors[31].value = sensors[28].value = 0x0000;
			    sensors[14].value = (short)(sensors[14].value & ~0x18); // turn off overcurrent for left and right wheel
			    env.invalidate(this);
			    break;
			case MouseEvent.MOUSE_RELEASED:
			    sensors[7].value &= ~0x1c;
			    sensors[11].value = sensors[10].value = 0;
			    sensors[12].value = sensors[9].value = 0;
			    env.invalidate(this);
			    break;
			}
		}
	}
}
