/*
 * Models a skylark nest as two states, eggs then nestlings, that share the outer nest's ploughing
 * flag. A ploughing message sets the flag and is answered with re:ploughing to its sender. Because
 * the flag belongs to the nest, it stays set after eggs turn into nestlings. Each state's
 * checkDeath ignores the cause passed in and chooses one in order: ploughing, the emigration day,
 * then, for eggs only, an over-long incubation.
 */
package model.skylark;

import java.util.Calendar;
import java.util.HashMap;

import model.core.Agent;
import model.core.Config;
import model.core.Message;
import model.core.Nest;
import model.core.Signature;
import model.core.World;

public class SkylarkNest extends Nest{
	
	public class SkylarkEggs extends Nest.Eggs{
		
		/**
		 * Total incubation received by this eggs state; the eggs hatch once it reaches
		 * SkylarkEggs_requiredIncubationTime. A new state starts again from 0.
		 */
		private double incubationTime = 0;		

		public SkylarkEggs(HashMap<String, Object> parameters) {
			super(parameters);
		}
		
		@Override
		public boolean checkDeath(String cause){
			if (ploughing){
				return super.checkDeath("ploughing");
			}
			else if (World.getDate().get(Calendar.DAY_OF_YEAR) == (Integer) Config.getParameter("SkylarkAnimal_emigrationTime")){
				return super.checkDeath("migration");
			}
			else if (getDaysSinceLaying() > (int) Config.getParameter("SkylarkEggs_maximumIncubationTime")){
				return super.checkDeath("prolongedIncubation");
			}
			else {
				return super.checkDeath(null);
			}
			
		}
		
		@Override
		public void receiveIncubation(double incubationTime){
			this.incubationTime += incubationTime;
		}
		
		@Override
		public boolean checkIfPredated(){			
			// One uniform draw per call; with a rate of 0.1, about one call in ten reports
			// predation.
			double p = Config.getGenerator().nextDouble();						
			if (p < (Double) Config.getParameter("Eggs_predationRate")){
				return true;
			}
			else{
				return false;
			}
		}

		@Override
		public boolean checkIfEggsHatch() {
			if (incubationTime >= (Double) Config.getParameter("SkylarkEggs_requiredIncubationTime")){
				return true;
			}
			else{
				return false;
			}
		}

		@Override
		public Message readMessage(Message m) {
			if (m.topic.equalsIgnoreCase("ploughing")){
				ploughing = true;
				return new Message(getId(), m.senderId, "re:ploughing", m);
			}
			else {
				return super.readMessage(m);
			}
		}

		@Override
		public Signature getSignature() {
			// Returns null, so the states record nothing of their own.
			return null;
		}
	}
	
	public class SkylarkNestlings extends Nest.Nestlings{

		public SkylarkNestlings(HashMap<String, Object> parameters) {
			super(parameters);
		}
		
		@Override
		public boolean checkDeath(String cause){
			if (ploughing){
				return super.checkDeath("ploughing");
			}
			else if (World.getDate().get(Calendar.DAY_OF_YEAR) ==
					(Integer) Config.getParameter("SkylarkAnimal_emigrationTime")
			){
				return super.checkDeath("migration");
			}
			else {
				return super.checkDeath(null);
			}
		}
		
		@Override
		public Message readMessage(Message m) {
			if (m.topic.equalsIgnoreCase("ploughing")){
				ploughing = true;
				return new Message(getId(), m.senderId, "re:ploughing", m);
			}
			else {
				return super.readMessage(m);
			}
		}

		@Override
		public Signature getSignature() {
			return null;
		}
	}	
	
	private boolean ploughing = false; // the nest's field has been ploughed, its contents die		
	
	public SkylarkNest(HashMap<String, Object> parameters) {
		super(parameters);
	}

	@Override
	public Signature getSignature(){
		return super.getSignature();
	}

	@Override
	public Agent.AgentState createAgentState(HashMap<String, Object> parameters) {
		
		if (((String) parameters.get("stateName")).equalsIgnoreCase("Eggs")){
			return new SkylarkEggs(parameters);
		}
		else if (((String) parameters.get("stateName")).equalsIgnoreCase("Nestlings")){
			return new SkylarkNestlings(parameters);
		}
		return null;
	}

}
