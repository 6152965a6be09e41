/*
 * Models a landscape unit whose vegetation decides where skylarks can nest and forage. The unit
 * holds two disjoint sets of territories, free and occupied. provideNestingTerritory moves a
 * territory from free to occupied. releaseTerritory moves it back once its last owner is gone,
 * including when a dead_agent message arrives. The inner vegetation states write the unit's shared
 * fields: the nesting-window days, and the accessibility that giveResources uses to scale the food
 * handed to territories.
 */
package model.skylark;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import model.core.Agent;
import model.core.Config;
import model.core.LandscapeUnit;
import model.core.Message;
import model.core.Resource;
import model.core.Signature;
import model.core.World;

public class SkylarkLandscapeUnit extends LandscapeUnit{	

	public class SkylarkVegetation extends LandscapeUnit.Vegetation{

		public SkylarkVegetation(HashMap<String, Object> parameters) {
			super(parameters);
			// Keys use the runtime class name, so a wheat state reads
			// SkylarkWinterWheat_nestingWindowOpeningDay; the values go into the enclosing unit's
			// fields each time a new state is built.
			nestingWindowOpeningDay = (Integer) Config.getParameter(this.getClass().getSimpleName()+"_nestingWindowOpeningDay");
			nestingWindowClosingDay = (Integer) Config.getParameter(this.getClass().getSimpleName()+"_nestingWindowClosingDay");						
		}
		
		@Override
		public void manageEnergy(){
			super.manageEnergy();
			
			// Read once into a static field, so every unit uses the first value loaded.
			if (accessibilityModifier == null){
				accessibilityModifier = (Double) Config.getParameter("SkylarkVegetation_accessibilityModifier");
			}			
			
			// Rain removes a fraction of accessibility and a dry day restores the same fraction of
			// what is missing: with accessibility 0.5 and modifier 0.2, rain gives 0.4 and a dry
			// day gives 0.6. A value between 0 and 1 stays there while the modifier is between 0
			// and 1.
			if (World.Instance().getRain()){
				accessibility = accessibility - accessibility * accessibilityModifier;
			}
			else {
				accessibility = accessibility + (1 - accessibility) * accessibilityModifier;
			}			
		}

		@Override
		public Message readMessage(Message m) {
			// Nests' replies to the ploughing notice end here and never reach the base handler.
			if (m.topic.equalsIgnoreCase("re:ploughing")){
				return null;
			}
			else if (m.topic.equalsIgnoreCase("dead_agent")){
				// Releases the dead agent from territories until one becomes empty. The loop must
				// stop right then, because releaseTerritory has just changed occupiedTerritories,
				// and iterating further would throw a ConcurrentModificationException.
				for (SkylarkTerritory t : occupiedTerritories){
					if (releaseTerritory(m.senderId, t)){
						break;
					};
				}
			}
			return super.readMessage(m);
		}

		@Override
		public Signature getSignature() {
			return super.getSignature();
		}

		@Override
		public HashMap<String, Double> getListOfResources() {
			HashMap<String, Double> listOfResources = new HashMap<>();
			
			listOfResources.put("Insects", (Double) Config.getParameter("SkylarkVegetation_initialInsects") * (Double) Config.getParameter(this.getClass().getSimpleName()+"_vegetationQuality"));
			
			return listOfResources;
		}
	}
	
	public class SkylarkWinterWheat extends SkylarkVegetation{

		public SkylarkWinterWheat(HashMap<String, Object> parameters) {
			super(parameters);
		}		
	}
	
	public class SkylarkOilseedRape extends SkylarkVegetation{

		public SkylarkOilseedRape(HashMap<String, Object> parameters) {
			super(parameters);
		}		
	}
	
	public class SkylarkSetAside extends SkylarkVegetation{

		public SkylarkSetAside(HashMap<String, Object> parameters) {
			super(parameters);
		}		
	}
	
	public class SkylarkWinterBeans extends SkylarkVegetation{

		public SkylarkWinterBeans(HashMap<String, Object> parameters) {
			super(parameters);
		}		
	}
	
	public class SkylarkFallow extends SkylarkVegetation{

		public SkylarkFallow(HashMap<String, Object> parameters) {
			super(parameters);
									
			setIntermediateFallowPloughingDay();
			
			// Owners of occupied territories are told about ploughing so the nests on this unit
			// can react. A unit's first state is made before its territory sets exist.
			if (occupiedTerritories != null) for (SkylarkTerritory t : occupiedTerritories){
				if (t.getMaleOwnerId() != null){
					sendMessage(new Message(getId(), t.getMaleOwnerId(), "ploughing"));
				}
				if (t.getFemaleOwnerId() != null){
					sendMessage(new Message(getId(), t.getFemaleOwnerId(), "ploughing"));
				}
			}			
		}		
		
		@Override
		public Agent.AgentState changeState(){
			/*
			 * check if fallow is suddenly discontinued
			 */
			Agent.AgentState next;
			next = getNextStateForFallow();
			
			if (next == null){
				return super.changeState();
			}
			else {
				return next;
			}
		}
	}
	
	private HashSet<SkylarkTerritory> freeTerritories = new HashSet<>();
	private HashSet<SkylarkTerritory> occupiedTerritories = new HashSet<>(); 
	private double accessibility;
	private int nestingWindowOpeningDay, nestingWindowClosingDay;	
	private static Double accessibilityModifier = null;
	
	public SkylarkLandscapeUnit(HashMap<String, Object> parameters) {
		super(parameters);
	}	
	
	public void addTerritory(HashMap<String, Object> parameters){
		// Expects id as an Integer, x and y as Doubles, and radiusesAndAreas mapping each radius
		// to the area each unit covers within it; the new territory starts free.
		int id = (int) parameters.get("id");
		double[] centroid = new double[2];
		centroid[0] = (double) parameters.get("x");
		centroid[1] = (double) parameters.get("y");
		HashMap<Double, HashMap<SkylarkLandscapeUnit, Double>> radiuses = (HashMap<Double, HashMap<SkylarkLandscapeUnit, Double>>) parameters.get("radiusesAndAreas");
		freeTerritories.add(new SkylarkTerritory(id, centroid, this, radiuses));
	}
	
	public int checkNestingWindow(){
		// Returns -1 before the window, 1 after it and 0 inside it, with both end days included;
		// for days 100 to 200, day 100 gives 0 and day 201 gives 1.
		int today = World.getDate().get(Calendar.DAY_OF_YEAR);
		if (today < nestingWindowOpeningDay){
			return -1;
		}
		else if (today > nestingWindowClosingDay){
			return 1;			
		}
		else {
			return 0;
		}
	}
	
	@Override
	public HashSet<Resource> giveResources(HashMap<String, Object> parameters) {
		
		HashSet<Resource> selectedResources = new HashSet<>();
		// Each base resource is cut to amount times accessibility times the territory's share of
		// the unit area. For 50 insects, accessibility 0.6, territorySize 2 and unit size 10, this
		// gives 6. parameters must hold territorySize.
		for (Resource r : super.giveResources(null)){
			selectedResources.add(r.shareResource(r.amount * accessibility * (Double) parameters.get("territorySize") / this.getSize()));			
		}
		
		return selectedResources;		
	}
	
	public SkylarkTerritory provideNestingTerritory(){		

		// The ratio is occupied territories over the unit's capacity, which is quality times
		// optimal density times size: 3 occupied, with quality 0.5, density 0.4 and size 30, gives
		// 3 / 6 = 0.5. The random draw comes before the empty check, so the generator is used even
		// when no territory is free.
		if (Config.getGenerator().nextDouble() < calculateTerritoryGettingProbability((double)occupiedTerritories.size() 
				/ 
				((Double) Config.getParameter(this.getStateClass().getSimpleName() + "_vegetationQuality") *
						(Double) Config.getParameter("SkylarkVegetation_optimalTerritoryDensity") *
						this.getSize()))
				&& !freeTerritories.isEmpty()
		){
			// A full unit has no nesting territory to give.
			int n = Config.getGenerator().nextInt(freeTerritories.size());
			SkylarkTerritory territory = freeTerritories.toArray(new SkylarkTerritory[0])[n];
			occupyTerritory(territory);					
			return territory;
		}
		else{
			return null;
		}
	}	
	
	public SkylarkTerritory provideForagingTerritory(){
		// Foraging occupies nothing: a random free territory is preferred, otherwise a random
		// occupied one. The unit must hold at least one territory, since nextInt rejects a zero
		// bound.
		if (freeTerritories.size() > 0){
			int n = Config.getGenerator().nextInt(freeTerritories.size());
			return freeTerritories.toArray(new SkylarkTerritory[0])[n];
		}
		else {
			int n = Config.getGenerator().nextInt(occupiedTerritories.size());
			return occupiedTerritories.toArray(new SkylarkTerritory[0])[n];			
		}
	}
	
	@Override
	public Long providePartnerId() {		
		// Draws from a copy so removals leave the occupied set alone; the first drawn territory
		// with a male and no female gives the answer, and null means none qualifies.
		ArrayList<SkylarkTerritory> ters = new ArrayList<>();
		ters.addAll(occupiedTerritories);
		while (!ters.isEmpty()){
			SkylarkTerritory t = ters.get(Config.getGenerator().nextInt(ters.size()));
			ters.remove(t);
			if (t.getFemaleOwnerId() == null && t.getMaleOwnerId() != null){
				return t.getMaleOwnerId();
			}
		}
		return null;
	}

	private void occupyTerritory(SkylarkTerritory territory){
		if (territory != null){
			freeTerritories.remove(territory);
			occupiedTerritories.add(territory);
		}
	}
	
	public boolean releaseTerritory(Long ownerId, SkylarkTerritory ter){		
		// A territory is freed only when neither owner remains; true tells the caller that the
		// occupied set changed.
		ter.removeOwner(ownerId);
		if (ter.getMaleOwnerId() == null && ter.getFemaleOwnerId() == null){
			occupiedTerritories.remove(ter);
			freeTerritories.add(ter);
			return true;
		}
		return false;
	}

	@Override
	public Agent.AgentState createAgentState(HashMap<String, Object> parameters) {
		
		if (((String) parameters.get("stateName")).equalsIgnoreCase("WinterWheat")){
			return new SkylarkWinterWheat(parameters);
		}
		else if (((String) parameters.get("stateName")).equalsIgnoreCase("OilseedRape")){
			return new SkylarkOilseedRape(parameters);
		}
		else if (((String) parameters.get("stateName")).equalsIgnoreCase("SetAside")){
			return new SkylarkSetAside(parameters);
		}
		else if (((String) parameters.get("stateName")).equalsIgnoreCase("WinterBeans")){
			return new SkylarkWinterBeans(parameters);
		}
		else if (((String) parameters.get("stateName")).equalsIgnoreCase("Fallow")){
			return new SkylarkFallow(parameters);
		}
		
		return null;
	}	

	@Override
	public Signature getSignature(){
		
		Signature mySignature = super.getSignature();
		
		mySignature.addPrimitiveField("occupiedTerritories", "integer", Integer.toString(occupiedTerritories.size()));		
		
		return mySignature;
		
	}

	public int getOccupiedTerritoriesNumber() {
		return occupiedTerritories.size();
	}
}
