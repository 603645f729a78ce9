package camera;

import casa.Agent;
import casa.CASAProcess;
import casa.CasaPersistent;
import casa.LispAccessible;
import casa.MLMessage;
import casa.PerformDescriptor;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;
import casa.util.CASAUtil;

import java.text.ParseException;
import java.util.TreeMap;

public abstract class AbstractCameraAgent extends Agent {
  public static final int STALE_TIME = 1000; // ms after timeread we consider data too old
  /**
   * Maps color names to RGB packed into one int as 0xRRGGBB, so callers keep each component within
   * 0..255.
   */
  class ColorMap extends TreeMap<String,Integer> {
    public void put(String color, int red, int green, int blue) {
      assert red < 256; 
      assert green < 256; 
      assert blue < 256;
      // Example: red 255, green 128, blue 0 packs to 0xFF8000, which is 16744448.
      put(color, (red << 16) + (green << 8) + blue);
    }
  }
  
  @CasaPersistent
  protected ColorMap colorMap = new ColorMap();
  public int getColor(String color) {
    // Unboxing throws NullPointerException for a name that was never registered.
    return colorMap.get(color);
  }
  public void putColor(String color, int red, int green, int blue) {
    colorMap.put(color, red, green, blue);
  }
  public void putColor(String color, int val) {
    colorMap.put(color,val);
  }
  /**
   * Inverse of the packing in ColorMap.put: 0xFF8000 gives red 255, green 128 and blue 0.
   */
  public static int red(int color)   {return (color & 0x00FF0000) >> 16;}
  public static int green(int color) {return (color & 0x0000FF00) >> 8;}
  public static int blue(int color)  {return (color & 0x000000FF);}
  
  @CasaPersistent
  protected TreeMap<String,ColorData> colorData = new TreeMap<String,ColorData>();
  
  static {
    // Registers this class's @LispAccessible methods as Lisp operators once, at class load.
    createCasaLispOperators(AbstractCameraAgent.class);
  }
  
  
  public AbstractCameraAgent(ParamsMap params, AgentUI ui) throws Exception {
    super(params,ui);
    // Seeds the map with every Colors constant; a later registration under the same name replaces
    // the seeded value.
    for (Colors c : Colors.values()) {
      registerColor(c.getName(),c.getValue());
    }
  }
  
  /** 
   * handles a request to register color RGB values with the camera agent
   * @param msg the message
   * @return perform descriptor to detect errors
   */
  public PerformDescriptor performRegisterColor(MLMessage msg) {
    try {
      String content = (String)msg.getContent();
      if (content == null)
	throw new ParseException("Empty content in message",0);
      // Content is "name,red,green,blue".
      String[] cParts = content.split(",");
      if (cParts.length != 4 )
	throw new ParseException("Expected a comma-separated list of 4 elements (String, int, int, int)",0);
      
      String name = null; 
      int color = 0; // zero out full RGB
      // Each component shifts the earlier ones up one byte: "pink,255,192,203" gives 0xFFC0CB.
      // Only the components are trimmed, not the name.
      for (String x : cParts)
	if (name == null) // if we haven't done yet, the first is name
	  name = x;
	else // else color parts
	  color = (color << 8) + Integer.parseInt(x.trim());
      
      // This goes straight to the int put, so the per-component asserts in ColorMap are not
      // applied here.
      colorMap.put(name, color);
      // A null descriptor means success; any failure returns status -1 with the exception text.
      return null; // success if no exception
    } catch (Throwable e) {
      println("error","CameraAgent.performRegisterColor",e);
      return new PerformDescriptor(-1,"CameraAgent.performRegisterColor: " + e.toString());
    }
  }
  
  /**
   * called to update CameraData
   * @param shape the shape to look for
   * @param color the color to set it
   */
  protected abstract void updateColorData(String shape, String color);
  
  
  /**
   * performs the appropriate actions to get the location of a colored shape.
   * @param msg the message from the user
   * @return the performdescriptor
   */
  public PerformDescriptor performGetColorPosition(MLMessage msg) {
    String[] content = null;
    try {
      // Content is "shape,color"; both parts are trimmed below.
      content = msg.getParameter("content").split(",");
      if (content == null)
	throw new ParseException("Empty content in message",0);
      
      content[0] = content[0].trim();
      content[1] = content[1].trim();
      ColorData data = getColorData(content[0],content[1]);
      if (data == null)
	throw new ParseException("Don't know color " + content[1],0);
      
      PerformDescriptor ret = new PerformDescriptor();
      // The reply echoes the shape ahead of the color data.
      ret.put("content",content[0] + "," + data.toString());
      return ret;
    } catch (Throwable e) {
      println("error","CameraAgent.performGetColorTriangle",e);
      return new PerformDescriptor(-1,"CameraAgent.performGetColorTriangle: " + e.toString());
    }
  }
  
  /**
   * Fetches color data for @a color. If @a color is unknown, returns null. Else,
   * if we already have data on this color and it is not stale, returns it. Else updates the colorData data structure
   * by calling updateColorData (only once) and then returns it.
   * @param shape - the shape to look for
   * @param color - name of color to get
   * @return the color data
   */
  @LispAccessible(name="camera-agent.get-color-data")
  public ColorData getColorData(String shape, String color) {
    ColorData data = colorData.get(color);
    // A registered color with no data yet gets a -1,-1,-1 placeholder entry; an unregistered color
    // gets none.
    if (data == null) {
      if (colorMap.get(color) == null) // Colors we don't know about are not returned
	return null;
      colorData.put(color, data = new ColorData(-1,-1,-1));
    }
    if (data.stale()) {
      updateColorData(shape,color); // call the realizer agent to update this color
      // Re-read the map because updateColorData may store a new entry rather than modify this one.
      // It is called only once, so stale data can still be returned.
      data = colorData.get(color);
    }
    return data;
  }
  
  @LispAccessible(name="CAMERA-AGENT.SHOW-COLORS")
  public String showColors() {
    StringBuilder b = new StringBuilder();
    for (String color : colorMap.keySet()) {
      // Names are padded to 12 characters and values are printed in hex.
      b.append(CASAUtil.padLeftTo(color, ' ', 12)).append(" 0x").append(Integer.toHexString(colorMap.get(color)));
      ColorData data = colorData.get(color);
      if (data != null) {
        b.append(": (").append(data.x).append(' ').append(data.y).append(' ').append(data.d).append(')').append(" @ ").append(data.timeRead);
      }
      b.append('\n');
    }
    return b.toString();
  }
  
  @LispAccessible(name="CAMERA-AGENT.REGISTER-COLOR",
                  help="sets the color to specific RGB values")
  public void registerColor(String name, int red, int green, int blue) {
    colorMap.put(name, red, green, blue);
  }
  
  @LispAccessible(name="CAMERA-AGENT.REGISTER-COLOR-VAL",
                  help="sets the color to a specific RGB")
  public void registerColor(String name, int val) {
    colorMap.put(name, val);
  }
  
  @LispAccessible(name="CAMERA-AGENT.SET-DISPLAY",
      help="sets the color to display",
      arguments={@LispAccessible.Argument(name="color",help="the color we want to see")})
  public void performSetImageToDisplay(String color) {}

  @LispAccessible(name="CAMERA-AGENT.CALIBRATE-COLOR",
      help="prints out the average of the pixels on camera")
  public abstract PerformDescriptor performColorCalibration(String color);
      

  public static void main(String[] args)  {
    AgentUI ui = new StandardOutAgentUI();
    // Starts the agent on port 8888.
    CASAProcess.startAgent(ui,ConcreteCameraAgent.class,"camera",8888);
  }
}
