/*
 * Models one breeding pair's nest as an agent that moves from an Eggs state to a Nestlings state
 * and dies when its offspring are gone, predated or destroyed. The constructor creates one
 * offspring animal per egg weight through the species factory. On each step the active state
 * checks deaths, sends incubation or feeding requests to the owners, and shares the resources sent
 * back among the nestlings in proportion to their energy needs. conductSeasonalActivity marks
 * nestlings as fledged, and the next feeding round launches them as independent agents. Both
 * states share the offspring set, the owner ids (nulled when an owner dies) and
 * nestFoodRequirements.
 */
package model.core;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/*
 * This class represents a nest. A nest collects the eggs and nestlings of a breeding couple and it also tries to get food
 * for the nestlings, distributing it among them according to their energy requirements
 * */
public abstract class Nest extends Agent {
	
	// eggs or nestlings
	private HashSet<Animal> offspring;

	/**
	 * Cleared at the start of each routine death check, so it holds only the offspring lost in the
	 * most recent check.
	 */
	private HashSet<Animal> deadOffspring;
	
	/**
	 * Fixed at construction as the length of eggsWeights.
	 */
	private int eggsLaid;
	
	/**
	 * An owner id becomes null once that parent is reported dead or removed; requests are sent
	 * only to owners that are not null.
	 */
	private Long maleOwnerId;
	private Long femaleOwnerId;
	private Calendar dateOfLaying;
	private Calendar dateOfHatching;
	
	/**
	 * Sum of the energy requirements of living nestlings for the current step; zero means not yet
	 * computed, and Nestlings.reset sets it back to zero.
	 */
	private double nestFoodRequirements;
	/**
	 * Becomes true as soon as one nestling fledges and never goes back to false.
	 */
	private boolean success;
	private int numberFledged;
	/**
	 * Stays 0.0 when tempData has no eggsHatchingEffect entry; the same holds for
	 * nestlingsSurvivalEffect.
	 */
	private double eggsHatchingEffect;
	private double nestlingsSurvivalEffect;
		
	
	public Nest(HashMap<String,Object> tempData){
		super();
		offspring = new HashSet<Animal>();
		deadOffspring = new HashSet<Animal>();
		Animal a;
		femaleOwnerId = (Long)tempData.get("femaleOwnerId");
		if (tempData.containsKey("maleOwnerId")){
			maleOwnerId = (Long)tempData.get("maleOwnerId");
		}else{
			maleOwnerId = null;
		}
		
		// eggsWeights must be present; its size gives the number of eggs.
		eggsLaid = ((LinkedList<Double>)tempData.get("eggsWeights")).size();

		// get date
		dateOfLaying = World.getDate();
		dateOfHatching = null;
		nestFoodRequirements = 0;
		// create nest state
		initialiseState(createAgentState(tempData));
		// The loop writes into the caller's tempData map, so afterwards basalEnergy holds the last
		// egg's weight.
		Iterator<Double> weightsIterator = ((LinkedList<Double>)tempData.get("eggsWeights")).iterator();
		
		// Each weight becomes one animal's basalEnergy; for example, weights [2.1, 2.3] create two
		// animals with those basal energies.
		for (int i = 0; i < eggsLaid; i++){
			tempData.put("at_initialization", false);
			tempData.put("basalEnergy", weightsIterator.next());
			a = World.Instance().speciesFactory.createAnimal(tempData);
			offspring.add(a);
		}
		success = false;
		numberFledged = 0;
		
		if (tempData.containsKey("eggsHatchingEffect")){
			eggsHatchingEffect = (Double)tempData.get("eggsHatchingEffect");
		}else{
			eggsHatchingEffect = 0.0;
		}
		
		if (tempData.containsKey("nestlingsSurvivalEffect")){
			nestlingsSurvivalEffect = (Double)tempData.get("nestlingsSurvivalEffect");
		}else{
			nestlingsSurvivalEffect = 0.0;
		}
	}
	
	/**
	 * Both owners go on the contact list; the male only if one was given.
	 */
	public abstract class Eggs extends AgentState{
		public Eggs(HashMap<String,Object> tempData){
			if (tempData.containsKey("maleOwnerId")){
				addToContactList((Long)tempData.get("maleOwnerId"));
			}
			addToContactList((Long)tempData.get("femaleOwnerId"));
		}
		
		public abstract boolean checkIfPredated();
		
		/**
		 * A null cause means the routine daily check: predation first, then destruction, then each
		 * egg in turn.
		 */
		public boolean checkDeath(String causeOfDeath){
			if(causeOfDeath == null){
				// check if nest predated
				deadOffspring.clear();
				if (checkIfPredated()){
					return super.checkDeath("predated");
				}else if (checkIfDestroyed()){
					return super.checkDeath("destroyed");
				}
				// check if offspring dead
				Iterator<Animal> it = offspring.iterator();
				Animal a;
				while (it.hasNext()){
					a = it.next();
					// An egg is removed if its own state reports death, or if on a hatching day
					// checkHatchingEffect fails it for eggsHatchingEffect.
					if (a.getState(getId()).checkDeath(null)||(this.checkIfEggsHatch()&&((Animal.Egg)a.getState(getId())).checkHatchingEffect(eggsHatchingEffect))){
						// if dead for this parents' couple, remove it and put it in deadOffsrping;
						it.remove();
						deadOffspring.add(a);					
					}
				}
				
				// Once every egg is gone the nest dies with cause "noOffspring".
				if (offspring.isEmpty()){
					return super.checkDeath("noOffspring");
				}
				return false;
				
			}else{
				return super.checkDeath(causeOfDeath);
			}
		}
		
		public abstract boolean checkIfEggsHatch();

		public void manageEnergy(){}

		/**
		 * Incubation requests go only to owners that are still known.
		 */
		public void findFood(){
			// send message to organize incubation
			if (maleOwnerId != null){
				sendMessage(new Message(getId(), maleOwnerId, "incubation"));
			}
			if (femaleOwnerId != null){
				sendMessage(new Message(getId(), femaleOwnerId, "incubation"));
			}
		}

		/**
		 * An incubation reply is consumed here and not passed on; removal topics clear the owner
		 * and are still handed to the parent class.
		 */
		public Message readMessage(Message m){
			if (m.topic.equalsIgnoreCase("re:incubation")){
				receiveIncubation((Double)m.attachment);
				return null;
			}else if(m.topic.equalsIgnoreCase("dead_agent")||m.topic.equalsIgnoreCase("remove_agent") || 
					m.topic.equalsIgnoreCase("re:remove_agent") || m.topic.equalsIgnoreCase("re:not_existing")){
				removeFromContacts(m.senderId);
			}
			return super.readMessage(m);
		}
		
		public abstract void receiveIncubation(double resource);
		
		/**
		 * Clears whichever owner id equals the sender, so later requests skip that parent.
		 */
		private void removeFromContacts(long senderId){
			if (maleOwnerId == null ? maleOwnerId == null : 
				senderId == maleOwnerId) {
				maleOwnerId = null;
			}
			if (femaleOwnerId == null ? femaleOwnerId == null : 
				senderId == femaleOwnerId) {
				femaleOwnerId = null;
			}
		}

		/**
		 * All remaining eggs switch to nestlings together, and the hatching date is set so that
		 * getDaysSinceHatching counts from this day.
		 */
		public AgentState changeState(){
			// if there are eggs left and they hatch, switch to nestlings, otherwise stay eggs
			if (!offspring.isEmpty() && checkIfEggsHatch()){
				// transform all offspring in nestlings
				for (Animal a : offspring){
					a.exchangeState();
				}
				
				dateOfHatching = World.getDate();
				HashMap <String, Object> para = new HashMap<String, Object>();
				para.put("stateName","Nestlings");
				return createAgentState(para);
			}else{
				return this;
			}
			
		}
		
		// set date of hatching for nestlings
		public void setDateOfHatching(Calendar date){
			dateOfHatching = date;
		}

	}
		
	/**
	 * Returns false by default; it is checked in both states, so a taxon can override it.
	 */
	public boolean checkIfDestroyed(){
		return false;
	}
	
	
	
	public class Nestlings extends AgentState{
		
		/**
		 * Resources sent back by parents during the current step; cleared in reset.
		 */
		private HashSet<Resource> todaysResources;
		
		public Nestlings(HashMap<String,Object> tempData){
			todaysResources = new HashSet<Resource>();
		}
		
		/**
		 * An empty offspring set here means every young has left, so the nest ends as "fledged";
		 * otherwise predation is checked before destruction and individual deaths.
		 */
		public boolean checkDeath(String causeOfDeath){
			if (causeOfDeath == null){
				deadOffspring.clear();
				if (offspring.isEmpty()){
					causeOfDeath = "fledged";
				}else if (!checkIfPredated()){
					if(checkIfDestroyed()){
						return super.checkDeath("destroyed");
					}
					// check if offspring dead
					Iterator<Animal> it = offspring.iterator();
					Animal a;
					while (it.hasNext()){
						a = it.next();
						// A nestling is removed if it is dead or if it fails checkSurvivalEffect
						// for nestlingsSurvivalEffect.
						if (a.getState(getId()).checkDeath(null)||((Animal.Nestling)a.getState(getId())).checkSurvivalEffect(nestlingsSurvivalEffect)){
							// if dead for this parents' couple, remove it and put it in deadOffsrping;
							it.remove();
							deadOffspring.add(a);							
						}
					}
					if (offspring.isEmpty()){
						causeOfDeath = "deadOffspring";
					}
				}else{
					causeOfDeath = "predated";
				}
			}
			// inform about successful nest
			if (offspring.isEmpty() && success && (femaleOwnerId != null)){
				sendMessage(new Message(getId(), femaleOwnerId, "breeding_success"));
			}
			
			if(causeOfDeath != null){
				return super.checkDeath(causeOfDeath);
			}else{
				return false;
			}
		}
		
		public boolean checkIfPredated(){
			// Each call draws one random number; with Nestlings_predationRate 0.02 the nest is
			// predated in about 2% of checks.
			if (Config.getGenerator().nextDouble() < (Double)Config.getParameter("Nestlings_predationRate")){
				return true;
			}else{
				return false;
			}
		}
		
		/**
		 * Zeroing the requirement lets manageEnergy recompute it on the next step.
		 */
		public void reset(){
			nestFoodRequirements = 0;
			todaysResources.clear();
			for (Animal a : offspring){
				a.resetState();
			}
			super.reset();
		}
		
		
		/**
		 * Requests split the day's requirement; with a requirement of 10, two known parents are
		 * each asked for 5, and a single parent is asked for 10.
		 */
		public void findFood(){
			// send message to organize feeding
			// if both parents are alive, each of them provide half the amount
			if (maleOwnerId != null && femaleOwnerId != null){
				sendMessage(new Message(getId(), maleOwnerId, "feeding", new Double(0.5 * nestFoodRequirements)));
				sendMessage(new Message(getId(), femaleOwnerId, "feeding", new Double(0.5 * nestFoodRequirements)));
			}else if (maleOwnerId != null && femaleOwnerId == null){
				sendMessage(new Message(getId(), maleOwnerId, "feeding", new Double(1 * nestFoodRequirements)));
			}else if (maleOwnerId == null && femaleOwnerId != null){
				sendMessage(new Message(getId(), femaleOwnerId, "feeding", new Double(1 * nestFoodRequirements)));
			}else{
				// both parents are dead, get resources from habitat; a fledged young leaves the
				// nest here, as it does when the parents' food comes in
				Iterator<Animal> it = offspring.iterator();
				while (it.hasNext()){
					Animal a = it.next();
					((Animal.Nestling)a.getState(getId())).eat();
					// A non-negative value means conductSeasonalActivity already set a leaving
					// date, so the young is launched and leaves the set.
					if (a.getDaysSinceLeavingNest() >= 0){
						a.exchangeState();
						it.remove();
						a.launchMe();
					}
				}
			}			
		}

		
		
		/**
		 * The requirement is summed only while it is still zero, so repeated calls in one step do
		 * not double it; dead nestlings are skipped.
		 */
		public void manageEnergy(){
			if (nestFoodRequirements == 0){
				
				for (Animal a : offspring){
					if (a.getAlive()){
						((Animal.AnimalState)a.getState(getId())).manageEnergy();
						nestFoodRequirements += (a.getAnimalEnergyRequirements());
					}
				}
			}
				
		}

		
		/**
		 * Resources pile up until no feeding request is still pending, and then each is split by
		 * share. For example, requirements 3 and 1 (total 4) with a resource of amount 8 give 6
		 * and 2. The amount is read before any split, so every share comes from the original
		 * amount.
		 */
		public Message readMessage(Message m){
			if (m.topic.equalsIgnoreCase("re:feeding")||m.topic.equalsIgnoreCase("re:dead")){
				// message with an amount of resource: split resources and feed the nestlings
				if (m.attachment != null){
					todaysResources.addAll((HashSet<Resource>)m.attachment);
				}
				if (!checkIfMessagePending("feeding")){
					double amount;
					double possibleAmount;
					for (Resource r : todaysResources){
						amount = r.amount;
						for (Animal a : offspring){
							possibleAmount = (a.getAnimalEnergyRequirements()/nestFoodRequirements)*amount;
							((Animal.AnimalState)a.getState(getId())).addTodaysResource(r.splitResource(possibleAmount));
						}
					}
					Iterator<Animal> it = offspring.iterator();
					Animal a;
					while (it.hasNext()){
						a = it.next();
						((Animal.Nestling)a.getState(getId())).eat();
						// A young with a leaving date is switched to its next state, removed from
						// the nest and launched as its own agent.
						if (a.getDaysSinceLeavingNest() >= 0){
							//  a breaking point: a nestlings becomes a flying young
							a.exchangeState();
							it.remove();
							// add to simulation
							a.launchMe();
						}
					}
				}
			}else if(m.topic.equalsIgnoreCase("dead_agent")|m.topic.equalsIgnoreCase("remove_agent")){
				removeFromContacts(m.senderId);
				return super.readMessage(m);
			}else if(m.topic.equalsIgnoreCase("re:breeding_success")){
				//nothing to do
			}else{
				return super.readMessage(m);
			}
			return null;
		}
			
		private void removeFromContacts(long senderId){
			if (maleOwnerId== null ? maleOwnerId == null : 
				senderId == maleOwnerId) {
				maleOwnerId = null;
			}
			if (femaleOwnerId == null ? femaleOwnerId == null : 
				senderId == femaleOwnerId) {
				femaleOwnerId = null;
			}
		}
		
		/**
		 * Nestlings is the last state; the nest ends only through checkDeath.
		 */
		public AgentState changeState(){
			// do nothing
			return this;
		}
		
		/**
		 * A nestling is a candidate when it is alive, not yet fledged, older than
		 * Nestlings_fledgingAge and heavier than Nestlings_fledgingBodyweight. It then fledges at
		 * once if it exceeds the maximum weight or the maximum age, and otherwise with probability
		 * Nestlings_fledgingProbability.
		 */
		public void conductSeasonalActivity(){
			Iterator<Animal> ite =  offspring.iterator();
			Animal a;
			while (ite.hasNext()){
				a = ite.next();
				// A young that has already fledged is not fledged again.
				if (a.getAlive() && a.getDaysSinceLeavingNest() < 0){
					if (getDaysSinceHatching() > (Integer)Config.getParameter("Nestlings_fledgingAge")){
						if (a.getBodyweight() > (Double)Config.getParameter("Nestlings_fledgingBodyweight")){
							if ((a.getBodyweight() > (Double)Config.getParameter("Nestlings_maxFledgingBodyweight")) || 
									(getDaysSinceHatching() > (Integer)Config.getParameter("Nestlings_maxFledgingAge")) || 
									Config.getGenerator().nextDouble() < (Double)Config.getParameter("Nestlings_fledgingProbability")){
								// fledging; taxa may override prepareNestling
								prepareNestling(a);
								a.setNestLeavingDate();
								// The leaving date set just above prevents a second count for the
								// same young.
								numberFledged += 1;
								success = true;
							}
						}
					}
				}
			}
		}
		
		/**
		 * Does nothing by default.
		 */
		public void prepareNestling(Animal a){}
		
		
		/**
		 * Returns the live set, so changes made by the caller affect the nest.
		 */
		public HashSet<Animal> getOffspring(){
			return offspring;
		}
	}
	
	
	
	public Long getMaleOwnerId(){
		return this.maleOwnerId;
	}
	
	public Long getFemaleOwnerId(){
		return this.femaleOwnerId;
	}
	
	public int getDaysSinceLaying(){
		return World.calculateDateDifference(dateOfLaying);
	}
	
	/**
	 * -1 means the eggs have not hatched.
	 */
	public int getDaysSinceHatching(){
		if (dateOfHatching != null){
			return World.calculateDateDifference(dateOfHatching);
		}else{
			// not hatched yet
			return -1;
		}
	}
	
	public Calendar getDateOfLaying(){
		// A clone is returned so callers cannot change the stored laying date.
		return (Calendar)dateOfLaying.clone();
	}
	
	public int getOffspringSize(){
		return offspring.size();
	}
	
	public HashMap<Long, HashMap<String, Double>> getOffspringMaxPesticides(){
		// Keyed by animal id and built only from offspring still in the set; dead ones are not
		// included.
		HashMap<Long, HashMap<String, Double>> result = new HashMap<Long, HashMap<String, Double>>();
		for (Animal a : offspring){
			result.put(a.getId(), a.getMaxPesticides());
		}
		return result;
	}
	
	public HashMap<Long, HashMap<String, Double>> getOffspringCumulativePesticides(){
		HashMap<Long, HashMap<String, Double>> result = new HashMap<Long, HashMap<String, Double>>();
		for (Animal a : offspring){
			result.put(a.getId(), a.getCumulativePesticides());
		}
		return result;
	}
	
	public HashMap<Long, HashMap<String, Integer>> getOffspringExposureTime(){
		HashMap<Long, HashMap<String, Integer>> result = new HashMap<Long, HashMap<String, Integer>>();
		for (Animal a : offspring){
			result.put(a.getId(), a.getExposureTime());
		}
		return result;
	}
	
	/**
	 * A missing owner is written as the literal "null".
	 */
	public Signature getSignature(){
		Signature mySignature = super.getSignature();
		if (femaleOwnerId != null){
			mySignature.addPrimitiveField("femaleOwnerId", "bigint", Long.toString(femaleOwnerId));
		}else{
			mySignature.addPrimitiveField("femaleOwnerId", "bigint", "null");
		}
		
		if (maleOwnerId != null){
			mySignature.addPrimitiveField("maleOwnerId", "bigint", Long.toString(maleOwnerId));
		}else{
			mySignature.addPrimitiveField("maleOwnerId", "bigint", "null");
		}
		
		// Builds an array literal of the ids still in the nest; ids 5 and 7 give '{5,7}', and no
		// ids give '{}'.
		String offspringIds = "'{";
		for (Animal a : offspring){
			if (a.getDaysSinceLeavingNest() < 0){
				offspringIds += a.getId() + ",";
			}
		}
		
		if (offspringIds.equalsIgnoreCase("'{")){
			offspringIds += "}'";
		}else{
			offspringIds = offspringIds.substring(0, offspringIds.length() - 1);
			offspringIds +=  "}'";
		}
		mySignature.addPrimitiveField("offspringIds", "bigint[]", offspringIds);
		
		for (Animal a : offspring){
			if (a.getDaysSinceLeavingNest() < 0){
				mySignature.addInternalObject(a.getSignature());
			}
		}
		mySignature.addPrimitiveField("agesincelaying", "int", Integer.toString(getDaysSinceLaying()));
		mySignature.addPrimitiveField("agesincehatching", "int", Integer.toString(getDaysSinceHatching()));
		
		// Walks up the state class hierarchy by simple name, so subclasses of Eggs or Nestlings
		// are counted too; the other count stays 0.
		Class currentClass = this.getStateClass();
		int numberOfNestlings = 0, numberOfEggs = 0;
		while (currentClass != null){
			if (currentClass.getSimpleName().equalsIgnoreCase("Eggs")){
				numberOfEggs = offspring.size();
				break;
			}else if(currentClass.getSimpleName().equalsIgnoreCase("Nestlings")){
				numberOfNestlings = offspring.size();
				break;
			}
			currentClass = currentClass.getSuperclass();
		}
		
		mySignature.addPrimitiveField("numberOfNestlings", "integer", Integer.toString(numberOfNestlings));
		mySignature.addPrimitiveField("numberOfEggs", "integer", Integer.toString(numberOfEggs));

		
		return mySignature;
	}
	
	public int getNumberFledged(){
		return numberFledged;
	}

}
