package model.woodpigeon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import model.core.Agent;
import model.core.Animal;
import model.core.Config;
import model.core.LandscapeUnit;
import model.core.Message;
import model.core.Resource;
import model.core.Signature;
import model.core.World;

/**
 * The specific implementation of {@link model.core.LandscapeUnit LandscapeUnit} for woodpigeon case study.
 *
 */
public class WoodpigeonLandscapeUnit
extends model.core.LandscapeUnit {
	/**
	 * A variable determining the number of individuals foraging on a time step.
	 */
	private int[] timetable = new int[Config.getLongestDayLength()];
	/**
	 * A variable denoting a length of a day in minutes.
	 */
	private int photoperiod;
	/**
	 * The set of ids of woodpigeons territorial on the LandscapeUnit. Used to prevent overlapping of different
	 * individuals territories. 
	 */
	private HashSet<Long> territories;
	/**
	 * The set of times when disturbance events can occur on a given LandscapeUnit.
	 */
	private TreeSet<Integer> disturbanceTimes;
	/**
	 * The mean number of territories according to extrapolation used to calculate probability of getting a territory.
	 */
	private double meanNumberOfTerritories;

	/**
	 * An abstract class representing different states of WoodpigeonLandscapeUnit. 
	 * @see model.core.LandscapeUnit.Vegetation
	 */
	public abstract class WoodpigeonVegetation
	extends Vegetation {
		/**
		 * The growth speed of the oilseed rape.
		 */
		private Double oilseedGrowthSpeed = null;
		/**
		 * The amount of daylight on the first supposed summer day.
		 */
		public Double lengthOfFirstSummeraDay = null;
		/**
		 * The amount of daylight on the first supposed clover growth day.
		 */
		public Double lengthOfCloverGrowthStartDay = null;
		/**
		 * A convenience variable used in grouping different WoodpigeonVegetation states in future aggregation.
		 */
		private boolean carltonFallow;

		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonVegetation(HashMap<String, Object> parameters) {
			super(parameters);
			lengthOfFirstSummeraDay = null;
			carltonFallow = false;
		}
		
		/**
		 * A method that declares the list of resources of different kinds available on the given LandscapeUnit.
		 * Every given resource name is mapped to a zero amount.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		public HashMap<String, Double> provideListOfResources(String[] listOfResources) {
			HashMap<String, Double> list = new HashMap<String, Double>();
			for(String res : listOfResources) {
				list.put(res, 0.0);
			}
			return list;
		}
		
		/**
		 * Resets the amount of daylight and disturbance events.
		 * @see model.core.Agent#reset()
		 */
		@Override
		public void reset() {
			// The timetable is reset before the disturbance times because resetTimetable refreshes
			// photoperiod, which bounds the disturbance draws.
			WoodpigeonLandscapeUnit.this.resetTimetable();
			WoodpigeonLandscapeUnit.this.resetDisturbanceTimes();
			super.reset();
		}
		
		/**
		 * Harvests a given resource.
		 * @param resourceName the name of a resource to harvest.
		 */
		public void harvestLeaves(String resourceName) {
			for(Resource r: WoodpigeonLandscapeUnit.this.getResources()) {
				if(r.getName().equalsIgnoreCase(resourceName)) {
					// Leaves are cleared completely: both amount and energy content drop to 0.
					changeResourceAmount(resourceName, 0.0, false);
					changeResourceEnergyContent(resourceName, 0.0);
				}
			}
		}
		
		/**
		 * Harvests a given resource.
		 * @param resourceName the name of a resource to harvest.
		 */
		public void harvestSeeds(String resourceName) {
			for(Resource r: WoodpigeonLandscapeUnit.this.getResources()) {
				if(r.getName().equalsIgnoreCase(resourceName)) {
					// After harvest the remaining seeds are set to the after-harvest density times
					// the unit size; the energy content is left unchanged.
					double newAmount = (Double)Config.getParameter(r.getName() + "_afterHarvestDensity") * WoodpigeonLandscapeUnit.this.getSize();
					changeResourceAmount(resourceName, newAmount, false);
				}
			}
		}
		
		/**
		 * Sows a given resource: changes amount and energy content according to the input parameters.
		 * @param resourceName the name of a resource to sow.
		 */
		public void sowSeeds(String resourceName) {
			for(Resource r: WoodpigeonLandscapeUnit.this.getResources()) {
				if(r.getName().equalsIgnoreCase(resourceName)) {
					double newAmount = (Double)Config.getParameter(r.getName() + "_sowingDensity") *
									   (Double)Config.getParameter(r.getName() + "_sowingInefficiency") * WoodpigeonLandscapeUnit.this.getSize();
					double newEnergyContent = (Double)Config.getParameter(r.getName() + "_metabolizableEnergy");
					changeResourceAmount(resourceName, newAmount, true);
					changeResourceEnergyContent(resourceName, newEnergyContent);
					// The density is the new amount times the after-sowing high density factor,
					// divided by the unit size.
					changeResourceDensity(resourceName, newAmount * ((Double)Config.getParameter(r.getName() + "_afterSowingHighDensity")) / WoodpigeonLandscapeUnit.this.getSize());
					//add pesticide
					if(Config.getParameter("Pesticides") != null) {
						if(((HashMap<String, Object>)Config.getParameter(this.name + "_pesticide")) != null) {
							for(String pesticide: (ArrayList<String>)Config.getParameter("Pesticides")) {
								if(((HashMap<String, Object>)Config.getParameter(this.name + "_pesticide")).containsKey(pesticide)) {
									if(((String)((HashMap<String, Object>)((HashMap<String, Object>)Config.getParameter(this.name + "_pesticide")).get(pesticide)).get("mode")).equalsIgnoreCase("seedtreatment")) {
										if(Config.checkIfPesticideApplicationYear(pesticide, this.name)) {
											if(Config.getGenerator().nextDouble() < (Double)((HashMap<String, Object>)((HashMap<String, Object>)Config.getParameter(this.name + "_pesticide")).get(pesticide)).get("probability")) {
												double pesticideAmount = (Double)((HashMap<String, Object>)((HashMap<String, Object>)Config.getParameter(this.name + "_pesticide")).get(pesticide)).get("density") *
													newAmount *
													(Double)Config.getParameter(pesticide + "_loadFactor") / 1000;
												r.addPesticide(pesticide, pesticideAmount);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// The resource sub-classes also call super.sow() after this method, so the base sowing
			// runs twice for them.
			super.sow();
		}
		
		/**
		 * Changes energy content of a given seeds weather they are harvested or not.
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		public void manageEnergyForSeeds(String resourceName) {
			for(Resource r: WoodpigeonLandscapeUnit.this.getResources()) {
				if(r.getName().equalsIgnoreCase(resourceName)) {
					if(agriculturalTime.equalsIgnoreCase("afterSowing")) {
						// On the exact day the ripening time is reached, the seed amount is
						// replaced by the unharvested density times size and the energy content is
						// set to 0.
						if(WoodpigeonLandscapeUnit.this.calculateTimeDifference(harvestingDay.intValue(), World.getDate().get(Calendar.DAY_OF_YEAR)) == (Integer)Config.getParameter(r.getName() + "_timeToRipen")) {
							changeResourceAmount(resourceName, 0.0, false);
							double newAmount = ((Double)Config.getParameter(r.getName() + "_densityUnharvested")) * WoodpigeonLandscapeUnit.this.getSize();
							changeResourceEnergyContent(resourceName, 0.0);
							changeResourceAmount(resourceName, newAmount, false);
						}
						else {
							if(WoodpigeonLandscapeUnit.this.calculateTimeDifference(harvestingDay, World.getDate().get(Calendar.DAY_OF_YEAR)) < (Integer)Config.getParameter(r.getName() + "_timeToRipen")) {
								// Before ripening, energy rises by an equal daily share, so it
								// reaches the metabolizable energy after timeToRipen days.
								// Example: 15 energy over 30 days adds 0.5 per day.
								double newEnergyContent = r.energyContent + (Double)Config.getParameter(r.getName() + "_metabolizableEnergy") / (Integer)Config.getParameter(r.getName() + "_timeToRipen");
								changeResourceEnergyContent(resourceName, newEnergyContent);
								changeResourceAmount(resourceName, r.amount, false);
							}
							else {
								// The daily factor 0.5^(1/halfLife) halves the amount after
								// halfLife days. Example: a 10 day half life multiplies by about
								// 0.933 each day.
								double newAmount = r.amount * Math.pow(0.5, 1.0 / (Integer)Config.getParameter(r.getName() + "_halfLifeAfterSowing"));
								changeResourceAmount(resourceName, newAmount, true);
								changeResourceDensity(resourceName, newAmount * ((Double)Config.getParameter(r.getName() + "_afterSowingHighDensity")) / WoodpigeonLandscapeUnit.this.getSize());
							}
						}
					}
					else if(agriculturalTime.equalsIgnoreCase("afterHarvest")){
						// The same daily half-life decay applies after harvest, with its own
						// half-life parameter.
						double newAmount = r.amount * Math.pow(0.5, 1.0 / (Integer)Config.getParameter(r.getName() + "_halfLifeAfterHarvest"));
						changeResourceAmount(resourceName, newAmount, false);
					}
				}
			}
		}
		
		/**
		 * Changes energy content of a given OilseedRape.
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		public void manageEnergyForOilseedRape(String resourceName) {
			for(Resource r: WoodpigeonLandscapeUnit.this.getResources()) {
				if(r.getName().equalsIgnoreCase(resourceName)) {
					if(agriculturalTime.equalsIgnoreCase("afterSowing")) {
						changeResourceAmount(resourceName, r.amount + calculateGrowthSpeed(r), true);
					}					
					else if(agriculturalTime.equalsIgnoreCase("afterHarvest")){
						changeResourceAmount(resourceName, 0.0, false);
					}
				}
			}
		}		
		
		/**
		 * Calculates the growth speed for a given oilseed rape according to the vegetation dynamics model.
		 * @param r the given oilseed rape
		 * @return oilseed rape growth speed.
		 */
		private double calculateGrowthSpeed(Resource r) {
			//germination
			if(WoodpigeonLandscapeUnit.this.calculateTimeDifference(World.getDate().get(Calendar.DAY_OF_YEAR), sowingDay) < (Integer)Config.getParameter(r.getName() + "_timeToGermination")) {
				// Before germination is done, no growth is added.
				return 0.0;
			}
			//start of late winter growth phase
			if(World.getDate().get(Calendar.DAY_OF_YEAR) <  (Integer)Config.getParameter(r.getName() + "_startOfGrowthPhase")) {
				return (Double)Config.getParameter(r.getName() + "_lateWinterGrowthRate") * WoodpigeonLandscapeUnit.this.getSize();
			}
			//max growth day in a growth phase
			else if(World.getDate().get(Calendar.DAY_OF_YEAR) <  (Integer)Config.getParameter(r.getName() + "_maxDensityDay")){
				//firstly we calculate this value as speed
				if(oilseedGrowthSpeed == null) {
				oilseedGrowthSpeed = ((Double)Config.getParameter(r.getName() + "_maxDensity") * WoodpigeonLandscapeUnit.this.getSize() - r.amount) / 
				    ((Integer)Config.getParameter(r.getName() + "_maxDensityDay") - World.getDate().get(Calendar.DAY_OF_YEAR));
				}
				return oilseedGrowthSpeed;
			}
			//end of growth phase
			else if(World.getDate().get(Calendar.DAY_OF_YEAR) <=  harvestingDay){
				// After the peak the amount falls linearly and reaches zero on the harvesting day.
				return -(Double)Config.getParameter(r.getName() + "_maxDensity") * WoodpigeonLandscapeUnit.this.getSize() / 
				    (harvestingDay - (Integer)Config.getParameter(r.getName() + "_maxDensityDay"));
			}
			//end of span
			else if(World.getDate().get(Calendar.DAY_OF_YEAR) <  (Integer)Config.getParameter(r.getName() + "_stopOfGrowthPhase")){
				return (Double)Config.getParameter(r.getName() + "_pauseDensity") * WoodpigeonLandscapeUnit.this.getSize() / 
				    ((Integer)Config.getParameter(r.getName() + "_stopOfGrowthPhase") - (sowingDay + (Integer)Config.getParameter(r.getName() + "_timeToGermination")));
			}
			//complete span
			else {
				return (Double)Config.getParameter(r.getName() + "_earlyWinterGrowthRate") * WoodpigeonLandscapeUnit.this.getSize();
			}
		}
		
		/**
		 * Changes energy content of a given Clover.
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		public void manageEnergyForClover(String resourceName) {
			for(Resource r: WoodpigeonLandscapeUnit.this.getResources()) {
				if(r.getName().equalsIgnoreCase(resourceName)) {
					// Below the maximum density, clover grows only when the day is longer than on
					// its growth start day. Growth scales with that gain relative to the gain at
					// the first summer day; at the maximum density the amount is cut by the mowing
					// ratio instead.
					if((r.amount / WoodpigeonLandscapeUnit.this.getSize()) < (Double)Config.getParameter(r.getName() + "_maxDensity")) {
						if(Config.getRealDayLength(World.getDate()) > lengthOfCloverGrowthStartDay) {
							double newAmount = r.amount + (Config.getRealDayLength(World.getDate()) - lengthOfCloverGrowthStartDay) / (
									(lengthOfFirstSummeraDay - lengthOfCloverGrowthStartDay)) * (Double)Config.getParameter(r.getName() + "_maxDailyGrowth");
							changeResourceAmount(resourceName, newAmount, true);
						}
					}
					else {
						changeResourceAmount(resourceName, r.amount * ((Double)Config.getParameter(r.getName() + "_mowingRatio")), true);						
					}
				}
			}	
		}
		
		/**
		 * Returns the state signature that includes convenience field <i>carltonVeg</i> used in aggregation of
		 * WoodpigeonVegetation.
		 * @see model.core.Agent.AgentState#getSignature()
		 */
		@Override
		public Signature getSignature() {
			Signature newSignature = super.getSignature();
			String carltonVeg = name;
			if(name.equalsIgnoreCase("Winter_cereals") || name.equalsIgnoreCase("Spring_cereals")) {
				if(agriculturalTime.equalsIgnoreCase("afterSowing")) {
					// Cereals are reported as sowings for 15 days after the sowing day.
					if(WoodpigeonLandscapeUnit.this.calculateTimeDifference(World.getDate().get(Calendar.DAY_OF_YEAR), sowingDay) < 15) {
						carltonVeg = "Cereal_sowings";
					}
					else {
						carltonVeg = "Cereals";
					}
				}
				else if(agriculturalTime.equalsIgnoreCase("afterHarvest")) {
					//late in the year or before the half year the stubble is reported as fallow
					if(World.calculateDateDifference(new GregorianCalendar(World.getDate().get(Calendar.YEAR), Calendar.DECEMBER, 25)) >= 0 ||
					   World.getDate().get(Calendar.DAY_OF_YEAR) < (Integer)Config.getParameter("Vegetation_halfYear")) {
						// This is the only place the flag is set to true; the constructor sets it
						// to false.
						carltonFallow = true;
					}
					if(carltonFallow) {
						carltonVeg = "Fallow";
					}
					else {
						carltonVeg = "Cereal_stubble";
					}
				}
			}
			// The value is wrapped in single quotes so the signature holds it as a text literal.
			newSignature.addPrimitiveField("carltonVeg", "text", "'" + carltonVeg + "'");
			return newSignature;
		}
	}

	/**
	 * A class representing WinterCereals state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonWinterCereals 
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonWinterCereals(HashMap<String, Object> parameters) {
			super(parameters);
		}

		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			String[] listOfResources = {"WinterWheatGrain"};
			return provideListOfResources(listOfResources);
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.sowSeeds()
		 */
		@Override
		public void sow() {
			sowSeeds("WinterWheatGrain");
			super.sow();
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.harvestSeeds()
		 */
		@Override
		public void harvest() {
			harvestSeeds("WinterWheatGrain");
			super.harvest();
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.manageEnergyForSeeds()
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		@Override
		public void manageEnergy() {
			super.manageEnergy();
			manageEnergyForSeeds("WinterWheatGrain");
		}
	}
	
	/**
	 * A class representing SpringCereals state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonSpringCereals 
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonSpringCereals(HashMap<String, Object> parameters) {
			super(parameters);
		}

		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			String[] listOfResources = {"SpringWheatGrain"};
			return provideListOfResources(listOfResources);
		}

		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.sowSeeds()
		 */
		@Override
		public void sow() {
			sowSeeds("SpringWheatGrain");
			super.sow();
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.harvestSeeds()
		 */
		@Override
		public void harvest() {
			harvestSeeds("SpringWheatGrain");
			super.harvest();
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.manageEnergyForSeeds()
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		@Override
		public void manageEnergy() {
			super.manageEnergy();
			manageEnergyForSeeds("SpringWheatGrain");
		}
	}
	
	/**
	 * A class representing SpringOilseedRape state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonSpringOilseedRape
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonSpringOilseedRape(HashMap<String, Object> parameters) {
			super(parameters);
		}

		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			String[] listOfResources = {"SpringRapeLeaves"};
			return provideListOfResources(listOfResources);
		}		
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.manageEnergyForOilseedRape()
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		@Override
		public void manageEnergy() {
			super.manageEnergy();
			manageEnergyForOilseedRape("SpringRapeLeaves");
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.harvestLeaves()
		 */
		@Override
		public void harvest() {
			harvestLeaves("SpringRapeLeaves");
			super.harvest();
		}
	}
	
	/**
	 * A class representing WinterOilseedRape state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonWinterOilseedRape
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonWinterOilseedRape(HashMap<String, Object> parameters) {
			super(parameters);
		}

		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			String[] listOfResources = {"WinterRapeLeaves"};
			return provideListOfResources(listOfResources);
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.manageEnergyForOilseedRape()
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		@Override
		public void manageEnergy() {
			super.manageEnergy();
			manageEnergyForOilseedRape("WinterRapeLeaves");
		}		
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.harvestLeaves()
		 */
		@Override
		public void harvest() {
			harvestLeaves("WinterRapeLeaves");
			super.harvest();
		}
	}
	
	/**
	 * A class representing Clover state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonClover
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonClover(HashMap<String, Object> parameters) {
			super(parameters);
			//getting the amount of daylight on the first supposed clover growth day
			Calendar startOfGrowthPhase = new GregorianCalendar(World.getDate().get(Calendar.YEAR), Calendar.JANUARY, 1);
			// The clover growth start day is counted as an offset from the first day of the
			// current year.
			startOfGrowthPhase.add(Calendar.DAY_OF_YEAR, (Integer)Config.getParameter("CloverLeaves_startOfGrowthPhase"));
			//getting the amount of daylight on the first supposed summer day
			Calendar firstSummerDay = new GregorianCalendar(2007, Calendar.JUNE, 21);
			//getting this value to estimate the hybernating period of the clover
			this.lengthOfCloverGrowthStartDay = Config.getRealDayLength(startOfGrowthPhase);
			this.lengthOfFirstSummeraDay = Config.getRealDayLength(firstSummerDay);
		}

		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			String[] listOfResources = {"CloverLeaves"};
			return provideListOfResources(listOfResources);
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.manageEnergyForClover()
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		@Override
		public void manageEnergy()  {
			super.manageEnergy();
			manageEnergyForClover("CloverLeaves");
		}
		
		/**
		 * Executes on sowing: changes amount of a resource to the spans provided in the input parameters.
		 * @see model.core.Agent.AgentState#sow()
		 */
		@Override
		public void sow() {
			Set<Resource> resources = WoodpigeonLandscapeUnit.this.getResources();
			for(Resource r: resources) {
				if(r.getName().equalsIgnoreCase("CloverLeaves")) {
					changeResourceAmount("CloverLeaves", 
							  (Double)Config.getParameter("CloverLeaves_pauseDensity") * WoodpigeonLandscapeUnit.this.getSize(),
							  true);
				}
			}
			super.sow();
		}		
	}
	
	/**
	 * A class representing Wood state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonWood
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonWood(HashMap<String, Object> parameters) {
			super(parameters);
		}
		
		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			return null;
		}
		
		/**
		 * @see model.core.Agent.AgentState#readMessage(Message m)
		 */
		@Override
		public Message readMessage(Message m) {
			//If received a message about a dead birds or that bird has to be removed, we explicitly delete their id from the territories set 
			if(m.topic.equalsIgnoreCase("dead_agent") || m.topic.equalsIgnoreCase("remove_agent")) {
				// The sender's id leaves the territory set so the territory can be given to
				// another bird.
				WoodpigeonLandscapeUnit.this.territories.remove(m.senderId);
			}			
			return (super.readMessage(m));
		}
	}

	/**
	 * A class representing Pasture state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonPasture
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonPasture(HashMap<String, Object> parameters) {
			super(parameters);
			//getting the amount of daylight on the first supposed clover growth day
			Calendar startOfGrowthPhase = new GregorianCalendar(World.getDate().get(Calendar.YEAR), Calendar.JANUARY, 1);
			startOfGrowthPhase.add(Calendar.DAY_OF_YEAR, (Integer)Config.getParameter("PastureClover_startOfGrowthPhase"));
			//getting the amount of daylight on the first supposed summer day
			Calendar firstSummerDay = new GregorianCalendar(2007, Calendar.JUNE, 21);
			//getting this value to estimate the hybernating period of the clover
			this.lengthOfCloverGrowthStartDay = Config.getRealDayLength(startOfGrowthPhase);
			this.lengthOfFirstSummeraDay = Config.getRealDayLength(firstSummerDay);
		}
		
		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			String[] listOfResources = {"PastureClover"};
			return provideListOfResources(listOfResources);
		}
		@Override
		public void manageEnergy()  {
			super.manageEnergy();
			manageEnergyForClover("PastureClover");
		}		

		/**
		 * Executes on sowing: changes amount of a resource to the spans provided in the input parameters.
		 * @see model.core.Agent.AgentState#sow()
		 */
		@Override
		public void sow() {
			Set<Resource> resources = WoodpigeonLandscapeUnit.this.getResources();
			for(Resource r: resources) {
				if(r.getName().equalsIgnoreCase("PastureClover")) {
					changeResourceAmount("PastureClover", 
							((Double)Config.getParameter("PastureClover_pauseDensity")) * WoodpigeonLandscapeUnit.this.getSize(), 
							true);
				}
			}
			super.sow();
		}
	}

	/**
	 * A class representing Brassicaceae state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonBrassicaceae 
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonBrassicaceae(HashMap<String, Object> parameters) {
			super(parameters);
		}

		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			return null;
		}  	
		
		/**
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		@Override
		public void manageEnergy() {
			super.manageEnergy();
		}
	}
	
	/**
	 * A class representing PeasAndBeans state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonPeasAndBeans
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonPeasAndBeans(HashMap<String, Object> parameters) {
			super(parameters);
		}

		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			String[] listOfResources = {"BeansSeeds"};
			return provideListOfResources(listOfResources);
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.sowSeeds()
		 */
		@Override
		public void sow() {
			sowSeeds("BeansSeeds");
			super.sow();
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.harvestSeeds()
		 */
		@Override
		public void harvest() {
			harvestSeeds("BeansSeeds");
			super.harvest();
		}
		
		/**
		 * @see model.woodpigeon.WoodpigeonLandscapeUnit.WoodpigeonVegetation.manageEnergyForSeeds()
		 * @see model.core.Agent.AgentState#manageEnergy()
		 */
		@Override
		public void manageEnergy() {
			super.manageEnergy();
			manageEnergyForSeeds("BeansSeeds");
		}		
	}
	
	/**
	 * A class representing Fallow state within WoodpigeonLandscapeUnit.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonFallow 
	extends WoodpigeonVegetation{

		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonFallow(HashMap<String, Object> parameters) {
			super(parameters);
			setIntermediateFallowPloughingDay();
		}
		
		/**
		 * @see model.core.LandscapeUnit.Vegetation.getNextStateForFallow()
		 */
		@Override
		public Agent.AgentState changeState() {
			// The fallow-specific next state takes priority; the generic transition applies only
			// when it returns null.
			Agent.AgentState next = getNextStateForFallow();
			if(next == null) {
				next = super.changeState();
			}
			return next;
		}
		
		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			return null;
		}

	}
	
	/**
	 * A class for possible future implementations of other types of vegetation.
	 * @see WoodpigeonVegetation
	 */
	public class WoodpigeonOther 
	extends WoodpigeonVegetation {
		
		/**
		 * A constructor that is called for cloning prototype states and for new states creation.
		 * @param parameters a list of parameters passed in.
		 */
		public WoodpigeonOther(HashMap<String, Object> parameters) {
			super(parameters);
		}

		/**
		 * Depicts a list of resources available in a given state.
		 * @see model.core.Agent.AgentState#getListOfResources()
		 */
		@Override
		public HashMap<String, Double> getListOfResources() {
			return null;
		}
	}
	
	/**
	 * A constructor that is called for cloning prototype WoodpigeonLandscapeUnit, in particular for new WoodpigeonLandscapeUnit creation.
	 * @param parameters a list of parameters passed in.
	 */
	public WoodpigeonLandscapeUnit(HashMap<String, Object> parameters) {
		super(parameters);
		for(int i = 0; i < timetable.length; i++) {
			timetable[i] = 0;
		}
		photoperiod = Config.getDayLength(World.getDate());
		territories = new HashSet<Long>();
		disturbanceTimes = new TreeSet<Integer>();
		// The mean number of territories follows the power law A * size^B, so it grows with unit
		// size. Example: A = 2, B = 0.5, size 16 gives 2 * 4 = 8.
		if(this.getStateClass().getName().contains("WoodpigeonWood")) {
			this.meanNumberOfTerritories = (Double)Config.getParameter("WoodpigeonLandscapeUnit_territoriesNumberA") * 
				Math.pow(this.getSize(), (Double)Config.getParameter("WoodpigeonLandscapeUnit_territoryNumberB"));
		}
		else {
			this.meanNumberOfTerritories = 0.0;
		}
		// photoperiod must be set before this call, since it bounds the random disturbance
		// minutes.
		resetDisturbanceTimes();
	}
	
	/**
	 * Resets the number of foraging individuals on every time step as well as the photoperiod.
	 */
	private void resetTimetable() {
		// Only the minutes of the previous photoperiod can hold counts, so clearing up to it is
		// enough; photoperiod is updated only after the clear, so that bound is still the old day
		// length.
		for(int i = 0; i < photoperiod; i++ ) {
			timetable[i] = 0;
		}
		// The timetable is sized by the longest day length, so a new photoperiod must not exceed
		// it, or later indexing fails.
		photoperiod = Config.getDayLength(World.getDate());
	}
	
	/**
	 * Resets registered disturbance points on a day giving that the number of these points is reset every day;
	 */
	private void resetDisturbanceTimes() {
		disturbanceTimes.clear();
		// Capping by photoperiod keeps the wanted count within the number of distinct minutes
		// nextInt(photoperiod) can return, so the while loop below can finish.
		int limit = Math.min((Integer)Config.getParameter("WoodpigeonLandscapeUnit_numberOfDisturbances"), photoperiod);
		// The loop stops at limit - 1 distinct times; duplicate draws are absorbed by the set, so
		// the loop keeps drawing until enough distinct minutes exist. A limit of 0 or 1 leaves the
		// set empty, which getPossibleFeedingTime treats as an undisturbed day.
		while(disturbanceTimes.size() < (limit - 1)) {
			//time is aggregated in this case, individuals are not accurate as we use the model with a day time step
			disturbanceTimes.add(Config.getGenerator().nextInt(photoperiod));
		}
	}
	
	/**
	 * A method that returns the number of foraging individuals on a given time step.
	 * @param time the given time step.
	 */
	public int getFlockSize(int time) {
		return timetable[time];
	}
	
	/**
	 * A method that returns the possible feeding time interval starting at <i>startTime</i>.
	 * Calculates in a periodical fashion of the disturbance time set, considering that this list is renewed every day.
	 * Also, the lenth of a day can change on a year basis.
	 * @param startTime the given starting point of a feeding time interval.
	 * @return a possible feeding time interval in minutes starting at <i>startTime</i>.
	 * @see <b>disturbanceTimes</b>
	 */
	public int getPossibleFeedingTime(int startTime) {
		//no disturbances were recorded: we are feeding for all possible day length
		if(disturbanceTimes.isEmpty()) {
			return photoperiod;
		} else {
			//firstly we try to find a feeding span between current time and the nearest disturbance event
			Integer feedingEnd = disturbanceTimes.ceiling(startTime);
			if(feedingEnd != null) {
				return (feedingEnd.intValue() - startTime);
			}
			//otherwise there is the next day disturbance time and we account for the time that has left in the current day
			else {
				// No disturbance remains today, so the span wraps to the first disturbance of the
				// next day. Example: photoperiod 600, startTime 550, first disturbance 40 gives
				// 600 - 550 + 40 = 90 minutes.
				return (photoperiod - startTime + disturbanceTimes.first().intValue());
			}
		}
	}
	
	/**
	 * Declares a method of interaction between WoodpigeonAgent and LandscapeUnit agents, required by a given agent to 
	 * give the resource.
	 * @see model.core.LandscapeUnit#giveResource(HashMap<String, Object> parameters)
	 */
	@Override
	public Resource giveResource(HashMap<String, Object> parameters) {
		//getting every minute in foraging interval
		for(int time : (Set<Integer>)parameters.get("realForagingInterval")) {
			// Each minute in the bird's foraging interval adds one to the flock count for that
			// minute; a minute outside the timetable's length throws an index error.
			timetable[time]++;
		}
		// Returns only a part split off the resource whose id matches; null when no resource has
		// that id.
		for(Resource r: super.giveResources(null)) {
			if(r.getId() == ((Long)parameters.get("resourceId")).longValue()) {
				return r.splitResource((Double)parameters.get("resourceAmount"));
			}
		}	
		return null;
	}
	
	/**
	 * Method that returns the object if a woodpigeon can get a territory on this LandscapeUnit.
	 * @param birdId the Id of woodpigeon that asks a territory.
	 * @return the Territory object on which we wish to establish a territory. If null - the bird cannot establish a
	 * territory here. 
	 */
	public LandscapeUnit getTerritory(long birdId) {
		if(this.getStateClass().getSimpleName().equalsIgnoreCase("WoodpigeonWood")) {
			//we model a count of territories as a poisson event for the mean number of territories for a given size of LandscapeUnit
			double probability = calculateTerritoryGettingProbability(this.territories.size() / meanNumberOfTerritories);
			if(Config.getGenerator().nextDouble() <= probability) {
				// The bird's id stays in the set until a dead_agent or remove_agent message is
				// read by the wood state.
				this.territories.add(birdId);
				return this;
			}
		}
		return null;
	}

	@Override
	public Long providePartnerId() {
		// Returns the first territory holder found that exists and has neither partner nor nest;
		// iteration order of the HashSet decides which one when several qualify.
		for(long partnerId: this.territories) {
			Animal animal = (Animal)(World.Instance().getAgent(partnerId));
			if (animal != null && (animal.getPartner() == null) && (animal.getNest() == null)) {
				return partnerId;
			}
		}
		return null;
	}
	
	/**
	 * Returns the signature of the WoodpigeonLandscapeUnit that includes both common fields in a standard LandscapeUnit 
	 * signature and its specific fields: flock sizes and number of territories.
	 * @see model.core.LandscapeUnit#getSignature()
	 * @see Signature
	 */	
	@Override
	public Signature getSignature() {
		Signature newSignature = super.getSignature();
		String flockSizes = "'{";
		for(int i = 0; i < photoperiod; i++) {
			flockSizes += timetable[i] + ",";
		}
		// With a photoperiod of 0 nothing was appended, so the array is closed directly; otherwise
		// the trailing comma is cut first. Example: counts 3, 0, 2 give '{3,0,2}'.
		if(flockSizes.equalsIgnoreCase("'{")) {
			flockSizes += "}'";
		}
		else {
			flockSizes =  flockSizes.substring(0, flockSizes.length() - 1) + "}'";
		}
		newSignature.addPrimitiveField("flockSizes", "integer[]", flockSizes);
		newSignature.addPrimitiveField("numberofTerritories", "integer", Integer.toString(territories.size()));
		return newSignature;
	}

	/**
	 * Creates a new state on <i>parameters</i> basis.
	 * @param parameters input parameters received during a state creation.
	 * Depicts agent states and Landscape units available during the simulation of woodpigeon distribution.
	 * @return the given new state of the corresponding class.
	 */
	@Override
	public Agent.AgentState createAgentState(HashMap<String, Object> parameters) {
		if(((String)parameters.get("stateName")).equalsIgnoreCase("Winter_Cereals")) {
			return new WoodpigeonWinterCereals(parameters);
		} 
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Spring_Cereals")) {
			return new WoodpigeonSpringCereals(parameters);
		}
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Spring_Rape")) {
			return new WoodpigeonSpringOilseedRape(parameters);
		}
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Winter_Rape")) {
			return new WoodpigeonWinterOilseedRape(parameters);
		}
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Pasture")) {
			return new WoodpigeonPasture(parameters);
		} 
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Clover")) {
			return new WoodpigeonClover(parameters);
		} 
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Wood")) {
			return new WoodpigeonWood(parameters);
		} 
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Fallow")) {
			return new WoodpigeonFallow(parameters);
		} 
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Peas_And_Beans")) {
			return new WoodpigeonPeasAndBeans(parameters);
		}
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Brassicaceae")) {
			return new WoodpigeonBrassicaceae(parameters);
		}
		else if(((String)parameters.get("stateName")).equalsIgnoreCase("Other")) {
			return new WoodpigeonOther(parameters);
		}
		// An unknown state name gives null.
		return null;
	}
}
