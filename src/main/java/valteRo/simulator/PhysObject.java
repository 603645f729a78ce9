package valteRo.simulator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;

/**
 * A named shape in the Environment. A corporeal object stops others; paint lies on the floor
 * under the cliff sensors; a cliff is where the floor ends; an object that is none of these is a
 * virtual wall.
 */
public class PhysObject {
    protected Environment env;
    private final String name;
    private Shape shape;
    private final Color color;
    private final boolean corporeal;
    private final boolean paint;
    private final boolean cliff;
    private final boolean labeled;

    public PhysObject(String name, Shape shape, Color color, boolean corporeal, boolean paint, boolean cliff, boolean labeled) {
	this.name = name;
	this.shape = shape;
	this.color = color;
	this.corporeal = corporeal;
	this.paint = paint;
	this.cliff = cliff;
	this.labeled = labeled;
	env = Environment.getInstance(null);
    }

    public String getName() { return name; }
    public Shape getShape() { return shape; }
    public void setShape(Shape shape) { this.shape = shape; }
    public Color getColor() { return color; }
    public boolean isCorporeal() { return corporeal; }
    public boolean isPaint() { return paint; }
    public boolean isCliff() { return cliff; }
    public boolean isLabeled() { return labeled; }

    public void draw(Graphics2D g) {
	g.setPaint(color);
	g.fill(shape);
    }

    /**
     * Called by the environment every cycle.
     */
    public void run() {
    }

    protected void println(String s) {
	System.out.println(name + ": " + s);
    }

    /**
     * A mouse press or release on this object.
     */
    protected void processMouseEvent(MouseEvent e) {
    }
}
