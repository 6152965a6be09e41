package model.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * LandscapeUnit is a geographical area, with defined resources that are present in this area. No matter what resources are present here, the landscape unit is a static agent which does nothing in
 * the course of time.
 */
public abstract class LandscapeUnit extends Agent {
	/**
	 * Class describing state of the landscape unit - constitutes the representation of the vegetation, agricultural activities and their influence on resources. Vegetation is defined by harvesting and
	 * ploughing days.
	 */
	public abstract class Vegetation extends AgentState {
		/**
		 * name of the vegetation state
		 */
		public String name;
		/**
		 * type of the agricultural activity conducted on the agent (afterHarvest, afterSowing)
		 */
		public String agriculturalTime;
		/**
		 * planned ploughing day
		 */
		public Integer ploughingDay;
		/**
		 * sowing day
		 */
		public Integer sowingDay;
		/**
		 * planned harvesting day, defined only if the vegetation has to be harvested before the next vegetation sowing
		 */
		public Integer harvestingDay;
		/**
		 * sowing day of the next vegetation type
		 */
		public Integer nextVegetationSowingDay;
		/**
		 * false while the landscape unit lies fallow outside its crop rotation
		 */
		public boolean inCropRotation;
		/**
		 * true if the landscape unit is currently in the middle of the growing season
		 */
		public boolean seasonIncomplete;

		/**
		 * Constructor. Sowing day is today's day of the year.
		 */
		public Vegetation(HashMap<String, Object> parameters) {
			super();
			name = (String) parameters.get("stateName");
			// Clearing first makes initialiseResources rebuild the resource set for this
			// vegetation type.
			resources.clear();
			seasonIncomplete = true;
			if (name.equalsIgnoreCase("Fallow")) {
				inCropRotation = false;
			} else {
				inCropRotation = true;
			}

			initialiseResources(getListOfResources());

			sowingDay = World.getDate().get(Calendar.DAY_OF_YEAR);

			if (parameters.containsKey("nextVegetationSowingDay")) {
				// When coming from a previous state, that state's next sowing day is kept so
				// fallow ends on the day the next crop is sown.
				nextVegetationSowingDay = (Integer) parameters.get("nextVegetationSowingDay"); // taken over from the previous vegetation state
			} else {
				setHarvestAndNextSowingDay();
			}

			setPloughingDay();
			sow(); // tillage -> sowing
		}

		// chooses the harvesting day of this vegetation and the sowing day of the next one within their configured windows
		private void setHarvestAndNextSowingDay() {
			Integer harvestingDayStart = (Integer) Config.getParameter(name + "_harvestingDayStart");
			Integer harvestingDayEnd = (Integer) Config.getParameter(name + "_harvestingDayEnd");
			Integer sowingDayStart = (Integer) Config.getParameter(myRotation.getNextVegetationName() + "_sowingDayStart");
			Integer sowingDayEnd = (Integer) Config.getParameter(myRotation.getNextVegetationName() + "_sowingDayEnd");
			if (harvestingDayEnd == null || harvestingDayStart == null) {
				harvestingDay = null;
			}
			if (sowingDayEnd == null || sowingDayStart == null) {
				nextVegetationSowingDay = null;
			}
			if (harvestingDayEnd != null && harvestingDayStart != null && sowingDayStart == null && sowingDayEnd == null) { // only harvest defined
				// constraints (before / between start and end)
				harvestingDay = chooseRandomInt(harvestingDayStart, harvestingDayEnd);
			}
			if (sowingDayEnd != null && sowingDayStart != null && harvestingDayStart == null && harvestingDayEnd == null) { // only sowing defined
				// constraints
				nextVegetationSowingDay = chooseRandomInt(sowingDayStart, sowingDayEnd);
			}
			if (sowingDayEnd != null && sowingDayStart != null && harvestingDayStart != null && harvestingDayEnd != null) { // both defined
				// Rejects windows where the next sowing would end less than two days after harvest
				// can start, but only when that sowing ends late in the year; early sowing ends
				// are taken as falling in the following year.
				if (sowingDayEnd - harvestingDayStart < 2 && sowingDayEnd > (Integer) Config.getParameter("Vegetation_halfYear")) {
					World.log(Level.SEVERE, "Incorrect input for agricultural activities: mismatch between {0}_harvestingDayStart and {1}_sowingDayEnd.", new Object[] { name, myRotation.getNextVegetationName() });
					throw new Error("Incorrect input for agricultural activities: mismatch between "
							+ name + "_harvestingDayStart and " + myRotation.getNextVegetationName() + "_sowingDayEnd.");
				}
				// Windows that do not overlap, including ones wrapping past the year end, need no
				// ordering between the two draws. A sowing window that wraps past the year end from
				// inside the harvest window overlaps it.
				if (harvestingDayEnd < sowingDayStart || sowingDayEnd < harvestingDayStart && sowingDayStart < harvestingDayStart) {
					// no collision - both days are chosen independently
					harvestingDay = chooseRandomInt(harvestingDayStart, harvestingDayEnd);
					nextVegetationSowingDay = chooseRandomInt(sowingDayStart, sowingDayEnd);
				} else {
					// collision - harvest date must be earlier then next vegetation sowing
					ArrayList<Integer> dates = new ArrayList<>();
					dates.add(harvestingDayStart);
					dates.add(harvestingDayEnd);
					dates.add(sowingDayStart);
					dates.add(sowingDayEnd);
					Collections.sort(dates);
					// The four window bounds are sorted, duplicates kept, and the middle two are
					// the overlap of the harvest and sowing windows; a split point is drawn inside
					// that overlap. Example: harvest 200..240, sowing 230..260 gives overlap
					// 230..240, middle drawn from 231 up to before 240. An overlap of one or two
					// days (harvest ending on the day sowing starts) gives its last day.
					int middle = chooseRandomInt(Math.min(dates.get(1) + 1, dates.get(2)), dates.get(2));
					// Harvest is drawn up to the split point and the next sowing after it, so
					// harvest always comes before sowing within the overlap.
					harvestingDay = chooseRandomInt(harvestingDayStart, middle);
					nextVegetationSowingDay = chooseRandomInt(middle + 1, sowingDayEnd + 1);
				}
			}
		}

		private int chooseRandomInt(int earlier, int later) {
			// Draws a day from earlier up to before later, wrapping past day 365. Example: earlier
			// 350, later 10 gives a difference of 25, so a delay of 20 yields day 5. Equal bounds
			// give that day.
			int difference = calculateTimeDifference(later, earlier);
			int delay = difference == 0 ? 0 : Config.getGenerator().nextInt(difference);
			if (earlier + delay > 365) {
				return earlier + delay - 365;
			} else {
				return earlier + delay;
			}
		}

		/**
		 * Returns a structure with resources produced in the landscape unit state.
		 */
		public abstract HashMap<String, Double> getListOfResources();

		/**
		 * Initializes the landscape unit's resources for a specific Vegetation type.
		 */
		public void initialiseResources(HashMap<String, Double> listOfResources) {
			// Builds resources only on an empty set; per-area amounts are scaled by the unit's
			// size.
			if (resources.isEmpty() && listOfResources != null) // new landscape unit and just initialized its state
			{
				for (String r : listOfResources.keySet()) {
					HashMap<String, Object> para = new HashMap<>();
					para.put("name", r);
					para.put("amount", listOfResources.get(r) * size);
					para.put("size", size);
					resources.add(new Resource(para));
				}
			}
		}

		/**
		 * Sets day when landscape unit changes state from vegetation to fallow, randomizes ploughing process in the landscape unit.
		 */
		public void setPloughingDay() {
			// Neither day known: the vegetation simply runs until the configured latest ending
			// day.
			if (nextVegetationSowingDay == null && harvestingDay == null) {// eg. harvest == null && nextSowing == null
				ploughingDay = (Integer) Config.getParameter("Vegetation_latestVegetationEndingDay");
			} else {
				if (nextVegetationSowingDay == null) {// waiting for next state (fallow) sowing...
					// With no next sowing known, the latest ending day stands in as the end of the
					// harvest-to-ploughing window.
					nextVegetationSowingDay = (Integer) Config.getParameter("Vegetation_latestVegetationEndingDay");
				}

				int dayBeforeSowing = 0;
				if (harvestingDay == null) {
					// Without a harvest day, the vegetation is taken to end the maximum fallow
					// period before the next sowing, wrapping into the previous year. Example:
					// sowing 30 with a period of 60 gives day 335.
					if (nextVegetationSowingDay > (Integer) Config.getParameter("Vegetation_MaxPeriodOfFallow")) {
						dayBeforeSowing = nextVegetationSowingDay - (Integer) Config.getParameter("Vegetation_MaxPeriodOfFallow");
					} else {
						dayBeforeSowing = 365 - ((Integer) Config.getParameter("Vegetation_MaxPeriodOfFallow") - nextVegetationSowingDay);
					}
					harvestingDay = dayBeforeSowing;
				}

				int timeBetweenHarvestAndSowing = calculateTimeDifference(nextVegetationSowingDay, harvestingDay);

				// ploughing day falls after the harvest and before the next sowing
				int timeBetweenHarvestAndPloughing = Config.getGenerator().nextInt(timeBetweenHarvestAndSowing - 1) + 1;
				if (harvestingDay + timeBetweenHarvestAndPloughing <= 365) {
					ploughingDay = harvestingDay + timeBetweenHarvestAndPloughing;
				} else {
					ploughingDay = harvestingDay + timeBetweenHarvestAndPloughing - 365;
				}
			}
		}

		/**
		 * Sets day when landscape unit changes state from fallow to vegetation.
		 */
		public void setIntermediateFallowPloughingDay() {
			if (!inCropRotation) {
				if (nextVegetationSowingDay == null) {
					// Fallow outside the rotation ploughs the day after the latest ending day, or
					// on day 1 when that day is at or past the year end.
					if ((Integer) Config.getParameter("Vegetation_latestVegetationEndingDay") >= 365) {
						ploughingDay = 1;
					} else {
						ploughingDay = 1 + (Integer) Config.getParameter("Vegetation_latestVegetationEndingDay");
					}
				} else {
					ploughingDay = nextVegetationSowingDay;
				}
			}
		}

		/**
		 * Changes amount of a resource and changes amount of the resource's pesticides if needed.
		 * 
		 * @param resource resource for which amount has to be changed.
		 * @param newAmount NewAmount new amount of the resource.
		 * @param pesticide If false pesticides are washed out, otherwise they are reduced along with the amount.
		 */
		public void changeResourceAmount(String resource, double newAmount, boolean pesticide) {
			// Negative amounts are clamped to zero.
			if (newAmount < 0.0) {
				newAmount = 0.0;
			}
			for (Resource r : resources) {
				if (r.getName().equalsIgnoreCase(resource)) {
					if (!pesticide) {
						r.modifyPesticides(0.0);// completely wash out pesticides
					} else {
						// Pesticide load is scaled by the fraction of resource remaining, and only
						// when the amount drops; an increase leaves pesticides unchanged.
						if (r.amount > newAmount) {
							r.modifyPesticides(newAmount / r.amount);
						}
					}
					r.amount = newAmount;
				}
			}
		}

		/**
		 * Sets new density value of a specific resource.
		 * 
		 * @param resource resource for which density has to be changed.
		 * @param newDensity new density value.
		 */
		public void changeResourceDensity(String resource, double newDensity) {
			for (Resource r : resources) {
				if (r.getName().equalsIgnoreCase(resource)) {
					r.density = newDensity;
				}
			}
		}

		/**
		 * Sets new value of energy content in a specific resource.
		 * 
		 * @param resource resource for which energy content has to be changed.
		 * @param energyContent new energy content value.
		 */
		public void changeResourceEnergyContent(String resource, double energyContent) {
			for (Resource r : resources) {
				if (r.getName().equalsIgnoreCase(resource)) {
					r.energyContent = energyContent;
				}
			}
		}

		@Override
		public void findFood() {
		}

		/**
		 * The method always return false because landscape units are immortal
		 */
		@Override
		public final boolean checkDeath(String causeOfDeath) {
			if (causeOfDeath == null) {
				return false;
			} else {
				return false;
			}
		}

		@Override
		public void conductSeasonalActivity() {
			if (harvestingDay != null) {
				if (World.getDate().get(Calendar.DAY_OF_YEAR) == harvestingDay && !seasonIncomplete) {
					harvest();
				}
			}
			if (Config.getParameter(name + "_pesticide") == null || Config.getParameter("Pesticides") == null) {
			} else {
				for (String pesticide : (ArrayList<String>) Config.getParameter("Pesticides")) {
					if (((HashMap) Config.getParameter(name + "_pesticide")).containsKey(pesticide)) {
						if (((String) ((HashMap) ((HashMap) Config.getParameter(name + "_pesticide")).get(pesticide)).get("mode")).equalsIgnoreCase("spray")) {
							// Spraying requires an application year for this pesticide and vegetation,
							// a successful draw against the configured probability, and the configured
							// day: a day of the year, or days after sowing.
							if (Config.checkIfPesticideApplicationYear(pesticide, this.name)) {
								if (Config.getGenerator().nextDouble() < (Double) ((HashMap) ((HashMap) Config.getParameter(name + "_pesticide")).get(pesticide)).get("probability")) {
									// apply pesticide to resources
									if (((Boolean) ((HashMap) ((HashMap) Config.getParameter(name + "_pesticide")).get(pesticide)).get("yeartime") && ((Integer) ((HashMap) ((HashMap) Config.getParameter(name + "_pesticide")).get(pesticide)).get("time")) == World.getDate().get(Calendar.DAY_OF_YEAR))
											|| !((Boolean) ((HashMap) ((HashMap) Config.getParameter(name + "_pesticide")).get(pesticide)).get("yeartime")) && calculateTimeDifference(World.getDate().get(Calendar.DAY_OF_YEAR), sowingDay) == ((Integer) ((HashMap) ((HashMap) Config.getParameter(name + "_pesticide")).get(pesticide)).get("time"))) {
										for (Resource r : resources) {
											r.addPesticide(pesticide, calculatePesticideAmount(pesticide, r));
										}
									}
								}
							}
						}
					}
				}
			}
		}

		private double calculatePesticideAmount(String pesticide, Resource r) {
			// Amount applied equals configured density times the pesticide's rud parameter times
			// the resource amount, divided by 1000.
			return (Double) ((HashMap) ((HashMap) Config.getParameter(name + "_pesticide")).get(pesticide)).get("density") * (Double) Config.getParameter(pesticide + "_rud") * r.amount / 1000;
		}

		/**
		 * Model of the sowing process - marks the landscape unit as sown.
		 */
		public void sow() {
			agriculturalTime = "afterSowing";
		}

		/**
		 * Model of the harvest process - marks the landscape unit as harvested.
		 */
		public void harvest() {
			agriculturalTime = "afterHarvest";
		}

		/**
		 * Applies pesticide decay model.
		 */
		@Override
		public void manageEnergy() {
			for (Resource r : resources) {
				r.decayPesticides();
			}
		}

		/**
		 * Returns crop rotation used in the landscape unit.
		 */
		public CropRotation getMyRotation() {
			return myRotation;
		}

		/**
		 * Assigns and returns next state to the landscape unit.
		 */
		@Override
		public AgentState changeState() {
			// The season counts as complete from June onward, so harvest and ploughing days
			// earlier in the year are ignored until then.
			if (World.getDate().get(Calendar.MONTH) == Calendar.JUNE) {
				seasonIncomplete = false;
			}
			if (World.getDate().get(Calendar.DAY_OF_YEAR) == ploughingDay && !seasonIncomplete) {
				// If the rotation repeats this same vegetation and no days were set, the state is
				// kept and only its days are recomputed.
				if (nextVegetationSowingDay == null && harvestingDay == null && name.equalsIgnoreCase(myRotation.getNextVegetationName())) {
					seasonIncomplete = true;
					myRotation.getNextVegetation();// stay in vegetation state
					setHarvestAndNextSowingDay(); // need to set the date anyway
					setPloughingDay();
					return this;
				} else {
					HashMap<String, Object> vegetationParameters = new HashMap<>();
					vegetationParameters.put("stateName", "Fallow");
					// Fallow inherits the next sowing day so its own ploughing lands on that
					// sowing.
					vegetationParameters.put("nextVegetationSowingDay", nextVegetationSowingDay);
					return createAgentState(vegetationParameters);
				}
			}
			return this;
		}

		/**
		 * Returns the next state of the landscape unit while it is in the fallow state.
		 */
		public AgentState getNextStateForFallow() {
			// Returns null while in rotation; callers must use this only for fallow.
			if (inCropRotation) {
				return null;
			} else {
				if (World.getDate().get(Calendar.DAY_OF_YEAR) == ploughingDay) {
					String nextVegetation = myRotation.getNextVegetation();
					if (!nextVegetation.equalsIgnoreCase(name)) {
						HashMap<String, Object> vegetationParameters = new HashMap<>();
						vegetationParameters.put("stateName", nextVegetation);
						return createAgentState(vegetationParameters);
					} else {
						// When the rotation's next vegetation is this same one, the state stays
						// and rejoins the rotation instead of being recreated.
						setPloughingDay();
						seasonIncomplete = true;
						inCropRotation = true;
						return this;
					}
				} else {
					return this;
				}
			}

		}

		@Override
		public Signature getSignature() {
			Signature newSignature = super.getSignature();
			newSignature.addPrimitiveField("name", "text", "'" + name + "'");

			newSignature.addPrimitiveField("agriculturalTime", "text", "'" + agriculturalTime + "'");
			newSignature.addPrimitiveField("inCropRotation", "boolean", Boolean.toString(inCropRotation));
			// ploughingDay must be set before this runs, since unboxing a null throws.
			newSignature.addPrimitiveField("ploughingDay", "integer", Integer.toString(ploughingDay));
			if (sowingDay != null) {
				newSignature.addPrimitiveField("sowingDay", "integer", Integer.toString(sowingDay));
			} else {
				newSignature.addPrimitiveField("sowingDay", "integer", "null");
			}
			if (harvestingDay != null) {
				newSignature.addPrimitiveField("harvestingDay", "integer", Integer.toString(harvestingDay));
			} else {
				newSignature.addPrimitiveField("harvestingDay", "integer", "null");
			}
			if (nextVegetationSowingDay != null) {
				newSignature.addPrimitiveField("nextSowingDay", "integer", Integer.toString(nextVegetationSowingDay));
			} else {
				newSignature.addPrimitiveField("nextSowingDay", "integer", "null");
			}
			newSignature.addPrimitiveField("nextindex", "integer", Integer.toString(myRotation.getNextVegetationIndex()));
			return newSignature;

		}
	}

	private ArrayList<Double> centroid;
	private double size;
	private TreeMap<Double, ArrayList<LandscapeUnit>> borderDistances;
	private TreeMap<Double, ArrayList<LandscapeUnit>> borderLengths;
	private CropRotation myRotation;
	private HashSet<Resource> resources;

	/**
	 * Constructor creating the LandscapeUnit agent. Its size is given as a parameter, and determines the size of resources present on site. Border distance list allows to determine the landscape unit that
	 * was taken in the territory getting process.
	 */
	public LandscapeUnit(HashMap<String, Object> parameters) {
		this.size = (Double) parameters.get("size");
		this.borderDistances = new TreeMap<>();
		this.borderLengths = new TreeMap<>();
		this.resources = new HashSet<>();
		this.centroid = (ArrayList) parameters.get("centroid");
		this.myRotation = CropRotation.getCropRotation((String) parameters.get("cropRotation"), (Integer) parameters.get("cropIndex"));
		HashMap<String, Object> para = new HashMap<>();
		// Vegetation with a configured sowing window starts as fallow and waits for that sowing;
		// otherwise the first vegetation starts at once.
		if ((Integer) Config.getParameter(myRotation.getNextVegetationName() + "_sowingDayStart") != null) {
			para.put("stateName", "Fallow");
		} else {
			para.put("stateName", myRotation.getNextVegetation());
		}
		Vegetation currentVeg = (Vegetation) createAgentState(para);
		super.initialiseState(currentVeg);
	}

	/**
	 * Return set of resources represented in the landscape unit.
	 */
	public Set<Resource> getResources() {
		return Collections.unmodifiableSet(this.resources);
	}

	/**
	 * Return landscape units located nearby
	 * 
	 * @param distance - maximum range
	 * @return navigableMap of LandscapeUnits at specific distance
	 */
	public NavigableMap<Double, ArrayList<LandscapeUnit>> getLandscapeUnits(double distance) {
		return this.borderDistances.headMap(distance, true); // landscapeUnits at distance <= maxTerritory
	}

	/**
	 * Specifies the distance (meters) between this agent and outer agent passed as parameter. The distance is measured in the centers of two landscape units.
	 * 
	 * @param x agent from which the distance is to be measured
	 * @return Distance between landscape units (measured between their centers).
	 */

	public double calculateCentralDistance(LandscapeUnit x) {
		ArrayList<Double> centroidX = x.getCentroid();
		return Math.pow(
				(Math.pow(centroid.get(0) - centroidX.get(0), 2) + Math.pow(centroid.get(1) - centroidX.get(1), 2)), 0.5);
	}

	/**
	 * Method invoked when new landscape unit is taken in the territory getting process. The choose is quasi-random (the closer agent, the more likely it is to take it). In the first step, distances to
	 * all neighbouring landscape units are converted to the form (H - x) * n, where H is the maximum distance and n the number of units at that distance. Then the cumulative sums are counted as:
	 * Sumcum(x)=Sumcum(x-1) +x. Next, random number r in [0; Sum) is chosen and the first distance satisfying r <= Sumcum(current) is taken. Since two or more landscape units may be at the same
	 * distance, one of them is chosen randomly.
	 * 
	 * @return the chosen landscape unit, or null if none is found.
	 */
	public LandscapeUnit getCloseLandscapeUnit() {
		ArrayList<Map.Entry<Double, ArrayList<LandscapeUnit>>> invertedBorderDistances = new ArrayList<>();
		for (Map.Entry<Double, ArrayList<LandscapeUnit>> pair : borderDistances.entrySet()) {
			// Weights are (largest distance minus distance) times the number of units at that
			// distance, so closer units weigh more and the farthest weigh zero. They are sorted
			// by weight, and equal weights keep an entry each.
			invertedBorderDistances.add(new AbstractMap.SimpleEntry<>((borderDistances.lastKey() - pair.getKey()) * pair.getValue().size(), pair.getValue()));
		}
		invertedBorderDistances.sort(Map.Entry.comparingByKey());
		double sum = 0;
		TreeMap<Double, ArrayList<LandscapeUnit>> cumulativeBorderDistances = new TreeMap<>();
		for (Map.Entry<Double, ArrayList<LandscapeUnit>> pair : invertedBorderDistances) {
			sum += pair.getKey();
			cumulativeBorderDistances.put(sum, pair.getValue());
		}
		// The draw is uniform over the total weight and the first cumulative key at or above it is
		// chosen. With no neighbours the sum is 0 and null is returned.
		Double rand = Config.getGenerator().nextDouble() * sum;
		for (Double currentDistance : cumulativeBorderDistances.navigableKeySet()) {
			if (rand <= currentDistance) {
				// several landscape units may share the same distance - pick one of them at random
				int n = 0;
				if (cumulativeBorderDistances.get(currentDistance).size() > 1) {
					n = Config.getGenerator().nextInt(cumulativeBorderDistances.get(currentDistance).size());
				}
				return cumulativeBorderDistances.get(currentDistance).get(n);
			}
		}
		return null;
	}

	/**
	 * @return List of double coordinates specifying landscape unit's center location.
	 */
	public ArrayList<Double> getCentroid() {
		return this.centroid;
	}

	/**
	 * @return Area of the landscape unit in ha.
	 */
	public double getSize() {
		return size;
	}

	public void setBorderDistances(TreeMap<Double, ArrayList<LandscapeUnit>> borderDistances) {
		// Border maps can be set only once; later calls are ignored while the map is not empty.
		if (this.borderDistances.isEmpty()) {
			this.borderDistances = borderDistances;
		}
	}

	public void setBorderLengths(TreeMap<Double, ArrayList<LandscapeUnit>> borderLengths) {
		if (this.borderLengths.isEmpty()) {
			this.borderLengths = borderLengths;
		}
	}

	/**
	 * Helper method for calculating time period between two days of the year
	 * 
	 * @param later later day of the year
	 * @param earlier earlier day of the year
	 * @return number of days between them (always positive), wrapping around the year end
	 */
	public int calculateTimeDifference(int later, int earlier) {
		if (later >= earlier) {
			return later - earlier;
		} else {
			// Wraps across the year end. Example: later 10, earlier 350 gives 25. Equal days give
			// 0, not a full year.
			return 365 - earlier + later;
		}
	}

	/**
	 * A simple sigmoid function which determines landscape unit takeover probability. The function is a simplified logistic function with only a slope parameter, which sets how steep the sloping part of
	 * the function is. Its value equals 50% at x = 1.
	 * 
	 * @param x Time elapsed since last reproduction.
	 * @return Probability of taking an agent in a territory getting process.
	 */
	public double calculateTerritoryGettingProbability(double x) {
		// Returns 0.5 at x = 1; a positive slope makes the value fall as x grows.
		return 1 / (1 + Math.exp((Double) Config.getParameter("LandscapeUnit_territoryGettingProbabilitySlope") * (x - 1)));
	}

	public Resource giveResource(HashMap<String, Object> parameters) // no resources are given away
	{
		return null;
	}

	/**
	 * @return the highest energy density among the resources of the landscape unit.
	 */
	public double getEnergyDensity() {
		double en = 0.0;
		for (Resource r : resources) {
			// Density per square metre: size is in ha, and one ha is 10000 m².
			double x = r.amount * r.energyContent / (size * 10000.0);
			if (x > en) {
				en = x;
			}
		}
		return en;
	}

	public HashSet<Resource> giveResources(HashMap<String, Object> parameters) {
		return resources;
	}

	public void addToWaitingList(long id) {
	}

	public Long providePartnerId() {
		return null;
	}

	@Override
	public Signature getSignature() {
		Signature newSignature = super.getSignature();
		newSignature.addPrimitiveField("size", "double precision", Double.toString(size));
		newSignature.addPrimitiveField("rotation", "text", "'" + myRotation.getName() + "'");
		String resourcesIds = "'{";
		for (Resource r : resources) {
			resourcesIds = resourcesIds + String.valueOf(r.getId()) + ",";
		}
		// An empty set yields "'{}'"; otherwise the trailing comma is removed before closing.
		if (resourcesIds.equalsIgnoreCase("'{")) {
			resourcesIds = resourcesIds + "}'";
		} else {
			resourcesIds = resourcesIds.substring(0, resourcesIds.length() - 1) + "}'";
		}
		newSignature.addPrimitiveField("resourcesIds", "bigint[]", resourcesIds);
		for (Resource r : resources) {
			newSignature.addInternalObject(r.getSignature());
		}
		return newSignature;
	}
}
