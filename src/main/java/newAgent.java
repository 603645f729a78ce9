/*
 * An agent with no behaviour beyond the Agent superclass.
 */
import casa.Agent;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;

  public class newAgent extends Agent { 
    public newAgent(ParamsMap params, AgentUI ui)
	throws Exception {
      super(params, ui);
    }
  }
