package model.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Level:    d) Intermediate
 * Category: Agent
 * 
 * Description:
 * Class that implements the core general functions of the animal agent.
 * 
 * @abstract
 */
public abstract class Animal extends Agent {
	/**
	 * Each live animal must have sex - male or female. 
	 */
	public enum Sex {
		FEMALE,
		MALE
	}
	/** 
	 * Model of switching easch animal state. 
	 * Abstract class, inherited states must implement their own sets of rules.
	 * The main differences are in adult state. 
	 */
	public abstract class AnimalState extends Agent.AgentState  {
		// Amounts of energy needed to perform basic activities of living (perform fast long flight or live).
		public double energyLoss;
		// Maximal energy of growth that can be consumed daily without exceeding normal bodyweight
		public double growthPossibilityAndCost;
		// Maximal energy of reserves that can be consumed daily
		public double reservesStorePossibilityAndCost;
		// Buffer for scheduled events - reproduction and migration
		public double reproductionBuffer;		
		public double growthEnergy; //Amount of energy needed for growth 
		public double metabolicRate; //Basal metabolic rate
		public double activityEnergy; //Energy needed for free flying or walking
		// Counts how many days animal fights after food requirements.
		public int changesInBodyweight=0;
		
		/**
		 * Animal creates his state.
		 * @param parameters State parameters.
		 */
		public AnimalState(HashMap<String, Object> parameters) {
			super();
		}
		
		/**
		 * Updates pesticide levels and calculates the daily food requirements.
		 */
		@Override
		public void manageEnergy() {
			managePesticides();
			calculateFoodRequirements();
			
		}
		
		/**
		 * Updates information's about the pesticide levels in the body.
		 */
		public void managePesticides() {
			// Each pesticide's list is a sliding window of recent daily doses. Its length is set
			// in the constructor from Animal_pesticideEffectLength. Pesticides absent today push
			// 0.0 so the window still advances.
			for (String pest : pesticidesForEffects.keySet()) {
				//Move the recent information's about the pesticides
				pesticidesForEffects.get(pest).pollFirst();
				if (pesticides.keySet().contains(pest)) {
					// Stores the dose per kilogram of bodyweight: the amount times 1000 divided by
					// bodyweight. For example, 0.02 of pesticide in a 40 g animal stores 0.5. Each
					// list keeps a fixed length because one value is dropped from the front and
					// one is appended.
					pesticidesForEffects.get(pest).add(1000 * pesticides.get(pest) / getBodyweight());
				}
				else {pesticidesForEffects.get(pest).add(0.0);}
			}
			
			//Check the probability of effects
			checkEffects();
			
			//Record exposure for animals laid in an earlier year, animals that have not left the nest yet
			//or skylark juveniles that are still being fed
			if (getDateOfLaying().get(Calendar.YEAR) < World.getDate().get(Calendar.YEAR)||getDaysSinceLeavingNest()<0 || 
					((String)Config.getParameter("World_speciesName")).equalsIgnoreCase("Skylark") 
					&& getDaysSinceLeavingNest() <= (Integer)Config.getParameter("SkylarkJuvenile_feedingLength")) {
				// maxPesticides, exposureTime and cumulativePesticides must already hold every
				// pesticide key, which the constructor or resetPesticides sets up. Otherwise get()
				// returns null, and unboxing it throws.
				for (String pesticide : pesticides.keySet()) {
					//Max pesticide levels in the body
					if (maxPesticides.get(pesticide) < 1000 * pesticides.get(pesticide) / getBodyweight()) {
						maxPesticides.put(pesticide, (1000 * pesticides.get(pesticide) / getBodyweight()));
					}
					//Count how many days the animal has been exposed to a minimal detectable amount of pesticides
					exposureTime.put(pesticide, exposureTime.get(pesticide)+1);
					//Cumulative levels of pesticides in the body 
					cumulativePesticides.put(pesticide, (cumulativePesticides.get(pesticide) + 1000*pesticides.get(pesticide)/getBodyweight()));
				}
			}
			
			//Update levels of pesticides in the body
			Iterator<Map.Entry<String, Double>> iterator = pesticides.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Double> pesticide = iterator.next();
				Double newAmount;
				// A half-life of zero or below marks a pesticide as non-persistent, and it is
				// cleared in a single day.
				if ((Double)Config.getParameter(pesticide.getKey() + "_animalHalfLife") > 0) {
					//Elimination exponent
					newAmount = pesticide.getValue() * (Math.pow(0.5, 1 / (Double)Config.getParameter(pesticide.getKey() +
							"_animalHalfLife")));
				}
				//Nonpersistent pesticides
				else {newAmount = 0.0;}
				
				//Forget pesticides that fall below the detectable level
				if (newAmount/(getBodyweight()/1000)<=(Double)Config.getParameter(pesticide.getKey() +
						"_minimumDetectableMgPerKgBw"))
				{iterator.remove();}
				else {pesticides.put(pesticide.getKey(), newAmount);}
			}
		}
		
		/**
		 * Checks if it happens the sudden death relates to pesticides intoxication.
		 * @return True if the animal dies.
		 */
		public boolean checkMortalityEffect() {
			if (effectsMagnitude.containsKey("mortalityEffect")) {
				//Death probability dependent on the amount of pesticide
				if (Config.getGenerator().nextDouble() < effectsMagnitude.get("mortalityEffect")) {return true;}
				else {return false;}
			}
			else {return false;}
		}

		/**
		 * Checks probability of each effect
		 * based on the dosage-mortality curve.
		 */
		public void checkEffects() {
			Iterator<Map.Entry<String, Boolean>> iterator = effects.entrySet().iterator();
			while (iterator.hasNext()) {
				String effect = iterator.next().getKey();
				if (effect != null) {
					for (String p : pesticidesForEffects.keySet()) {
						double x = 0;
						
						//Sum exposition time
						if (effect.contains("time")) {
							for (double d : pesticidesForEffects.get(p)) {
								if (d > 0) {x++;}
							}
						}
						//Sum cumulative dose
						else if (effect.contains("cumulative")) {
							for (double d : pesticidesForEffects.get(p)) {
								x += d;
							}
						}
						//Find max dose
						else if (effect.contains("maxdose")) {
							for (double d : pesticidesForEffects.get(p)) {
								if (d > x) {x = d;}
							}
						}
						
						// A zero metric contributes nothing, so pesticides that were not detected
						// in the window leave the magnitude unchanged.
						if (x > 0) {
							//Calculate logistic function of effects probabilities
							double effectProbability = 1 / (1 + Math.exp((-x + (double)Config.getParameter(p + "_" + effect +
									"_ec50")) / ((double)Config.getParameter(p + "_" + effect + "_slope"))));
							
							//Combine the probabilities of all pesticides as independent events
							effectsMagnitude.put(effect.split("_")[0], effectsMagnitude.get(effect.split("_")[0]) +
									((1 - effectsMagnitude.get(effect.split("_")[0])) * effectProbability));
						}
					}
				}
			}
		}
		
		/**
		 * Resets pesticide effects and their magnitudes.
		 */
		public void resetEffects() {
			Iterator<Map.Entry<String, Boolean>> iterator = effects.entrySet().iterator();
			while (iterator.hasNext()) {
				effects.put(iterator.next().getKey(), false);
			}
			for (String ef : effectsMagnitude.keySet()) {
				effectsMagnitude.put(ef, 0.0);
			}
		}
		
		/**
		 * Checks if the pesticide feeding effect occurs.
		 * @return True if the feeding effect occurs.
		 */
		public boolean checkFeedingEffect() {
			if (effectsMagnitude.containsKey("feedingEffect")) {
				//Probability dependent on the amount of pesticides 
				if (Config.getGenerator().nextDouble() < effectsMagnitude.get("feedingEffect")) {return true;}
				else {return false;}
			}
			else {return false;}
		}
		
		/**
		 * Resets the daily values of the state and calls its parent class reset.
		 */
		public void reset() {
			resetAnimal();
			resetEffects();
			energyLoss = 0.0;
			metabolicRate = 0.0;
			activityEnergy = 0.0;
			growthEnergy = 0.0;
			reproductionBuffer = 0.0;
			growthPossibilityAndCost = 0.0;
			reservesStorePossibilityAndCost = 0.0;
			
			super.reset();
		}

		/**
		 * Resets pesticides information screening.
		 */
		public void resetPesticides() {
			maxPesticides.clear();
			exposureTime.clear();
			cumulativePesticides.clear();
			
			for (String pesticide : (ArrayList<String>)
					Config.getParameter("Pesticides")) {
				maxPesticides.put(pesticide, (double)0);
				cumulativePesticides.put(pesticide, (double)0);
				exposureTime.put(pesticide, 0);
				
			}
		}
		
		/**
		 * Adds resource to consider it later in eating.
		 * @param r Resource.
		 */
		public void addTodaysResource(Resource r) {
			todaysResources.add(r);
			modifyFoodRequirements(r);
		}
		
		/**
		 * Calculates how much energy is still missing to reach the desired energy level.
		 * @return Desired energy minus the current basal energy and energy reserves (after today's losses).
		 */
		public double calculateMinimumEnergyRequired() {
			if (desiredEnergy == null) {
				double desiredBodyweight = calculateDesiredBodyweight();
				//Required energy is expressed as for support of basal mass and
				//fat reserves to survive predicted future
				desiredEnergy = maxBasalEnergy + (desiredBodyweight - maxBasalEnergy / 
				(Double)Config.getParameter("Animal_massToBasalEnergy")) * (Double)Config.getParameter("Animal_massToEnergyReserves");
			}
			// desiredEnergy is computed once and cached. reset() does not clear it, so it keeps
			// the value from the first call. A negative result means the desired level has already
			// been exceeded.
			return desiredEnergy - (basalEnergy + energyReserves-energyLoss);
		}
		
		/**
		 * Calculates desired bodyweight based on the probability to survive a certain period of time.
		 * @return The calculated bodyweight.
		 */
		public double calculateDesiredBodyweight() {
			double desiredBodyweight = (Double)Config.getParameter("Adult_deathProbability2") * 
			maxBasalEnergy / 
			(Double)Config.getParameter("Animal_massToBasalEnergy") - (Double)Config.getParameter("Adult_deathProbability1") * 
			// Logarithm of inverted daily survival probability.
			Math.log(1 / Math.pow((Double)Config.getParameter("Animal_desiredSurvivalProbability"), 
					1 / (Double)Config.getParameter("Animal_desiredSurvivalTime")) - 1);
			
			return desiredBodyweight;
		}
		
		/**
		 * Calculates possibility and cost of growth considering bodyweight.
		 * @return Possible and demanded energy of growth.
		 */
		public double calculateGrowthPossibilityAndCost() {
			// growthPossibilityAndCost is only recomputed while the animal is still growing.
			// Otherwise it keeps its value, which reset() clears to 0 each day.
			if (basalEnergy < maxBasalEnergy) {
				growthPossibilityAndCost = (Double)Config.getParameter("Animal_growthParameter2") * 
				Math.exp(- (Double)Config.getParameter("Animal_growthParameter1") * getBodyweight()) * 
				getBodyweight() * 
				(Double)Config.getParameter("Animal_massToBasalEnergy") / 
				(Double)Config.getParameter("Animal_proteinStorageEfficiency");
			}
			
			growthEnergy = growthPossibilityAndCost;
			return growthPossibilityAndCost;
		}
		
		/**
		 * Calculates the basic metabolism rate dependent on the body mass.
		 * @return The calculated metabolism rate.
		 */
		public double calculateMetabolicRate() {
			//The mass-metabolism rate formula
			metabolicRate=(Double)Config.getParameter("Animal_bmrA") * Math.pow(getBodyweight(), 
			(Double)Config.getParameter("Animal_bmrB"));
			return metabolicRate;
		}
		
		/**
		 * Calculates possibility and cost of building up energy reserves.
		 * @return Energy that can be stored from one day of feeding.
		 */
		public double calculateReservesStorePossibilityAndCost() {
			// Only mature individuals store energy to build reserves.
			if ((getBodyweight() >= maxBasalEnergy / (Double)Config.getParameter("Animal_massToBasalEnergy")) && 
					(energyReserves < maxReserves)) {					
				reservesStorePossibilityAndCost=maxReservesStoreSpeed*(1+(Double)Config.getParameter("Animal_lipidStorageEfficiency"));
			}
			return reservesStorePossibilityAndCost;
		}
		
		/**
		 * Does nothing here; overridden in Adult to feed nestlings.
		 */
		public void chooseResourcesForNestlings() {
		}

		/**
		 * The order of storage/consumption is determined from minimum energy requirement value sign.
		 */
		public void eat() {
			//Energy losses are compensated first, then growth.
			compensateEnergyLoss(digestResources(
					sliceResources(energyLoss)));

			grow(digestResources(
					sliceResources(growthPossibilityAndCost)));
			
			// When below the desired level, reserves are filled before the nestlings get food.
			// Once above it, nestlings and the reproduction buffer come first and reserves get
			// what remains.
			if (calculateMinimumEnergyRequired()<0) {
				// Desired energy level is reached: feed nestlings and fill reproduction buffer before reserves.
				chooseResourcesForNestlings();
				storeReproductionBuffer(
					digestResources(
							sliceResources(reproductionBuffer)));
				buildEnergyReserves(
					digestResources(
							sliceResources(reservesStorePossibilityAndCost)));
			}
			else {
				// Desired energy level is not reached: build reserves first.
				buildEnergyReserves(
						digestResources(
								sliceResources(reservesStorePossibilityAndCost)));
				chooseResourcesForNestlings();
				storeReproductionBuffer(
						digestResources(
								sliceResources(reproductionBuffer)));
			}
		}

		/**
		 * Takes from today's resources the part that corresponds to the required energy.
		 * @param requiredEnergy - Required energy amount
		 * @return Set of resources that will be digested.
		 */
		public Set<Resource> sliceResources(double requiredEnergy) {
			double resourcesEnergy=0;
			for (Resource r : todaysResources) {
				resourcesEnergy+=r.energyContent*r.amount;
			}
			// Calculate proportion of resources collection that needed for required energy amount.
			double resourcesProportion = requiredEnergy/resourcesEnergy;
			// Return set of resources that corresponds to required energy amount.
			Set<Resource> requiredResources=new HashSet<Resource>();
			for (Resource r : todaysResources) {
				requiredResources.add(r.splitResource(r.amount*resourcesProportion));
			}
			return requiredResources;
		}

		/**
		 * Digests the resources, taking in their energy and pesticides.
		 * @param resources
		 * @return Energy extracted from the resources.
		 */
		public double digestResources(Set<Resource> resources) {
			double extractedEnergy=0;
			for (Iterator<Resource> iterator = resources.iterator();iterator.hasNext();) {
				Resource r = iterator.next();
				double resourceEnergy = r.amount * r.energyContent;
				extractedEnergy += resourceEnergy;
				addPesticides(r.getPesticides());
				// The set is emptied as it is digested, so a set passed in cannot be digested
				// twice.
				iterator.remove();
			}
			energyObtained += extractedEnergy;
			return extractedEnergy;
		}
		
		/**
		 * Calculates total value of energy stored in resources.
		 * @return Amount of Joules.
		 */
		public double getEnergyOfResources() {
			double energyOfResources=0;
			for (Resource r : todaysResources) {
				energyOfResources+=r.energyContent*r.amount;
			}
			return energyOfResources;
		}
		
		/**
		 * Accumulation of energy in reserves.
		 * @param energy - amount that can be saved.
		 */
		public void buildEnergyReserves(double energy) {
			energyReserves += energy*(Double)Config.getParameter("Animal_lipidStorageEfficiency");
		}
		
		/**
		 * Decreases the reproduction buffer by the consumed energy.
		 * @param energy Amount of energy that was consumed today.
		 */
		public void storeReproductionBuffer(double energy) {
			// reproductionBuffer counts down the part of today's buffer still to be filled.
			// loadReproductionBuffer adds size minus the remaining amount to the running sum.
			reproductionBuffer -= energy;
		}
		
		/**
		 * Growth of animal.
		 * @return Energy left after growth.
		 */
		public double grow(double energy) {
			double growthEnergy = 0;
			// Incoming energy is used only up to the remaining growth allowance. The rest is
			// returned to the caller.
			if(growthPossibilityAndCost > energy) {
				growthEnergy = energy;
				growthPossibilityAndCost -= energy;
				energy = 0;
			}
			else {
				growthEnergy = growthPossibilityAndCost ;
				energy -= growthPossibilityAndCost;
				growthPossibilityAndCost = 0;
			}
			
			double efficiency = (Double)Config.getParameter("Animal_proteinStorageEfficiency");

			if (basalEnergy<maxBasalEnergy) {
				// If it is possible to finish the growth phase today.
				if (growthEnergy*efficiency > (maxBasalEnergy - basalEnergy)) {
					// Animal transfers the remaining energy to fat reserves
					growthEnergy -= (maxBasalEnergy - basalEnergy)/efficiency;
					// Animal finishes growth.
					basalEnergy = maxBasalEnergy;
					energyReserves += growthEnergy*(Double)Config.getParameter("Animal_lipidStorageEfficiency");
				}
				else {
					// If animal did not reached its maxBasalEnergy
					basalEnergy += growthEnergy*efficiency;
					growthEnergy = 0;
				}
			}
			return energy;
		}
		
		/**
		 * Compensating resources with "Excessive energy".
		 * @return Excessive energy after losses are refilled.
		 */
		public double compensateEnergyLoss(double energy) {
			// Energy covers today's loss first, and anything left over is returned. spendEnergy
			// then takes the uncovered part from reserves, and then from basal energy.
			if (energyLoss > energy) {
				energyLoss -= energy;
				energy = 0;
			}
			else {
				energy -= energyLoss;
				energyLoss = 0;
			}
			// Cover the remaining losses from the body.
			spendEnergy();
			

			// Follow results of energetic calculations
			if (energyLoss > 0 && getBodyweight() < calculateDesiredBodyweight()) {
				// Increment the signal that food requirements are not satisfied.
				changesInBodyweight++;
			}
			else {
				// Reset counter of unsatisfied needs
				changesInBodyweight = 0;
			}
			return energy;
		}

		/**
		 * Covers the remaining energy loss from reserves and then from basal energy.
		 */
		public void spendEnergy() {
			//If animal has enough energy reserves to compensate all losses
			if (energyReserves > energyLoss) {
				energyReserves = energyReserves - energyLoss;
			}
			else {
				// Once reserves are exhausted, the deficit comes out of basal energy. That can
				// reduce bodyweight and may drive basal energy below zero.
				double basalMassLoss = energyLoss-energyReserves;
				energyReserves = 0;
				basalEnergy = basalEnergy - basalMassLoss;
			}
		}
		
		/**
		 * Calculates all metabolic rates, growth condition and logistic growth parameters.
		 */
		public void calculateFoodRequirements() {
			//Energy required for day to spend.
			energyLoss = calculateMetabolicRate() + activityEnergy;
			// Evaluate efficiency of storing proteins related to animal's maturity.
			calculateGrowthPossibilityAndCost();
			// Evaluate efficiency of storing lipids.
			calculateReservesStorePossibilityAndCost();
			//Daily food must be calculated only once during the day.
			if(foodRequirements==0) {
				foodRequirements = energyLoss + 
						reproductionBuffer + 
						growthPossibilityAndCost + 
						reservesStorePossibilityAndCost;
				animalEnergyRequirements = foodRequirements;
			}
		}
		
		/**
		 * @return Current energy reserves.
		 */
		public double getEnergyReserves() {
			return energyReserves;
		}
		
		/**
		 * Accumulates pesticides in the body. 
		 * @param newPesticides
		 */
		public void addPesticides (HashMap<String, Double> newPesticides) {
			for (String pesticide : newPesticides.keySet()) {
				Double amount = newPesticides.get(pesticide);
				if (pesticides.containsKey(pesticide)) {
					// Doses from several resources accumulate under the same pesticide key.
					amount += pesticides.get(pesticide);
				}
				pesticides.put(pesticide, amount);
			}
			
		}
	}
	
	/**
	 * Egg state of animal agent. 
	 */
	public class Egg extends AnimalState {
		
		/**
		 * Egg creates egg state.
		 */
		public Egg (HashMap<String, Object> parameters) {
			super(parameters);
		}
		
		/**
		 * Overrides parent's method.
		 * @param causeOfDeath
		 * @return If the agent is dead.
		 */
		@Override
		public boolean checkDeath(String causeOfDeath) {
			// With no explicit cause, the only natural death for an egg is infertility, drawn once
			// per call.
			if (causeOfDeath == null) {
				if (Config.getGenerator().nextDouble() < (Double)Config.getParameter("Egg_infertilityProbability")) {
					return super.checkDeath("egg_infertility");
				}
			}
			else {return super.checkDeath(causeOfDeath);}
			return false;
		}
		
		/**
		 * Checks the hatching effect.
		 * @param effect - probability of the effect.
		 * @return If the egg died.
		 */
		public boolean checkHatchingEffect (double effect) {
			if (Config.getGenerator().nextDouble() < effect) {
				return checkDeath("eggsHatchingEffect");
			}
			return false;
		}
		
		
		/**
		 * Eggs do not search for food.
		 */
		@Override
		public void findFood() {
		}
		
		/**
		 * Doing nothing.
		 */
		@Override
		public void manageEnergy() {
		}
		
		/**
		 * Changes state to "Nestling".
		 */
		@Override
		public Agent.AgentState changeState() {
			HashMap<String, Object> parameters=new HashMap<String, Object>();
			parameters.put("stateName", "Nestling");
			return createAgentState(parameters);
		}
	}
	
	/** Nestling state of animal agent.
	 *  From hatch to fledge.
	 */
	public class Nestling extends AnimalState {		
		
		/**
		 * Nestling creates nestling state. Mark the date of hatching.
		 * @param parameters 
		 */
		public Nestling(HashMap<String, Object> parameters) {
			super(parameters);
			hatchingDate = World.getDate();
		}

		/**
		 * Overrides parent's method.
		 */
		@Override
		public boolean checkDeath(String causeOfDeath) {
			if (causeOfDeath==null) {
				//Check the effects
				if (checkMortalityEffect()) {
					return super.checkDeath("mortalityEffect");
				}
				// Survival scales with how well today's needs above basal metabolism were met. Let
				// f = (obtained - bmr)/(required - bmr). At f=1 the daily death probability is 1 -
				// s^(1/T). At f=0 it rises to bmrDeathProbability. If required equals
				// metabolicRate, f divides by zero.
				double survivalProbability=1-
						(Double)Config.getParameter("Animal_bmrDeathProbability")*
							Math.pow((
									(1-Math.pow((Double)Config.getParameter("Animal_desiredSurvivalProbability"), 
											1/(Double)Config.getParameter("Animal_juvenileDesiredSurvivalTime"))
											) 
										/ (Double)Config.getParameter("Animal_bmrDeathProbability")), 
						(energyObtained-metabolicRate)/
									(animalEnergyRequirements-metabolicRate));
				if (Config.getGenerator().nextDouble()>survivalProbability) {
					return super.checkDeath("badCondition");
				}
				return false;
			}
			else {return super.checkDeath(causeOfDeath);}
		}
		
		/**
		 * Checks the nestling survival effect.
		 * @param effect - probability of the effect.
		 * @return If nestling should die or not.
		 */
		public boolean checkSurvivalEffect (double effect) {
			if (Config.getGenerator().nextDouble() < effect) {
				return checkDeath("NestlingsSurvivalEffect");
			}
			return false;
		}
		
		/**
		 * Nestlings do not search for food.
		 */
		@Override
		public void findFood() {
		}

		/**
		 * Changes state to "Adult".
		 */
		@Override
		public Agent.AgentState changeState() {	
			HashMap<String, Object> parameters=new HashMap<String, Object>();
			parameters.put("stateName", "Adult");
			return createAgentState(parameters);
		}
	}
	
	/**
	 * The core adult state of animal agent.
	 */
	public abstract class Adult extends AnimalState {
		public Set<Resource> resourcesForNest;
		public double incubationForNest;
		public double nestRequirements;
		public boolean incubationRequired;
		private SeasonalActivity activity;
		/**
		 * True while the animal is still growing; cleared once it has energy reserves.
		 */
		public boolean growing;
		/**
		 * Date when the last brood ended, used for calculating the renesting interval.
		 */
		public Calendar lastBroodEnd;
		/**
		 * Number of days between the end of the last brood and the next nest. See lastBroodEnd.
		 */
		public Integer lastRenestingInterval;

		/**
		 * Adult creates adult state.
		 * @param parameters Should include activity type.
		 */
		public Adult(HashMap<String, Object> parameters) {
			super(parameters);
			if (!parameters.containsKey("activityName")) {
				parameters.put("activityName", "OffSeason");
			}
			activity = createSeasonalActivity(parameters);
			incubationRequired = false;
			incubationForNest = 0.0;
			resourcesForNest = new HashSet<Resource>();
			setNestLeavingDate();
			growing = true;
			lastBroodEnd = null;
			lastRenestingInterval = null;
		}
		
		/**
		 * Concretizes kinds of death for adults.
		 * Overrides parent's method.
		 */
		@Override
		public boolean checkDeath(String causeOfDeath) {
			if (causeOfDeath==null) {
				//Check the effects
				if (checkMortalityEffect()) {
					return super.checkDeath("mortalityEffect");
				}
				if (checkIfShot()) {
					return super.checkDeath("shooting");
				}
				if (growing) {
					double survivalProbability=1-
							(Double)Config.getParameter("Animal_bmrDeathProbability")*
								Math.pow((
										(1-Math.pow((Double)Config.getParameter("Animal_desiredSurvivalProbability"), 
												1/(Double)Config.getParameter("Animal_juvenileDesiredSurvivalTime"))
												) 
											/ (Double)Config.getParameter("Animal_bmrDeathProbability")), 
							(energyObtained-metabolicRate)/
										(animalEnergyRequirements-metabolicRate));
					// Below the minimal bodyweight a growing adult dies for certain this step.
					if (getBodyweight() < (Double)Config.getParameter("Adult_minimalBodyweight")) {
						survivalProbability = 0.0;
					}					
					if (Config.getGenerator().nextDouble()>survivalProbability) {
						return super.checkDeath("starvation");
					}
				}
				else {
					// Mature adults survive on a logistic curve in bodyweight centred on
					// Adult_deathProbability2 times basal mass, with a width of
					// Adult_deathProbability1.
					double survivalProbability = 1 / (1 + Math.exp((-getBodyweight() + 
							(Double)Config.getParameter("Adult_deathProbability2") * maxBasalEnergy / 
							(Double)Config.getParameter("Animal_massToBasalEnergy")) / 
								(Double)Config.getParameter("Adult_deathProbability1")));
					if (Config.getGenerator().nextDouble()>survivalProbability) {
						return super.checkDeath("lowBodyweight");
					}
				}
			}
			else { 
				return super.checkDeath(causeOfDeath);
			}
			return false;
		}
		
		/**
		 * @return Is animal shot?
		 */
		public boolean checkIfShot() {
			return false;
		}
		
		/**
		 * Resets the daily values of the adult state.
		 */
		public void reset() {
			resourcesForNest.clear();
			incubationForNest = 0.0;
			nestRequirements = 0.0;
			incubationRequired = false;
			// Growth is treated as finished once any energy reserves exist. The flag is never set
			// back to true.
			if (growing && energyReserves > 0) {
				growing = false;
			}
			lastRenestingInterval = null;
			super.reset();
		}
		
		/**
		 * Resets information on last date when brood ended (see lastBroodEnd).
		 */
		public void resetLastBroodEnd()	{
			lastBroodEnd = null;
		}
		
		/**
		 * Handles messages about feeding, incubation, partnership and nests.
		 * 
		 * @param  m Received message.
		 * @return Reply message or null.
		 */
		@Override
		public Message readMessage(Message m) {
			/* Request for food for the nest.
			 */
			if (m.topic.equalsIgnoreCase("feeding")) {
				return new Message(getId(), m.senderId, "re:feeding", m, resourcesForNest);
			}
			/* Request for incubation of the nest.
			 */
			else if (m.topic.equalsIgnoreCase("incubation")) {
				return new Message(getId(), m.senderId, "re:incubation", m, incubationForNest);
			}
			/* Partnership request.
			 * Attachment of the reply: territory information
			 */
			else if (m.topic.equalsIgnoreCase("partner")) {
				// Partnership only if the animal has neither a partner nor a nest.
				if (getPartner() == null && getNest() == null) {
					partnerId = m.senderId;
					// Add the partner id to the agent's contact list
					addToContactList(partnerId);
					return new Message(getId(), m.senderId, "re:partner", m, getTerritory());
				}
				else {
					return new Message(getId(), m.senderId, "re:partner", m, null);
				}
			}
			/* Reply to partnership request, fixes the territory.
			 */
			else if (m.topic.equalsIgnoreCase("re:partner")) {
				if (m.attachment != null) {
					partnerId = m.senderId;
					// Add the partner id to the agent's contact list
					addToContactList(partnerId);
					assignTerritory(m.attachment);
				}
				return null;
			}
			/* Nest properties sent by the partner.
			 */
			else if (m.topic.equalsIgnoreCase("nest")) {
				if (getNest()==null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> nestProperties = (HashMap<String, Object>) m.attachment;
					// The receiver writes its own id into the nest properties, so both parents are
					// recorded before re:nest creates the nest.
					nestProperties.put("maleOwnerId", getId());
					return new Message(getId(), m.senderId, "re:nest", m, 
							nestProperties);
				}
				else {return new Message(getId(), m.senderId, "re:nest", m, false);}
			}
			/* Confirmation of the nest: creates the nest.
			 */
			else if (m.topic.equalsIgnoreCase("re:nest")) {
				// A partner that already has a nest answers false, and no nest is made.
				if (Boolean.FALSE.equals(m.attachment)) {
					return null;
				}
				// The sender of "nest" creates and launches the nest, then tells the partner its
				// id through "our_nest".
				Nest myNest = World.Instance().speciesFactory.createNest((HashMap<String, Object>) m.attachment);
				nestId = myNest.getId();
				nestingAttempts++;
				addToContactList(nestId);
				myNest.launchMe();
				sendMessage(new Message(getId(), m.senderId, "our_nest", nestId));
				return null;
			}
			/* Removes the sender from the contacts when it leaves or dies.
			 * Attachment: null.
			 */
			else if (m.topic.equalsIgnoreCase("dead_agent") || m.topic.equalsIgnoreCase("remove_agent")) {
				removeFromContacts(m.senderId);
				return super.readMessage(m);
			}
			/* Reply from a dead partner: if it was a nest message, the nest is created anyway.
			 */
			else if (m.topic.equalsIgnoreCase("re:dead")) {
				// If the partner died before answering a nest proposal, the nest is still created
				// from the original attachment, without a male owner, and the nesting attempt is
				// not counted.
				if (m.inReplyTo.topic.equalsIgnoreCase("nest")) {
					Nest myNest = World.Instance().speciesFactory.createNest((HashMap<String, Object>) m.inReplyTo.attachment);
					nestId = myNest.getId();
					addToContactList(nestId);
					myNest.launchMe();
					return null;
				}
				return super.readMessage(m);
			}
			/* The partner created the common nest.
			 */
			else if (m.topic.equalsIgnoreCase("our_nest")) {
				nestId = (Long)m.attachment;
				nestingAttempts++;
				addToContactList(nestId);

				return new Message(getId(), m.senderId, "re:our_nest", m);
			}
			else if (m.topic.equalsIgnoreCase("re:our_nest")) {
					return null;
			}
			else if (m.topic.equalsIgnoreCase("breeding_success")) {
				successfulBroods++;
				return new Message(getId(), m.senderId, "re:breeding_success", m);
			}
			else {return super.readMessage(m);}

		}
		
		/**
		 * Removes the partner or nest IDs when the sender reports it died or was removed.
		 */
		private void removeFromContacts(long senderId) {
			// Both conditionals are false when the id is null, so a null partner or nest is left
			// untouched. Otherwise the id is cleared only if it matches the sender.
			if (partnerId==null ? partnerId == null : senderId==partnerId) {
				partnerId = null;
			}
			if (nestId==null ? nestId == null : senderId==nestId) {
				nestId = null;
			}
		}

		/**
		 * @return Information about place occupied by animal.
		 */
		public abstract Object getTerritory();

		/**
		 * Overrides parent's method in order to provide information about seasonal activity and renesting.
		 */
		@Override
		public Signature getSignature() {
			Signature mySignature = super.getSignature();
			mySignature.addPrimitiveField("activity", "text", "'" + getActivityName() + "'");
			mySignature.addPrimitiveField("renesting", "integer", String.valueOf(lastRenestingInterval));
			return mySignature;
		}
		
		/**
		 * Switches to the next seasonal activity and conducts it.
		 */
		public void conductSeasonalActivity() {
			activity = activity.nextSeasonalActivity();
			activity.conduct();
		}
		
		/**
		 * Realizes object creation of required class extended from SeasonalActivity.
		 * @param parameters - hashmap with name of required class.
		 */
		public abstract SeasonalActivity createSeasonalActivity(HashMap<String, Object> parameters);
		
		/**
		 * Provides feeding and incubation requirements from the assigned nest.
		 */
		public void acceptNestFoodRequirements (Message m) {
			//If incubation or feeding effect, the message is ignored; each effect is drawn
			//against its magnitude, as in checkFeedingEffect
			if (checkFeedingEffect()) {
				return;
			}
			if (m.topic.equalsIgnoreCase("incubation")) {
				if (effectsMagnitude.containsKey("incubationEffect") && Config.getGenerator().nextDouble() < effectsMagnitude.get("incubationEffect")) {
					return;
				}
				incubationRequired = true;
			}
			else if (m.topic.equalsIgnoreCase("feeding")) {
				if (effectsMagnitude.containsKey("feedingNestlingsEffect") && Config.getGenerator().nextDouble() < effectsMagnitude.get("feedingNestlingsEffect")) {
					return;
				}
				nestRequirements = (double)m.attachment;
			}
		}
		
		/**
		 * Adds the requirements for feeding the nest to the animal's personal requirements.
		 */
		public void addNestFoodRequirements () {
			foodRequirements += nestRequirements;
		}
		
		/**
		 * Fills resources collection selected for nestlings with today's resources
		 * that are not needed to reach the desired energy level.
		 */
		@Override
		public void chooseResourcesForNestlings() {
			double resourcesEnergy=0;
			for (Resource r : todaysResources) {
				resourcesEnergy+=r.energyContent*r.amount;
			}
			double foodForNestlings=0;
			// Only energy above the animal's own remaining need is offered to the nest, capped at
			// nestRequirements. The same proportion is split from every resource.
			if (resourcesEnergy>calculateMinimumEnergyRequired() && resourcesEnergy>0) {
				if(resourcesEnergy-calculateMinimumEnergyRequired()>=nestRequirements) {
					foodForNestlings=nestRequirements;
				}
				else {
					foodForNestlings = resourcesEnergy-calculateMinimumEnergyRequired();
				}			
				double resourceNestProportion = foodForNestlings/resourcesEnergy;
				for (Resource r : todaysResources) {
					resourcesForNest.add(r.splitResource(resourceNestProportion*r.amount));
				}
			}
		}
		
		
		/**
		 * Calculates reproduction buffer and activities related energy losses.
		 * Overrides parent's method.
		 */
		@Override
		public void calculateFoodRequirements() {
			// Evaluate amount of energy needed for reproduction.
			activity.calculateReproductionBuffer();
			// Evaluate amount of energy needed for active movement.
			calculateActivityEnergy();
			super.calculateFoodRequirements();
		}
		
		/**
		 * Sets activity energy based on the current state of animal.
		 */
		public void calculateActivityEnergy() {
			activityEnergy = (double)Config.getParameter(getStateClass().getSimpleName() + "_activityEnergy");
		}
		
		public String getActivityName() {
			return activity.getClass().getSimpleName();
		}
		
		/**
		 * Assign territory information for the animal.
		 * @param territory Territory to assign.
		 */
		public abstract void assignTerritory(Object territory);
		
		/**
		 * Return territory to zero state.
		 */
		public abstract void abandonTerritory();
		
		/**
		 * Actual breeding condition. Implemented in state classes.
		 * @return True if the animal is in breeding condition.
		 */
		public abstract boolean checkBreedingCondition();
		
		/**
		 * Animal behaviour related to breeding season.
		 * @abstract
		 */
		public abstract class SeasonalActivity {
			public double reproductionBufferSum;
			public double reproductionBufferSize;
			
			/**
			 * Creates the seasonal activity.
			 * @param parameters 
			 */
			public SeasonalActivity(HashMap<String, Object> parameters) {
			}
			
			public void conduct() {
				//Passive behaviour
			}
			
			/**
			 * Decides what activity the agent will have next.
			 * @return SeasonalActivity object.
			 */
			public SeasonalActivity nextSeasonalActivity() {
				return this;
			}
			
			/**
			 * Indicates whether the current date is within the breeding season.
			 * @return True if the agent is in season, false otherwise.
			 */
			public boolean inSeason() {
				// Both bounds are exclusive. The season covers the days strictly between the start
				// and end day of the year.
				if (World.getDate().get(Calendar.DAY_OF_YEAR)>(Integer)Config.getParameter("SeasonalActivity_startOfSeason") &&
						World.getDate().get(Calendar.DAY_OF_YEAR)<(Integer)Config.getParameter("SeasonalActivity_endOfSeason")) {
					return true;
				}
				return false;
			}
			
			/**
			 * Adds the filled part of today's reproduction buffer to the accumulated sum.
			 */
			public void loadReproductionBuffer() {
				reproductionBufferSum += reproductionBufferSize-reproductionBuffer;
			}
			
			public void calculateReproductionBuffer() {
				//To be utilised specifically
			}

		}
		
		public class OffSeason extends SeasonalActivity {

			/**
			 * Ends the partnership and abandons the territory.
			 * @param parameters
			 */
			public OffSeason(HashMap<String, Object> parameters) {
				super(parameters);
				//Terminate the partnership by sending "remove_agent"
				if (partnerId!=null) {
					sendMessage(new Message(getId(),partnerId,"remove_agent"));
				}
				//Abandon territory if agent was settled
				if (hasTerritory())	{
					abandonTerritory();
				}
				partnerId = null;
				resetLastBroodEnd();
			}
			
			/**
			 * The agent remains in OffSeason until it can start breeding.
			 */
			@Override
			public SeasonalActivity nextSeasonalActivity() {
				// Animals laid in an earlier year that are in breeding condition start the breeding season
				// - resets the pesticide records and creates new activity.
				if (layingDate.get(Calendar.YEAR)<World.getDate().get(Calendar.YEAR) && 
						checkBreedingCondition() &&
						inSeason()) {
					HashMap<String, Object> para = new HashMap<String, Object>();
					if (mySex == Sex.MALE) {
						para.put("activityName", "FindTerritory");
					}
					else {
						para.put("activityName", "FindPartner");
					}
					resetPesticides();
					return createSeasonalActivity(para);
				}
				return this;
			}
		}
		
		public class WaitingMale extends SeasonalActivity {
			
			public WaitingMale(HashMap<String, Object> parameters) {
				super(parameters);
			}
			
			/**
			 * Looks for a territory again if it was lost, or goes off season after the season and the nest end.
			 */
			@Override
			public SeasonalActivity nextSeasonalActivity() {
				HashMap<String, Object> para = new HashMap<String, Object>();
				if(inSeason() && !hasTerritory() && checkBreedingCondition()) {
					para.put("activityName", "FindTerritory");
				}
				else if (inSeason() || getNest() != null){
					return this;
				}
				else {
					para.put("activityName", "OffSeason");
				}
				return createSeasonalActivity(para);
			}
			
		}
		
		public class FindTerritory extends SeasonalActivity {
			
			public FindTerritory(HashMap<String, Object> parameters) {
				super(parameters);
			}
			
			/**
			 * The state proceeds searching while the animal has no territory.
			 */
			@Override
			public SeasonalActivity nextSeasonalActivity() {
				HashMap<String, Object> para =new HashMap<String, Object>();
				if (inSeason()) {
					if (!hasTerritory()) {
						return this;
					}
					else {
						para.put("activityName", "WaitingMale");
					}
				}		
				else {
					para.put("activityName", "OffSeason");
				}
				return createSeasonalActivity(para);
				
			}
		}
		
		public class FindPartner extends SeasonalActivity {
			
			public FindPartner(HashMap<String, Object> parameters) {
				super(parameters);
			}
			
			@Override
			public SeasonalActivity nextSeasonalActivity() {
				HashMap<String, Object> para =new HashMap<String, Object>();
				if (inSeason()) {
					if (getPartner() == null) {
						return this;
					}
					else {
						para.put("activityName", "Reproduce");
					}
				}
				else {
					para.put("activityName", "OffSeason");
				}
				return createSeasonalActivity(para);
				
			}
			
			/**
			 * Sends a partnership request to the given animal.
			 * @param partner
			 */
			public void informPartner(long partner) {
				Message m = new Message(getId(), partner, "partner");
				sendMessage(m);
			}
		}
		
		/**
		 * Preparation of the eggs and the nest.
		 * @abstract
		 */
		public abstract class Reproduce extends SeasonalActivity {

			/**
			 * Flag indicates that the egg preparing process is finished.
			 */
			public boolean reproductionFinished;
			/**
			 * Collection containing the energy of each egg.
			 */
			public LinkedList<Double> eggsWeights = new LinkedList<Double>();
			/**
			 * Number of eggs already prepared.
			 */
			public int numberOfEggsPrepared;
			
			public Reproduce(HashMap<String, Object> parameters) {
				super(parameters);
				reproductionFinished=false;
				numberOfEggsPrepared=0;
				setEggsWeights();
			}
			
			public void conduct() {
				// At most one egg is prepared per day. An egg costs its energy times (1 +
				// eggCost), and the egg is only made when the buffer sum exceeds that strictly.
				double currentEggEnergyAndCostSum = 
						eggsWeights.get(numberOfEggsPrepared) * 
						(1+(Double)Config.getParameter("Reproduce_eggCost"));
				if (currentEggEnergyAndCostSum < reproductionBufferSum) {
					reproductionBufferSum -= currentEggEnergyAndCostSum;
					// Prepare the next egg.
					numberOfEggsPrepared++;
					if (numberOfEggsPrepared >= eggsWeights.size()) {
						reproductionFinished = true;
					}
				}
				// If animal prepared all eggs.
				if (reproductionFinished) {
					// Whatever is left in the buffer returns to reserves, and the nest proposal
					// goes to the partner. If partnerId is null here, the message has no
					// recipient.
					energyReserves+=reproductionBufferSum;
					reproductionBufferSum = 0;
					// Send the prepared nest to the partner.
					sendMessage(new Message(getId(), partnerId, "nest", prepareNest()));
					// Calculate the renesting interval.
					if (lastBroodEnd != null) {
						lastRenestingInterval = World.calculateDateDifference(lastBroodEnd);
						// An interval longer than the season length is only logged as a warning.
						// It stays recorded and appears in the signature.
						if (lastRenestingInterval > ((Integer) Config.getParameter("SeasonalActivity_endOfSeason"))
								- ((Integer) Config.getParameter("SeasonalActivity_startOfSeason"))) {
							try {
								throw new SkyPigException("Renesting interval longer than breeding season.");
							} catch (SkyPigException ex) {World.log(Level.WARNING, 
									Config.getLogInfo(), ex);
							}
						}
						lastBroodEnd = null;
					}
				}
			}

			/**
			 * Sets the daily reproduction buffer while the accumulated energy is not enough for all eggs.
			 */
			public void calculateReproductionBuffer() {
				double energyRequiredForEggs = 0;
				
				for (double d : eggsWeights) {
					energyRequiredForEggs+=d*(1+(Double)Config.getParameter("Reproduce_eggCost"));
				}
				// The buffer is requested only while the accumulated sum is short of the total
				// cost of all the eggs.
				if (reproductionBufferSum < energyRequiredForEggs ) {
					reproductionBuffer = (double)Config.getParameter("Reproduce_reproductionBuffer");
					reproductionBufferSize = reproductionBuffer;
				}
			}
			
			/**
			 * Calculate and set predicted energy of each egg.
			 */
			public void setEggsWeights() {
				int numberOfEggs = getNumberOfEggs();
				for (int i = 0; i < numberOfEggs; i++) {
					double predictedBasalMass =	(Double)Config.getParameter("Egg_meanBodyweight")*
											(Double)Config.getParameter("Animal_massToBasalEnergy");
					eggsWeights.add(predictedBasalMass);
				}
			}		

			/**
			 * @return number of eggs
			 */
			public abstract int getNumberOfEggs();
			
			/**
			 * Prepares the nest properties.
			 * @return Nest properties to be sent to the partner
			 */
			public HashMap<String, Object> prepareNest() {
				HashMap<String, Object> para = new HashMap<String, Object>();
				para.put("stateName", "Eggs");
				para.put("femaleOwnerId", getId());
				para.put("eggsWeights", eggsWeights);
				for (String eff : effectsMagnitude.keySet()) {
					para.put(eff, effectsMagnitude.get(eff));
				}
				return para;
			}
			
			/**
			 * Waits for the nest, or leaves reproduction after the season or without a partner.
			 */
			@Override
			public SeasonalActivity nextSeasonalActivity() {
				HashMap<String, Object> para =new HashMap<String, Object>();
				if (getNest()!=null) {
					para.put("activityName", "WaitingFemale");
					return createSeasonalActivity(para);
				}
				else if (!inSeason()) {
					para.put("activityName", "OffSeason");
					return createSeasonalActivity(para);
				}
				// The partner was lost.
				else if (partnerId==null)
				{
					para.put("activityName", "FindPartner");
					return createSeasonalActivity(para);
				}
				return this;				
			}
		}
		
		public class WaitingFemale extends SeasonalActivity {

			public WaitingFemale(HashMap<String, Object> parameters) {
				super(parameters);
			}

			/**
			 * Doing nothing.
			 */
			@Override
			public void conduct() {
			}

			@Override
			public SeasonalActivity nextSeasonalActivity() {
				HashMap<String, Object> para = new HashMap<String, Object>();
				// The nest is gone.
				if (getNest() == null) {
					if (inSeason()) {
						if (getPartner() != null) {
							para.put("activityName", "Reproduce");
							// The brood's end is stamped when the nest disappears while the pair
							// is intact. The next Reproduce uses it to measure the renesting
							// interval.
							lastBroodEnd = World.getDate();
						} else if (checkBreedingCondition()) {
							para.put("activityName", "FindPartner");
						} else {
							return this;
						}
					} else {
						para.put("activityName", "OffSeason");
					}
					return createSeasonalActivity(para);
				}
				return this;
			}

		}
	}
	
	private final Calendar layingDate;
	private Sex mySex;
	private Long partnerId;
	private Long nestId;
	private double foodRequirements;
	private double animalEnergyRequirements;
	private double energyObtained;
	/**
	 * Actual storage of energy(measured in Joules) as fat.
	 */
	private double energyReserves;
	/**
	 * Amount of energy depending on body weight used to support basic metabolism.
	 */
	private double basalEnergy;
	/**
	 * Maximum energy that could be stored and used by animal, measured in Joules.
	 */
	private double maxReserves;
	/**
	 * Maximum basal energy of the animal.
	 */
	private double maxBasalEnergy;
	private double maxReservesStoreSpeed;
	
	/**
	 * Fixes all resources gained today.
	 */
	private HashSet<Resource> todaysResources;
	/**
	 * Amount of every pesticide gained by an animal after previous feeding
	 */
	private HashMap<String, Double> pesticides;
	/**
	 * Counts maximum doses of the pesticides in the body 
	 */
	private HashMap<String, Double> maxPesticides;
	/**
	 * Counts sum of days of exposure of the pesticides in the body 
	 */
	private HashMap<String, Integer> exposureTime;
	/**
	 * Counts cumulative doses of the pesticides in the body 
	 */
	private HashMap<String, Double> cumulativePesticides;
	/**
	 * Collection of pesticides proportions in the body for last few days 
	 */
	private HashMap<String, LinkedList<Double>> pesticidesForEffects;
	/**
	 * Desired energy calculated once in calculateMinimumEnergyRequired()
	 */
	private Double desiredEnergy;
	private Calendar hatchingDate;
	private Calendar nestLeavingDate;
	/**
	 * Collection which keeps information about
	 * the effects of pesticides
	 */
	private HashMap<String, Boolean> effects;
	/**
	 * Collection keeping amplitudes of the effects
	 */
	private HashMap<String, Double> effectsMagnitude;
	/**
	 * Number of successful broods.
	 */
	private int successfulBroods;
	/**
	 * Number of nesting attempts.
	 */
	private int nestingAttempts;
	
	
	/**
	 * Constructor of newly created animal.
	 */
	public Animal(HashMap<String, Object> parameters) {
		layingDate = World.getDate();
		partnerId = null;
		nestId = null;
		foodRequirements = 0.0;
		energyObtained=0.0;
		todaysResources=new HashSet<Resource>();
		pesticides = new HashMap<String,Double>();
		maxPesticides = new HashMap<String,Double>();
		cumulativePesticides = new HashMap<String,Double>();
		exposureTime = new HashMap<String,Integer>();
		effects=new HashMap<String, Boolean>();
		effectsMagnitude = new HashMap<String, Double>();
		pesticidesForEffects = new HashMap<String, LinkedList<Double>>();
		successfulBroods = 0;
		nestingAttempts = 0;
		
		//Creates records about maximum amounts of the pesticides in the body
		for (String pesticide : (ArrayList<String>) Config.getParameter("Pesticides")) {
			maxPesticides.put(pesticide, (double)0);
			cumulativePesticides.put(pesticide, (double)0);
			exposureTime.put(pesticide, 0);
			
			//Creates pesticide list for making 
			//the information about the pesticides short-termed
			pesticidesForEffects.put(pesticide, new LinkedList<Double>());
			// The window is pre-filled with zeros to its configured length, so pollFirst and add
			// in managePesticides keep the size constant.
			for (int i = 1; i <= (Integer)Config.getParameter("Animal_pesticideEffectLength") ; i++) {
				if ((Integer)Config.getParameter("Animal_pesticideEffectLength") != null) {
					pesticidesForEffects.get(pesticide).add(0.0);
				}
			}
		}
		
		//Creates effects map
		for (String effect : (ArrayList<String>) Config.getParameter("Animal_pesticidesEffects")) {
			if (effect != null) {
				effects.put(effect, false);
				// Effects that share the prefix before the first underscore share one magnitude
				// entry.
				effectsMagnitude.put(effect.split("_")[0], 0.0);
				
			}
		}
		
		// Sets sex of the animal.
		if (parameters.get("sex") != null) {	
			setSex((String) parameters.get("sex"));
		}
		else {
			setSex();
		}
		
		double bodyweight;
		if (parameters.get("bodyweight") != null) {
			bodyweight = (Double)parameters.get("bodyweight");
		}
		else if (mySex.equals(Sex.FEMALE)) {
			bodyweight = (Double)Config.getParameter("Animal_meanFemaleMaxBodyweight") + 
			(Double)Config.getParameter("Animal_sdFemaleMaxBodyweight") * 
			Config.getGenerator().nextGaussian();
		}
		else {
			bodyweight = (Double)Config.getParameter("Animal_meanMaleMaxBodyweight") + 
			(Double)Config.getParameter("Animal_sdMaleMaxBodyweight") * 
			Config.getGenerator().nextGaussian();
		}
		// Distribution of the bodyweight to the different energy storages.
		maxReserves = (Double)Config.getParameter("Animal_proportionOfReserves") * 
				bodyweight * 
		(Double)Config.getParameter("Animal_massToEnergyReserves");
		maxBasalEnergy=((1-(Double)Config.getParameter("Animal_proportionOfReserves")) * 
				bodyweight * (Double)Config.getParameter("Animal_massToBasalEnergy"));
		// Daily amount of energy that can be stored in reserves.
		maxReservesStoreSpeed = (maxReserves - maxBasalEnergy) / 
			(Integer)Config.getParameter("Animal_timeOfEnergyStorage");
		
		HashMap<String, Object> para = new HashMap<String, Object>();
		// at_initialization must be present. A missing value unboxes null and throws.
		if (!(Boolean)parameters.get("at_initialization")) {
			// Newly laid egg
			energyReserves = 0.0;
			if (parameters.get("basalEnergy") != null) {
				basalEnergy = (double)parameters.get("basalEnergy");
			}
			else basalEnergy = ((Double)Config.getParameter("Egg_meanBodyweight") * 
					(Double)Config.getParameter("Animal_massToBasalEnergy"));
			para.put("stateName", "Egg");
		}
		else {
			// Adults created at initialization get a laying date in the past according to their age.
			if (parameters.get("age") != null) {
				layingDate.add(Calendar.DAY_OF_MONTH,-(int)parameters.get("age"));
			}
			else {
				// nextInt(max-min)+min gives an age from min up to max-1. max must exceed min, or
				// nextInt throws.
				int age = Config.getGenerator().nextInt((Integer)Config.getParameter("Animal_maxInitialisationAge")
						-(Integer)Config.getParameter("Animal_minInitialisationAge"))
						+(Integer)Config.getParameter("Animal_minInitialisationAge");
				layingDate.add(Calendar.DAY_OF_MONTH, -age);
			}
			// Initial adults get hatching and nest-leaving dates equal to the laying date, so the
			// "left nest" checks treat them as fledged.
			hatchingDate = (Calendar) layingDate.clone();
			nestLeavingDate = (Calendar) layingDate.clone();
			energyReserves = maxReserves;
			basalEnergy = maxBasalEnergy;
			para.put("stateName", "Adult");
		}

		super.initialiseState(createAgentState(para));
	}
	
	/** 
	* @return Number of days elapsed since the laying date.
	*/
	public int getDaysSinceLaying() {
		return World.calculateDateDifference(layingDate);
	}
	
	/** 
	* @return Laying date.
	*/
	public Calendar getDateOfLaying() {
		return (Calendar) layingDate.clone();
	}
	
	/**
	 * @return Number of days elapsed since the animal hatched, or -1 if it has not hatched.
	 */
	public int getDaysSinceHatching() {
		if (hatchingDate != null) {
			return World.calculateDateDifference(hatchingDate);
		}
		else {
			return -1;
		}
	}
	
	/** 
	* @return Number of days elapsed since leaving the nest.
	* If the animal didn't leave the nest yet, returns -1;
	*/
	public int getDaysSinceLeavingNest() {
		if (nestLeavingDate != null) {
			return World.calculateDateDifference(nestLeavingDate);
		}
		else {
			return -1;
		}
	}
	
	public void setNestLeavingDate() {
		if (nestLeavingDate == null) 
			nestLeavingDate = World.getDate();
	}

	public Sex getSex () {
		return mySex;
	}
	
	public double getBasalEnergy() {
		return basalEnergy;
	}
	
	public double getMaxBasalEnergy() {
		return maxBasalEnergy;
	}
	
	public HashMap<String, Double> getMaxPesticides() {
		HashMap<String, Double> mp = new HashMap<String, Double>();
		for(Map.Entry<String, Double> e : maxPesticides.entrySet()) {
                        mp.put(new String(e.getKey()), new Double(e.getValue()));
		}
		return mp;
	}
	
	public HashMap<String, Double> getCumulativePesticides() {
		HashMap<String, Double> cp = new HashMap<String, Double>();
		for(Map.Entry<String, Double> e : cumulativePesticides.entrySet()) {
                        cp.put(new String(e.getKey()), new Double(e.getValue()));
		}
		return cp;
	}
	
	public HashMap<String, Double> getPesticides() {
		HashMap<String, Double> pest = new HashMap<String, Double>();
		for(Map.Entry<String, Double> e : pesticides.entrySet()) {
                        pest.put(new String(e.getKey()), new Double(e.getValue()));
		}
		return pest;
	}
	
	public HashMap<String, Integer> getExposureTime() {
		HashMap<String, Integer> et = new HashMap<String, Integer>();
		for(Map.Entry<String, Integer> e : exposureTime.entrySet()) {
                        et.put(new String(e.getKey()), new Integer(e.getValue()));
		}
		return et;
	}
	
	/**
	 * @return ID of animal's partner if it is still in the World, null otherwise.
	 */
	public Long getPartner() {
		if (partnerId!=null) {
			if (World.Instance().getAgent(partnerId) != null) {
				return partnerId;
			}
			else
				return null;
		}
		else {
			return null;}
	}

	/**
	 * @return Approximate bodyweight of animal.
	 */
	public double getBodyweight() {
		return basalEnergy/(Double)Config.getParameter("Animal_massToBasalEnergy")
						+energyReserves/(Double)Config.getParameter("Animal_massToEnergyReserves");
	}
	
	/**
	 * @return Remaining energetic requirements of the day.
	 */
	public double getFoodRequirements() {
		return foodRequirements;
	}

	/**
	 * @return Energetic requirements of animal calculated at the beginning of the day.
	 */
	public double getAnimalEnergyRequirements() {
		return animalEnergyRequirements;
	}
	

	/**
	 * @return ID of animal's nest if it is still in the World, null otherwise.
	 */
	public Long getNest() {
		if (nestId!=null) {
			if (World.Instance().getAgent(nestId) != null)
				return nestId;
			else 
				return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * @return true if it has a territory
	 */
	public abstract boolean hasTerritory();
	
	public double getEnergyObtained() {
		return energyObtained;
	}
	
	/**
	 * Decreases the remaining food requirements by the energy of the obtained resource.
	 */
	public void modifyFoodRequirements (Resource obtainedResource) {
			if (obtainedResource!=null) {
				// A resource within Config_precision of the remaining need counts as fully
				// satisfying it, so leftovers from rounding do not keep the requirement just above
				// zero.
				if (obtainedResource.energyContent * obtainedResource.amount >= getFoodRequirements() - (Double)Config.getParameter("Config_precision")) {
					foodRequirements = 0;
				}
				else {
					foodRequirements -= obtainedResource.energyContent*obtainedResource.amount;
				}
		}
	}
	
	/**
	 * Sets a random sex.
	 */
	private void setSex () {
		if(Config.getGenerator().nextBoolean()) {
			mySex = Sex.FEMALE;
		}
		else
		{
			mySex = Sex.MALE;
		}
	}
	
	/**
	 * Setting Sex property according to string parameter
	 */
	private void setSex (String sex) {
		// Any other string leaves mySex unset, and the bodyweight step that follows dereferences
		// it.
		if (sex.equalsIgnoreCase("MALE")) {
			mySex = Sex.MALE;
		}
		else if (sex.equalsIgnoreCase("FEMALE")) {
			mySex = Sex.FEMALE;
		}
	}
	
	/**
	 * Getter for number of successful broods per season.
	 * Allows monitoring of the effects of pesticides
	 */
	public int getSuccessfulBroods() {
		return successfulBroods;
	}
	
	/**
	 * Getter for number of nesting attempts per season.
	 * Allows monitoring of the effects of pesticides
	 */
	public int getNestingAttempts() {
		return this.nestingAttempts;
	}
	
	/**
	 * Reseter for successfulBroods field.
	 */
	public void resetSuccessfulBroods() {
		successfulBroods = 0;
	}
	
	/**
	 * Reseter for nestingAttempts field.
	 */
	public void resetNestingAttempts() {
		nestingAttempts=0;
	}
	
	/**
	 * Resets the daily values common for all states.
	 */
	private void resetAnimal() {
		foodRequirements = 0.0;
		energyObtained = 0.0;
		todaysResources.clear();
		animalEnergyRequirements = 0.0;
		// Reset successful broods and nesting attempts data at the beginning of season.
		if (World.getDate().get(Calendar.DAY_OF_YEAR) == ((Integer)Config.getParameter("SeasonalActivity_startOfSeason")) +1) {
			resetSuccessfulBroods();
			resetNestingAttempts();
		}
	}
	
	/**
	 * Prepares the signature of the animal including
	 * the information about the pesticides in the body
	 * @return Signature of the animal
	 */
	@Override
	public Signature getSignature() {
		Signature newSignature = super.getSignature();
		newSignature.addPrimitiveField("sex", "text", "'" + mySex.toString() + "'");
		newSignature.addPrimitiveField("bodyweight", "double precision", Double.toString(getBodyweight()));
		newSignature.addPrimitiveField("basalEnergy", "double precision", 
				Double.toString(basalEnergy / (Double)Config.getParameter("Animal_massToBasalEnergy")));
		newSignature.addPrimitiveField("energyReserves", "double precision", 
				Double.toString(energyReserves / (Double)Config.getParameter("Animal_massToEnergyReserves")));
		newSignature.addPrimitiveField("foodRequirements", "double precision", Double.toString(foodRequirements));
		newSignature.addPrimitiveField("energyObtained", "double precision", Double.toString(energyObtained));
		newSignature.addPrimitiveField("animalEnergyRequirements", "double precision", Double.toString(animalEnergyRequirements));
		if (partnerId != null) {
			newSignature.addPrimitiveField("partner", "bigint", Long.toString(partnerId));
		}
		else {
			newSignature.addPrimitiveField("partner", "bigint", "null");
		}
		if (nestId != null) {
			newSignature.addPrimitiveField("nest", "bigint", Long.toString(nestId));
		}
		else {
			newSignature.addPrimitiveField("nest", "bigint", "null");
		}
		
		newSignature.addPrimitiveField("agesincelaying", "integer", Integer.toString(getDaysSinceLaying()));
		newSignature.addPrimitiveField("agesincehatching", "integer", Integer.toString(getDaysSinceHatching()));
		newSignature.addPrimitiveField("agesinceleavingnest", "integer", Integer.toString(getDaysSinceLeavingNest()));
		
		// Stores information about the animal's pesticides, one row per pesticide.
		for(String pesticide : pesticides.keySet()) {
			Signature pestSignature = new Signature(this);
			// One row per pesticide still in the body, keyed by the owner id and the pesticide
			// name.
			pestSignature.setTableName((String)Config.getParameter("Animal_pesticideTableName"));
			// Identifies the owner
			pestSignature.addPrimitiveField("id", "bigint", Long.toString(getId()));
			// Pesticide name
			pestSignature.addPrimitiveField("pesticide", "text", "'" + pesticide + "'");
			// Amount of pesticide in the body.
			pestSignature.addPrimitiveField("amount", "double precision", 
					Double.toString(pesticides.get(pesticide)));
			
			// Creates a composite primary key
			pestSignature.addPrimaryKey("id");
			pestSignature.addPrimaryKey("pesticide");
			
			newSignature.addInternalObject(pestSignature);
		}
		return newSignature;
	}

	
}
