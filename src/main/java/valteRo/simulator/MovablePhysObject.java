package valteRo.simulator;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Set;

/**
 * A PhysObject that moves, and is told what it meets on the way.
 */
public abstract class MovablePhysObject extends PhysObject {
    public static final double twoPI = 2.0 * Math.PI;

    public MovablePhysObject(String name, Shape shape, Color color, boolean labeled, boolean corporeal) {
	super(name, shape, color, corporeal, false, false, labeled);
    }

    /**
     * Moves to targetShape unless a corporeal object is in the way, then tells this object about
     * the cliffs, paint and virtual walls under where it is.
     * @return targetShape, or oldShape itself when the move was stopped
     */
    public Shape move(Shape oldShape, Shape targetShape) {
	Shape result = targetShape;
	Area target = new Area(targetShape);
	Set<PhysObject> objects = env.findObjectIn(target);
	if (objects != null) {
	    for (PhysObject object : objects) {
		if (object != this && object.isCorporeal() && !object.isPaint()) {
		    Area overlap = new Area(object.getShape());
		    overlap.intersect(target);
		    encounteredImovableObstical(overlap);
		    result = oldShape;
		    break;
		}
	    }
	}
	setShape(result);
	if (result != targetShape) objects = env.findObjectIn(new Area(result));
	boolean cliff = false, vWall = false;
	if (objects != null) {
	    for (PhysObject object : objects) {
		if (object.isCliff() || object.isPaint()) {
		    encounteredCliff(object);
		    cliff = true;
		}
		else if (!object.isCorporeal()) {
		    encounteredVWall(object);
		    vWall = true;
		}
	    }
	}
	if (!cliff) encounteredCliff(null);
	if (!vWall) encounteredVWall(null);
	return result;
    }

    /**
     * @param impact where this object would overlap a corporeal one
     */
    protected abstract void encounteredImovableObstical(Area impact);

    /**
     * @param cliff a cliff or paint object under this one, or null over none
     */
    protected abstract void encounteredCliff(PhysObject cliff);

    /**
     * @param vWall a virtual wall under this object, or null over none
     */
    protected abstract void encounteredVWall(PhysObject vWall);

    /**
     * @return angle brought into [0, 2pi)
     */
    public static double normalizeAngle(double angle) {
	angle %= twoPI;
	return angle < 0.0 ? angle + twoPI : angle;
    }
}
