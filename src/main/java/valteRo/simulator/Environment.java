package valteRo.simulator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * The floor that the simulated objects share (lengths in mm). Every 100 ms it calls run() on
 * each object; it draws them, and hands mouse presses and releases to the object under the mouse.
 */
public class Environment extends JComponent {
    private static volatile Environment instance = null;
    public final Rectangle2D bounds;
    private final List<PhysObject> objects = new CopyOnWriteArrayList<PhysObject>();
    private PhysObject pressed = null;

    /**
     * @param bounds null for the one environment there is; else a new one of that size, which
     *        replaces it
     */
    public static synchronized Environment getInstance(Rectangle2D bounds) {
	if (bounds != null || instance == null) {
	    final Environment env = instance = new Environment(bounds != null ? bounds : new Rectangle2D.Double(0, 0, 3000, 2000));
	    Thread loop = new Thread(new Runnable() {
		public void run() { env.cycle(); }
	    }, "environment");
	    loop.setDaemon(true);
	    loop.start();
	}
	return instance;
    }

    private Environment(Rectangle2D bounds) {
	this.bounds = bounds;
	addMouseListener(new MouseAdapter() {
	    @Override public void mousePressed(MouseEvent e) {
		pressed = objectAt(e);
		if (pressed != null) pressed.processMouseEvent(e);
	    }
	    @Override public void mouseReleased(MouseEvent e) {
		if (pressed != null) pressed.processMouseEvent(e);
		pressed = null;
	    }
	});
    }

    private void cycle() {
	while (instance == this) {
	    long next = System.currentTimeMillis() + 100;
	    for (PhysObject object : objects) {
		try { object.run(); } catch (Throwable e) { e.printStackTrace(); }
	    }
	    try { Thread.sleep(Math.max(0, next - System.currentTimeMillis())); } catch (InterruptedException e) {}
	}
    }

    public void registerObject(PhysObject object) {
	objects.add(object);
	repaint();
    }

    /**
     * @return the objects that area meets, or null if none
     */
    public Set<PhysObject> findObjectIn(Area area) {
	Set<PhysObject> found = new HashSet<PhysObject>();
	for (PhysObject object : objects) {
	    if (!object.getShape().getBounds2D().intersects(area.getBounds2D())) continue;
	    Area overlap = new Area(object.getShape());
	    overlap.intersect(area);
	    if (!overlap.isEmpty()) found.add(object);
	}
	return found.isEmpty() ? null : found;
    }

    /**
     * The object has changed and is drawn again.
     */
    public void invalidate(PhysObject object) {
	repaint();
    }

    private double scale() {
	return Math.min(getWidth() / bounds.getWidth(), getHeight() / bounds.getHeight());
    }

    private PhysObject objectAt(MouseEvent e) {
	double x = e.getX() / scale(), y = e.getY() / scale();
	PhysObject found = null;
	for (PhysObject object : objects)
	    if (!object.isPaint() && object.getShape().contains(x, y)) found = object;
	return found;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
	Graphics2D g = (Graphics2D)graphics.create();
	g.scale(scale(), scale());
	for (PhysObject object : objects) if (object.isPaint()) object.draw(g);
	for (PhysObject object : objects) if (!object.isPaint()) object.draw(g);
	g.dispose();
    }

    /**
     * Lays out a new environment: walls along its bounds, and a dark floor with a light line
     * painted on it, and a RobotSimulator on them reading commandFile and writing replyFile.
     */
    public static RobotSimulator start(String commandFile, String replyFile) throws Exception {
	Environment env = getInstance(new Rectangle2D.Double(0, 0, 3000, 2000));
	double w = env.bounds.getWidth(), h = env.bounds.getHeight(), t = 50;
	Color wallColor = new Color(0x8b4513);
	env.registerObject(new PhysObject("north wall", new Rectangle2D.Double(0, 0, w, t), wallColor, true, false, false, false));
	env.registerObject(new PhysObject("south wall", new Rectangle2D.Double(0, h - t, w, t), wallColor, true, false, false, false));
	env.registerObject(new PhysObject("west wall", new Rectangle2D.Double(0, 0, t, h), wallColor, true, false, false, false));
	env.registerObject(new PhysObject("east wall", new Rectangle2D.Double(w - t, 0, t, h), wallColor, true, false, false, false));
	new FileOutputStream(commandFile, true).close();
	RobotSimulator robot = new RobotSimulator("robot", commandFile, replyFile);
	// The robot is placed where no object is, so the floor is painted after it.
	Area line = new Area(new BasicStroke(40).createStrokedShape(new Ellipse2D.Double(400, 350, w - 800, h - 700)));
	Area floor = new Area(env.bounds);
	floor.subtract(line);
	env.registerObject(new PhysObject("floor", floor, new Color(0x404040), false, true, false, false));
	env.registerObject(new PhysObject("line", line, Color.white, false, true, false, false));
	return robot;
    }

    public static void main(String[] args) throws Exception {
	if (args.length != 2) {
	    System.err.println("usage: Environment COMMAND-FILE REPLY-FILE");
	    return;
	}
	start(args[0], args[1]);
	JFrame frame = new JFrame("Robot simulator");
	frame.add(getInstance(null));
	frame.setSize(900, 640);
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	frame.setVisible(true);
    }
}
