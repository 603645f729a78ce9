/*
 * Steers a robot toward a blue circle using a green triangle's position and heading, both read
 * from a camera agent at :6904. Each round runtimeLoop starts a thread that runs two Lisp queries,
 * parses the answer terms into the blue and green vectors, and tells the agent at :6903 to drive
 * or rotate. The next round is deferred by 3000 right after the thread starts, not after it ends.
 */
package camera;

import casa.Agent;
import casa.URLDescriptor;
import casa.abcl.ParamsMap;
import casa.exceptions.URLDescriptorException;
import casa.ui.AgentUI;

import jade.semantics.lang.sl.grammar.Term;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class Controller extends Agent {
  
  /**
   * blue holds the target's x and y and green the robot's x, y and heading, in answer order; each
   * round clears both before refilling.
   */
  Vector<Integer> blue = new Vector<Integer>();
  Vector<Integer> green = new Vector<Integer>();
  Vector<Integer> red = new Vector<Integer>();
  Vector<Integer> orange = new Vector<Integer>();
  Vector<Integer> pink = new Vector<Integer>();
  Vector<Integer> purple = new Vector<Integer>();
	
  public Controller(ParamsMap params, AgentUI ui) throws Exception {
	super(params,ui);
  }
  
  public void initializeAfterRegistered(boolean isRegistered) {
    super.initializeAfterRegistered(isRegistered);

    runtimeLoop();
  }
  
  /**
   * Same bearing computation as CameraClientAgent.getAngle, giving 0..359 degrees; offset
   * (-10,-10) gives 180+45 = 225.
   */
  public int getAngle(int xGoal,int yGoal, int xRobot, int yRobot){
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
  public void runtimeLoop(){
	  new Thread(new Runnable(){
		  public void run(){
			  try{
				  String blueQues = "(camera-agent.get-color-data \"circle\" \"blue\")";
				  String greenQues = "(camera-agent.get-color-data \"triangle\" \"green\")";
				  // Queries the camera agent at ":6904" with a 200 timeout; this round steers on
				  // these answers alone.
				  Vector<Collection<Term>> info = new Vector<Collection<Term>>();
				  info.add(queryRef(new URLDescriptor(":6904"),blueQues, 200));
				  info.add(queryRef(new URLDescriptor(":6904"),greenQues, 200));
				  System.out.println("Query = " + info);
				  blue.clear();
				  green.clear();
				  
				  Collection<Term> answer;

				  // Answer 0 belongs to the blue query and answer 1 to the green one; a term that
				  // does not parse as an integer abandons the round in the catch.
				  for (int i=0;i<info.size();i++){
					  answer = info.get(i);

					  if (answer != null){
						  for(Iterator<Term> it=answer.iterator(); it.hasNext();){
							  Term t=it.next();
							  if (i == 0){
								  blue.add(Integer.parseInt(t.toString()));
							  }
							  else if (i == 1){
								  green.add(Integer.parseInt(t.toString()));
							  }

						  }
					  }

					  else {
						  System.out.println("Empty collection returned for question " + i);
					  }
				  }
				  int degrees = -1;
					// If a query returned fewer terms than indexed here, get throws and the catch
					// skips steering for this round.
					if (green.get(0) != -1 && green.get(1) != -1 && green.get(2) != -1 && blue.get(0) != -1 && blue.get(1) != -1){
						int currentDegrees = green.get(2);
						degrees = getAngle(blue.get(0), blue.get(1), green.get(0),green.get(1));
						int turn = CameraClientAgent.getTurn(currentDegrees, degrees);
						// Within 30 degrees of the current heading either way, the robot drives
						// forward; otherwise it rotates by the difference.
						if (Math.abs(turn) <= 30){
							abclEval("(agent.tell \":6903\" \"(iRobot.drive 100 32768)\")",null);
						}
						else{
							abclEval("(agent.tell \":6903\"  \"(iRobot.rotate-deg " + turn +
							")\")",null);
						}
					}
					else{
						  System.out.println(blue.get(0) + " " + blue.get(1) + " " + green.get(0) + " " + green.get(1) + " " + green.get(2));

					}
			  }
			  catch(URLDescriptorException e){
				  System.out.println("bad URL in new thread");
				  e.printStackTrace();
			  }
			  catch(Throwable e){
				  System.out.println("message query failed");
				  e.printStackTrace();
			  }
		  }
	  }).start();
	  defer (new Runnable() {

	    public void run() {
	    	runtimeLoop();
	    }
	  }, 3000);
  }
}
