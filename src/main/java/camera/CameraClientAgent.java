/*
 * Drives a robot toward a ball using positions fetched from a camera agent. Each round,
 * runTimeLoop starts a thread that asks for the pink triangle (robot with heading) and the yellow
 * circle (ball) through getColorData, which fills the shared static robot and ball arrays. When
 * both are known, getAngle gives the bearing and getTurn the signed correction, and a Lisp tell to
 * the agent at :8887 drives or rotates. The arrays are then reset so each round steers only on
 * fresh answers.
 */
package camera;

import casa.Agent;
import casa.CASAProcess;
import casa.LispAccessible;
import casa.MLMessage;
import casa.PerformDescriptor;
import casa.StatusObject;
import casa.URLDescriptor;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;

public class CameraClientAgent extends Agent {
  static int [] blue   = {-1,-1,-1};
  static int [] green  = {-1,-1,-1};
  static int [] red    = {-1,-1,-1};
  static int [] orange = {-1,-1,-1};
  static int [] pink   = {-1,-1,-1};
  static int [] purple = {-1,-1,-1};
  static int [] yellow = {-1,-1,-1};

  /**
   * Robot x, y and heading in degrees; -1 in any slot means not known this round, and runTimeLoop
   * steers only when no slot is -1.
   */
  static int [] robot = {-1,-1,-1};
  /**
   * Ball x and y; getColorData sets the third slot to -1 because circle replies carry no heading.
   */
  static int [] ball  = {-1,-1,-1};

  static {
    createCasaLispOperators(CameraClientAgent.class);
  }

  public CameraClientAgent(ParamsMap params, AgentUI ui) throws Exception {
    super(params,ui);
      // CAMERA may be a URLDescriptor or a string such as ":8888"; any other value makes
      // construction fail. The cameraAgent field initializer runs before this body, so this
      // assignment replaces its default.
      Object obj = params.getJavaObject("CAMERA");
      if (obj instanceof URLDescriptor)
        cameraAgent = (URLDescriptor)obj;
      else if (obj instanceof String)
        cameraAgent = new URLDescriptor((String)obj);
      else throw new IllegalArgumentException("");
      
  }

  public void initializeAfterRegistered(boolean isRegistered) {
    // Passes true to the superclass whatever isRegistered holds, then starts the polling rounds.
    super.initializeAfterRegistered(true); // went thru registration
    runTimeLoop();
  }

  public PerformDescriptor receiveGetColorPosition(MLMessage msg){
    String[] content = null;
    try {
      // A triangle reply carries x, y and heading and fills robot; a circle reply fills ball's x
      // and y; other shapes are only echoed back. A bad number or too few parts ends in the catch
      // with a -1 status.
      content = msg.getParameter("content").split(",");
 	   if (content[0].equals("triangle")){
		 robot[0] = Integer.parseInt(content[1]);
		 robot[1] = Integer.parseInt(content[2]);
		 robot[2] = Integer.parseInt(content[3]);
	   }
	   else if (content[0].equals("circle")){
		 ball[0] = Integer.parseInt(content[1]);
		 ball[1] = Integer.parseInt(content[2]);
	   }
      PerformDescriptor ret = new PerformDescriptor();
      ret.put("content",String.join(",", content));
      return ret;
    } catch (Throwable e) {
      println("error","CameraClientAgent.receiveGetColorPosition",e);
      return new PerformDescriptor(-1,"CameraClientAgent.performGetColorPosition: " + e.toString());
    }
  }

  public PerformDescriptor receiveRegisterColor(MLMessage msg){
    return null;
  }

  public PerformDescriptor receiveColorCalibration(MLMessage msg){
    System.out.println(msg.getParameter("content").toString());
    return null;
  }

  public PerformDescriptor receiveSetImageToDisplay(MLMessage msg){
    return null;
  }

  public URLDescriptor cameraAgent = new URLDescriptor(":8888");


  /** 
   * asks the camera agent to register a color with the given RGB values
   * @param name the name of the color
   * @param red the red component
   * @param green the green component
   * @param blue the blue component
   */
  @LispAccessible(name="CAMERA-CLIENT-AGENT.REGISTER-COLOR",
      help="Register a new color with the camera agent",
      arguments={@LispAccessible.Argument(name="colorName",help="The name of the color"),
                 @LispAccessible.Argument(name="red",help="The red component, 0<=red<=255"),
                 @LispAccessible.Argument(name="green",help="The green component, 0<=green<=255"),
                 @LispAccessible.Argument(name="blue",help="The blue component, 0<=blue<=255")})
  public void registerColor(String name, int red, int green, int blue) {
    // Content is name,red,green,blue, the four parts the camera agent's performRegisterColor packs
    // as 8-bit fields, so 255,0,0 becomes 0xFF0000.
    sendMessage("request", "register-color", cameraAgent, "content", name + "," + red + "," + green + "," + blue);
  }
  
  @LispAccessible(name="CAMERA-CLIENT-AGENT.GET-COLOR-DATA")
  public int[] getColorData(String shape, String name) {
    try {
      // Blocks up to 7000 for the reply. The result is the shared robot or ball array itself, so
      // later calls and runTimeLoop's reset overwrite it; null means a failed request, unknown
      // shape or parse error.
      StatusObject<MLMessage> stat = sendRequestAndWait(MLMessage.getNewMLMessage("performative","request","act","get-color-position","receiver",cameraAgent.toString(),"content",shape + "," + name),7000);
      MLMessage msg = stat.getObject();
      if (stat.getStatusValue() < 0 || msg == null) {
        println("error","CameraClientAgent.getColorData(" + shape + "," + name + "): got bad return staus:\n" + stat);
        return null;
      }
      String[] content = msg.getParameter("content").split(",");
      if (content[0].equals("triangle")){
    	  robot[0] = Integer.parseInt(content[1]);
    	  robot[1] = Integer.parseInt(content[2]);
    	  robot[2] = Integer.parseInt(content[3]);
    	  return robot;
      }
      else if (content[0].equals("circle")){
    	  ball[0] = Integer.parseInt(content[1]);
    	  ball[1] = Integer.parseInt(content[2]);
    	  ball[2] = -1;
    	  return ball;
      }
      println("error","CameraClientAgent.getColorData(" + shape + "," + name + "): got bad return message content:\n" + msg.toString(true));
      return null;
    } catch (Throwable e) {
      println("error","CameraClientAgent.getColorData(" + shape + "," + name + ")",e);
      return null;
    }
  }
  
  @LispAccessible(name="CAMERA-CLIENT-AGENT.CALIBRATE-COLOR")
  public void calibrateColor(String color) {
    sendMessage("request", "color-calibration", cameraAgent, "content", color);
  }
  
  @LispAccessible(name="CAMERA-CLIENT-AGENT.SET-DISPLAY")
  public void setImageToDisplay(String name) {
    sendMessage("request", "set-image-to-display", cameraAgent, "content", name);
  }
  
  
  public static void main (String[] args) {
    AgentUI ui = new StandardOutAgentUI();
    CASAProcess.startAgent(ui, CameraClientAgent.class, "camera-client", 8889, "CAMERA", ":8888");
  }
  
 
  /**
   * Bearing from robot to goal in 0..359 degrees: atan gives the in-quadrant angle, then it is
   * shifted, so offset (10,-10) gives 360-45 = 315 and (-10,10) gives 180-45 = 135. The int cast
   * truncates toward zero; identical points give 270.
   */
  public static int getAngle(int xGoal,int yGoal, int xRobot, int yRobot){
    int degrees;
    double deltaX = xGoal - xRobot;
    double deltaY = yGoal - yRobot;
    if (deltaX == 0){
  	  if (deltaY > 0){
  		  degrees = 90;
  	  }
  	  else{
  		  degrees = 270;
  	  }
    }
    else if( deltaX > 0){
  	  if (deltaY > 0){
  		  degrees = (int)((Math.atan(deltaY/deltaX))*180/Math.PI);
  	  }
  	  else if (deltaY == 0){
  		  degrees = 0;
  	  }
  	  else{
  		  degrees = 360 + (int)((Math.atan(deltaY/deltaX))*180/Math.PI);
  	  }
    }
    else {
  	  if (deltaY == 0){
  		  degrees = 180;
  	  }
  	  else{
  		  degrees = 180 + (int)((Math.atan(deltaY/deltaX))*180/Math.PI);
  	  }
    }
    return degrees;
  }

  /**
   * The turn from heading to bearing the shorter way round, in -180..180: heading 350 and
   * bearing 10 give 340, which becomes -20.
   */
  public static int getTurn(int heading, int bearing){
    int turn = heading - bearing;
    if (turn > 180){
  	  turn -= 360;
    }
    else if (turn < -180){
  	  turn += 360;
    }
    return turn;
  }
  /**
   * Each round runs on a new thread; the defer after its catch schedules the next round 3000
   * later, even when this round threw.
   */
  public void runTimeLoop(){
	  new Thread(new Runnable(){
		  public void run(){
			  try{
					  int[] tri = getColorData("triangle", "pink");
					  int[] bal = getColorData("circle", "yellow");
					  System.out.println("bal: " + bal[0] + " " + bal[1] + " tri: " + tri[0]+ " " + tri[1]+ " " + tri[2]);
					
					  System.out.println("ball: " + ball[0]+ " "+ ball[1] +" robot: "+robot[0] + " "+ robot[1]+" "+robot[2]);  
				  if (robot[0] != -1 && robot[1] != -1 && robot[2] != -1 && ball[0] != -1 && ball[1] != -1){
					  int currentDegrees = robot[2];
					  int degrees = getAngle(ball[0], ball[1], robot[0],robot[1]);
					  int turn = getTurn(currentDegrees, degrees);
					  // On course means within 30 degrees of the current heading either way,
					  // across 0/360 too. Heading 100 accepts 70..130.
					  if (Math.abs(turn) <= 30){
						  abclEval("(agent.tell \":8887\" \"(iRobot.drive 100 32768)\")",null);
					  }
					  else{
						  abclEval("(agent.tell \":8887\"  \"(iRobot.rotate-deg " + turn + ")\")",null);
					  }
				  	  // Clearing both arrays makes the next round wait for new replies instead of
				  	  // steering on old positions.
				  	  robot[2] = robot[1]= robot[0] = -1;
				  	  ball[2] = ball[1] = ball[0] = -1;

				  }
				  else{
					  // Without both a robot and a ball fix, the robot is told to drive at speed
					  // 0.
					  abclEval("(agent.tell \":8887\" \"(iRobot.drive 0 32768)\")",null);
				  }
			  }
			  catch(Throwable e){
				  System.out.println("message query failed");
				  e.printStackTrace();
			  }
			defer (new Runnable() {
			    public void run() {
			    	runTimeLoop();
			    }
			  }, 3000);
		  }
	  }).start();
  }
}
