/*
 * Gathers calibration statistics from a skylark simulation and writes them into one row of a
 * "calibration" table, keyed by the configured start time. The constructor queues the table's
 * creation. storeConfiguration inserts the row with the run's parameters and a placeholder
 * population size. observe is then called each step: it skips the burn-in years and dispatches
 * every observable to take methods, which fill counters, lists, histograms and regressions. At
 * shutdown, if the world date has reached its apocalypse, finallyObserve queues one UPDATE per
 * statistic and executes them together; the final population size is then written.
 */
package model.skylark;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import model.core.Animal;
import model.core.Config;
import model.core.Observable;
import model.core.Observer;
import model.core.Signature;
import model.core.World;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Relies on addBatch, executeBatch, getTables and the prepareUpdate/avg/percentile helpers of
 * Observer; all SQL here is built as strings and queued before execution.
 */
public class SkylarkCalibrationObserver extends Observer {
	
	/**
	 * Mutable per-crop accumulator of total unit size and occupied territory count, zeroed at the
	 * start of every observed step rather than removed.
	 */
	private class SizeNumber {
		public double size;
		public int number;
		
		public SizeNumber(double s, int n) {
			size = s;
			number = n;
		}
	}
	
	// Superpopulation
	private int numberOfEggsLaid = 0;
	/**
	 * Together with numberOfEggsLaid, these are counts for the current calendar year only: observe
	 * resets them at a year change, and takeSurvival turns them into yearly ratios.
	 */
	private int numberOfEggsHatched = 0;
	private int numberOfNestlingsFledged = 0;
	/**
	 * Calendar year of the previous call; null until the first call, and compared with the current
	 * date to detect a new year.
	 */
	private Integer year = null;
	
	// Densities
	private HashMap<String, SizeNumber> territoryNumbers;
	/**
	 * Per crop, one entry per observed year holding the highest step density of that year;
	 * territoryNumbers holds the current step's sums that feed it.
	 */
	private HashMap<String, LinkedList<Double>> territoryDensities;
	
	// Survival
	private int annualInitialNumberOfAdults;
	/**
	 * Each of these four lists gets at most one ratio per year, appended on the day after
	 * emigration time, and is averaged in storeSurvival.
	 */
	private LinkedList<Double> adultSurvival;
	private LinkedList<Double> juvenileSurvival;
	private LinkedList<Double> hatchingRatio;
	private LinkedList<Double> fledgingRatio;
	/**
	 * Days from laying to hatching, one value per nest, taken on its hatching day.
	 */
	private LinkedList<Integer> incubationTimes;
	/**
	 * Renesting values read from each animal's adult state on every observed step, so one animal
	 * can contribute many samples.
	 */
	private LinkedList<Integer> renestings;
	
	// Growth
	private SimpleRegression fledglingGrowth;
	/**
	 * Both regressions fit body weight against days since hatching; nestlings come from nest
	 * signatures, fledglings from animals younger than 17 days.
	 */
	private SimpleRegression nestlingGrowth;
	
	// Social
	private int[] breedingSuccess;
	/**
	 * Histograms indexed by count: entry k is the number of adult females with k successful broods
	 * (or k nesting attempts), grown on demand.
	 */
	private ArrayList<Integer> numbersOfBroods;
	private ArrayList<Integer> nestingAttempts;
	/**
	 * Per year, five weekly counts of clutches laid from day of year 90 to 124.
	 */
	private HashMap<Integer, int[]> nestingSpeed;
	private LinkedList<Integer> fledgingAge;
	private LinkedList<Double> fledgingMass;
	
	/**
	 * makeTables must run first because it reads the attempt and brood limits from Config to size
	 * the table; breedingSuccess has six slots, indexed by fledglings per nest (0 to 5).
	 */
	public SkylarkCalibrationObserver(String databaseName) {
		super(databaseName);
		makeTables();
		territoryNumbers = new HashMap<String, SkylarkCalibrationObserver.SizeNumber>();
		territoryDensities = new HashMap<String, LinkedList<Double>>();
		incubationTimes = new LinkedList<Integer>();
		adultSurvival = new LinkedList<Double>();
		juvenileSurvival = new LinkedList<Double>();
		hatchingRatio = new LinkedList<Double>();
		fledgingRatio = new LinkedList<Double>();
		incubationTimes = new LinkedList<Integer>();
		renestings = new LinkedList<Integer>();
		nestlingGrowth = new SimpleRegression();
		fledglingGrowth = new SimpleRegression();
		breedingSuccess = new int[6];
		for (int i=0; i<6; i++)
			breedingSuccess[i] = 0;
		nestingSpeed = new HashMap<>();
		numbersOfBroods = new ArrayList<>();
		nestingAttempts = new ArrayList<>();
		fledgingAge = new LinkedList<>();
		fledgingMass = new LinkedList<>();
	}
	
	@Override
	public void observe(Collection<Observable> observed) {
		// The year is fixed on the very first call, even during burn-in, so the first step after
		// burn-in looks like a year change and starts clean counters.
		if (year == null)
			year = World.getDate().get(Calendar.YEAR);
		// Burn-in: with a start year of 2000 and Config_burnin 3, every step in 2000, 2001 and
		// 2002 is ignored and 2003 is the first observed year.
		if (World.getDate().get(Calendar.YEAR) - ((Calendar)Config.getParameter("World_startDate")).get(Calendar.YEAR) < (Integer)Config.getParameter("Config_burnin"))
			return;
		// A new year appends -1 to every crop's density list; any real density (never below 0)
		// then replaces it on the first comparison, opening that year's entry.
		if (year != World.getDate().get(Calendar.YEAR)) {
			numberOfEggsLaid = 0;
			numberOfEggsHatched = 0;
			numberOfNestlingsFledged = 0;
			for (String crop: territoryDensities.keySet()) {
				territoryDensities.get(crop).offerLast(-1.);
			}
			year = World.getDate().get(Calendar.YEAR);
		}
		// Each observable is dispatched by trying casts in turn: animal, then nest, then landscape
		// unit; any other type falls through silently. An exception thrown inside one of the take
		// methods is also caught by the same handler and leads to the next cast being tried.
		// The landscape units' sizes and territories are summed anew each step.
		for (SizeNumber sizeNumber: territoryNumbers.values()) {
			// Sums are zeroed, not cleared, so a crop seen once keeps getting a density entry,
			// with 0 if no unit carries it this step.
			sizeNumber.size = 0;
			sizeNumber.number = 0;
		}
		for (Observable o: observed) {
			try {
				SkylarkAnimal a = (SkylarkAnimal)o;
				// The histograms are taken on the day before emigration time; that is a single
				// day, so each female is counted once per year.
				if (World.getDate().get(Calendar.DAY_OF_YEAR) == (Integer)Config.getParameter("SkylarkAnimal_emigrationTime")-1) {
					takeNumbersOfBroods(a);
					takeNestingAttempts(a);
				}
				takeFledglingGrowthSlope(a);
				// Zero days since leaving the nest marks the step on which the animal fledged.
				if (a.getDaysSinceLeavingNest() == 0)
					takeFledgling(a);
				takeRenestingInterval(a);
			} catch (Exception notAnimal) {
				try {
					SkylarkNest n = (SkylarkNest) o;
					takeNest(n);
				} catch (Exception notNest) {
					try {
						SkylarkLandscapeUnit l = (SkylarkLandscapeUnit) o;
						takeLandscapeUnit(l);
					} catch (Exception notLandscapeUnit) {
					}
				}
			}
		}
		// Runs after the dispatch loop, so this step's fledglings are already counted; it gets the
		// whole collection, not only animals.
		takeSurvival(observed);
		// Must follow the loop so that every landscape unit of this step has been summed first.
		calculateTerritoryDensities();
	}
	
	/**
	 * finallyObserve runs only when the run reached its apocalypse date; a run ended earlier still
	 * records its population size, and super.shutdown comes last, after these batches.
	 */
	@Override
	public void shutdown() {
		try {
			if (World.getDate().compareTo(World.Instance().getApocalypse()) >= 0)
				finallyObserve();
			storePopulationSize();
		} catch (SQLException e) {
			e.printStackTrace();
			if (e.getNextException() != null)
				e.getNextException().printStackTrace();
		}
		super.shutdown();
	}
	
	/**
	 * Takes element 0 of getNumberOfAdultsAndNests and overwrites the -1 placeholder written by
	 * storeConfiguration in the row for this start time.
	 */
	private void storePopulationSize() throws SQLException {
		String update = "UPDATE calibration SET "+
				"final_population_size = "+String.valueOf(World.Instance().getNumberOfAdultsAndNests()[0])+" "+
				"WHERE starttime = '"+Config.getParameter("startTime")+"';";
		addBatch(update);
		executeBatch();
	}
	
	@Override
	public void storeInitialisation() {
	}
	
	/**
	 * Inserts the row that every later UPDATE targets; final_population_size is NOT NULL in the
	 * table, so -1 stands in until storePopulationSize sets it.
	 */
	@Override
	public void storeConfiguration(String filename) {
		String update = "INSERT INTO calibration "+
				"(starttime, "+
				"parameter_animal_growthparameter1, "+
				"parameter_animal_growthparameter2, "+
				"parameter_animal_desiredsurvivalprobability, "+
				"parameter_animal_bmrdeathprobability, "+
				"parameter_adult_deathprobability1, "+
				"parameter_adult_deathprobability2, "+
				"parameter_nestlings_fledgingprobability, "+
				"parameter_skylarkadult_migrationdeathprobability, "+
				"parameter_skylarkadult_seasonstartingprobability, "+
				"parameter_skylarkadult_juvenilefeedingefficiency, "+
				"parameter_skylarkeggs_requiredincubationtime, " +
				"parameter_landscapeunit_territorygettingprobabilityslope, " +
				"parameter_skylarkvegetation_accessibilitymodifier, " +
				"parameter_skylarkvegetation_initialinsects, " +
				"final_population_size) "+
				"VALUES ('"+Config.getParameter("startTime")+"', "+
				Config.getParameter("Animal_growthParameter1")+", "+
				Config.getParameter("Animal_growthParameter2")+", "+
				Config.getParameter("Animal_desiredSurvivalProbability")+", "+
				Config.getParameter("Animal_bmrDeathProbability")+", "+
				Config.getParameter("Adult_deathProbability1")+", "+
				Config.getParameter("Adult_deathProbability2")+", "+
				Config.getParameter("Nestlings_fledgingProbability")+", "+
				Config.getParameter("SkylarkAdult_migrationDeathProbability")+", "+
				Config.getParameter("SkylarkAdult_seasonStartingProbability")+", "+
				Config.getParameter("SkylarkAdult_juvenileFeedingEfficiency")+", "+
				Config.getParameter("SkylarkEggs_requiredIncubationTime")+", "+
				Config.getParameter("LandscapeUnit_territoryGettingProbabilitySlope")+", "+
				Config.getParameter("SkylarkVegetation_accessibilityModifier")+", "+
				Config.getParameter("SkylarkVegetation_initialInsects")+", "+
				"-1" +
				");";
		// SQL errors are printed together with the chained next exception, and the run continues.
		try {
			addBatch(update);
			executeBatch();
		} catch (SQLException e) {
			e.printStackTrace();
			if (e.getNextException() != null)
				e.getNextException().printStackTrace();
		}
	}
	
	/**
	 * Several conditions can hold on the same step, so each check stands alone instead of forming
	 * an else-chain.
	 */
	private void takeNest(SkylarkNest n) throws SQLException {
		if (n.getAlive() == false) {
			// A finished nest is counted by its fledgling number; a number outside 0 to 5 throws,
			// which observe's handler catches.
			breedingSuccess[n.getNumberFledged()]++;
		}
		if (n.getDaysSinceLaying() == 0) {
			numberOfEggsLaid += n.getOffspringSize();
			// This local year shadows the field and always holds the current date's year.
			Integer year = World.getDate().get(Calendar.YEAR);
			if (!nestingSpeed.containsKey(year)) {
				nestingSpeed.put(year, new int[5]);
				for (int i=0; i<5; i++) {
					nestingSpeed.get(year)[i] = 0;
				}
			}
			// Week index from day 90: day 90 gives 0, day 97 gives 1, day 124 gives (34 - 6) / 7 =
			// 4; days outside 90 to 124 are not counted.
			int i = World.getDate().get(Calendar.DAY_OF_YEAR)-90;
			if (i >= 0 && i < 35) {
				i = (i-(i % 7))/7;
				nestingSpeed.get(year)[i] ++;
			}
		}
		// On the hatching day, days since laying is exactly the incubation time.
		if (n.getDaysSinceHatching() == 0) {
			numberOfEggsHatched += n.getOffspringSize();
			incubationTimes.add(n.getDaysSinceLaying());
		}
		// While the nest's state class name contains "Nestlings", each nestling's body weight adds
		// one point at the nest's age; null entries are skipped.
		if (n.getStateClass().getName().contains("Nestlings")) {
			Signature nestSig = n.getSignature();
			for (Signature s: nestSig.getInternalObjects()) {
				if (s == null)
					continue;
				nestlingGrowth.addData(n.getDaysSinceHatching(), Double.parseDouble(s.getPrimitiveField("bodyweight")));
			}
		}
	}
	
	/**
	 * Age and mass are appended together, so both lists always have the same length.
	 */
	private void takeFledgling(SkylarkAnimal a) throws SQLException {
		numberOfNestlingsFledged++;
		fledgingAge.add(a.getDaysSinceHatching());
		fledgingMass.add(a.getBodyweight());
	}
	
	/**
	 * Takes "renesting" from the first internal signature whose Signatory contains "Adult"; the
	 * HashSet gives no fixed order, so the first match wins.
	 */
	private void takeRenestingInterval(SkylarkAnimal a) throws SQLException {
		Signature s = a.getSignature();
		HashSet<Signature> subSigs = s.getInternalObjects();
		String renesting = null;
		Iterator<Signature> it = subSigs.iterator();
		while (renesting == null && it.hasNext()) {
			Signature stateSig = it.next();
			if (stateSig.getPrimitiveField("Signatory").contains("Adult"))
				renesting = stateSig.getPrimitiveField("renesting");
		}
		// The text "null" means no value and is skipped; if no adult signature exists, renesting
		// stays null, Integer.decode throws, and observe's handler catches it.
		if (!"null".equalsIgnoreCase(renesting))
			renestings.add(Integer.decode(renesting));
	}
	
	/**
	 * Only females whose egg was laid more than 365 days ago count as adults; with an empty list
	 * and n = 2 the list grows to [0, 0, 1].
	 */
	private void takeNumbersOfBroods(SkylarkAnimal a) throws SQLException {
		if (a.getSex() == Animal.Sex.FEMALE && a.getDaysSinceLaying() > 365) {
			int n = a.getSuccessfulBroods();
			while (numbersOfBroods.size() <= n)
				numbersOfBroods.add(0);
			numbersOfBroods.set(n, numbersOfBroods.get(n)+1);
		}
	}
	
	private void takeNestingAttempts(SkylarkAnimal a) throws SQLException {
		if (a.getSex() == Animal.Sex.FEMALE && a.getDaysSinceLaying() > 365) {
			while (nestingAttempts.size() <= a.getNestingAttempts())
				nestingAttempts.add(0);
			nestingAttempts.set(a.getNestingAttempts(), nestingAttempts.get(a.getNestingAttempts())+1);
		}
	}
	
	/**
	 * Turns the brood histogram into frequencies with columns freq0 to freq(max-1) plus a "more"
	 * column, and these must match the columns makeTables created when the table was first made.
	 */
	private boolean storeSuccesfulBroods() throws SQLException {
		if (numbersOfBroods.isEmpty())
				return false;
		
		double sum = 0;
		for (int i: numbersOfBroods)
			sum += i;
		String update = "UPDATE calibration SET ";
		int max_stored_broods = (Integer)Config.getParameter("SkylarkCalibrationObserver_maxBroods");
		// With max 3 and histogram [2, 5, 2, 1] (sum 10) the else branch writes 0.2, 0.5, 0.2 and
		// more = 0.1; a shorter histogram pads its missing columns and "more" with 0.
		if (numbersOfBroods.size() < max_stored_broods) {
			for (int i=0; i<numbersOfBroods.size(); i++) {
				update += "numbers_of_broods_freq"+prepareUpdate(i)+ " = "+
						prepareUpdate((double)numbersOfBroods.get(i)/sum)+", ";
			}
			for (int i=numbersOfBroods.size(); i<max_stored_broods; i++) {
				update += "numbers_of_broods_freq"+prepareUpdate(i)+ " = 0, ";
			}
			update += "numbers_of_broods_more = 0 WHERE starttime = '"+Config.getParameter("startTime")+"';";
		} else {
			for (int i=0; i<max_stored_broods; i++) {
				update += "numbers_of_broods_freq"+prepareUpdate(i)+ " = "+
						prepareUpdate((double)numbersOfBroods.get(i)/sum)+", ";
			}
			double rest = 0;
			for (int i=max_stored_broods; i<numbersOfBroods.size(); i++)
				rest += numbersOfBroods.get(i);
			update += "numbers_of_broods_more = "+prepareUpdate(rest/sum)+" WHERE starttime = '"+Config.getParameter("startTime")+"';";
		}
		addBatch(update);
		return true;
	}
	
	/**
	 * Same scheme as storeSuccesfulBroods, applied to the nesting-attempt histogram and
	 * SkylarkCalibrationObserver_maxAttempts.
	 */
	private boolean storeNestingAttempts() throws SQLException {
		if (nestingAttempts.isEmpty())
				return false;
		
		double sum = 0;
		for (int i: nestingAttempts)
			sum += i;
		String update = "UPDATE calibration SET ";
		int max_stored_attempts = (Integer)Config.getParameter("SkylarkCalibrationObserver_maxAttempts");
		if (nestingAttempts.size() < max_stored_attempts) {
			for (int i=0; i<nestingAttempts.size(); i++) {
				update += "nesting_attempts_freq"+prepareUpdate(i)+ " = "+
						prepareUpdate((double)nestingAttempts.get(i)/sum)+", ";
			}
			for (int i=nestingAttempts.size(); i<max_stored_attempts; i++) {
				update += "nesting_attempts_freq"+prepareUpdate(i)+ " = 0, ";
			}
			update += "nesting_attempts_more = 0 WHERE starttime = '"+Config.getParameter("startTime")+"';";
		} else {
			for (int i=0; i<max_stored_attempts; i++) {
				update += "nesting_attempts_freq"+prepareUpdate(i)+ " = "+
						prepareUpdate((double)nestingAttempts.get(i)/sum)+", ";
			}
			double rest = 0;
			for (int i=max_stored_attempts; i<nestingAttempts.size(); i++)
				rest += nestingAttempts.get(i);
			update += "nesting_attempts_more = "+prepareUpdate(rest/sum)+" WHERE starttime = '"+Config.getParameter("startTime")+"';";
		}
		addBatch(update);
		return true;
	}
	
	/**
	 * Writes six frequencies of fledglings per finished nest; with no finished nests the sum is 0
	 * and every quotient is NaN.
	 */
	private boolean storeBreedingSuccess() throws SQLException {
		if (breedingSuccess.length == 0)
			return false;
		
		double sum = 0;
		for (int i=0; i<6; i++)
			sum += breedingSuccess[i];
		String update = "UPDATE calibration SET ";
		for (int i=0; i<6; i++) {
			update += "breeding_success_freq"+prepareUpdate(i)+ " = "+prepareUpdate((double)breedingSuccess[i]/sum)+", ";
		}
		// Drops the trailing ", " left by the loop before the WHERE clause.
		update = update.substring(0,update.length()-2);
		update +=" WHERE starttime = '"+Config.getParameter("startTime")+"';";
		addBatch(update);
		return true;
	}
	
	/**
	 * Averages the yearly ratios: adults end/start, juveniles per fledgling, fledglings per
	 * hatched egg (nestlings) and hatched per laid egg (eggs).
	 */
	private boolean storeSurvival() throws SQLException {
		if (adultSurvival.isEmpty() || juvenileSurvival.isEmpty() || fledgingRatio.isEmpty() || hatchingRatio.isEmpty())
			return false;
		
		String update = "UPDATE calibration SET "+
				"survival_adults = "+prepareUpdate(avg(adultSurvival))+", "+
				"survival_juveniles = "+prepareUpdate(avg(juvenileSurvival))+", "+
				"survival_nestlings = "+prepareUpdate(avg(fledgingRatio))+", "+
				"survival_eggs = "+prepareUpdate(avg(hatchingRatio))+ " WHERE starttime = '"+Config.getParameter("startTime")+"';";
		addBatch(update);
		return true;
	}
	
	/**
	 * Summarises incubation times as mean, min, quartiles and max in the integer columns.
	 */
	private boolean storeIncubationTimes() throws SQLException {
		if (this.incubationTimes.isEmpty())
			return false;
		
		String update = "UPDATE calibration SET "+
				"incubation_time_average = "+prepareUpdate(avg(incubationTimes))+", "+
				"incubation_time_min = "+prepareUpdate(min_i(incubationTimes))+", "+
				"incubation_time_percentile25 = "+prepareUpdate(percentile_i(incubationTimes, 25.))+", "+
				"incubation_time_median = "+prepareUpdate(percentile_i(incubationTimes, 50.))+", "+
				"incubation_time_percentile75 = "+prepareUpdate(percentile_i(incubationTimes, 75.))+", "+
				"incubation_time_max = "+prepareUpdate(max_i(incubationTimes))+ " WHERE starttime = '"+Config.getParameter("startTime")+"';";
		addBatch(update);
		return true;
	}
	
	private boolean storeRenestings() throws SQLException {
		if (renestings.isEmpty())
			return false;
		
		String update = "UPDATE calibration SET " +
				"renesting_intervals_average = "+prepareUpdate(avg(renestings))+", "+
				"renesting_intervals_min = "+prepareUpdate(min_i(renestings))+", "+
				"renesting_intervals_percentile25 = "+prepareUpdate(percentile_i(renestings, 25.))+", "+
				"renesting_intervals_median = "+prepareUpdate(percentile_i(renestings, 50.))+", "+
				"renesting_intervals_percentile75 = "+prepareUpdate(percentile_i(renestings, 75.))+", "+
				"renesting_intervals_max = "+prepareUpdate(max_i(renestings))+ " WHERE starttime = '"+Config.getParameter("startTime")+"';";
		addBatch(update);
		return true;
	}
	
	/**
	 * Spread is the sum of squared residuals divided by the point count; with a single point
	 * SimpleRegression gives a NaN slope.
	 */
	private boolean storeGrowth() throws SQLException {
		if (nestlingGrowth.getN() > 0 && fledglingGrowth.getN() > 0) {
			String update = "UPDATE calibration SET " +
				"growth_nestling_slope = "+prepareUpdate(nestlingGrowth.getSlope())+", "+
				"growth_nestling_spread = "+prepareUpdate(nestlingGrowth.getSumSquaredErrors()/new Double(nestlingGrowth.getN()))+", "+
				"growth_fledgling_slope = "+prepareUpdate(fledglingGrowth.getSlope())+", "+
				"growth_fledgling_spread = "+prepareUpdate(fledglingGrowth.getSumSquaredErrors()/new Double(fledglingGrowth.getN()))+
				" WHERE starttime = '"+Config.getParameter("startTime")+"';";
			addBatch(update);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same six-number summary as incubation times, over the ages at fledging.
	 */
	private boolean storeFledgingAge() throws SQLException {
		if (fledgingAge.isEmpty())
			return false;
		String update = "UPDATE calibration SET " +
			"fledging_age_average = "+prepareUpdate(avg(fledgingAge))+", "+
			"fledging_age_min = "+prepareUpdate(min_i(fledgingAge))+", "+
			"fledging_age_percentile25 = "+prepareUpdate(percentile_i(fledgingAge, 25.))+", "+
			"fledging_age_median = "+prepareUpdate(percentile_i(fledgingAge, 50.))+", "+
			"fledging_age_percentile75 = "+prepareUpdate(percentile_i(fledgingAge, 75.))+", "+
			"fledging_age_max = "+prepareUpdate(max_i(fledgingAge))+
			" WHERE starttime = '"+Config.getParameter("startTime")+"';";
		addBatch(update);
		return true;
	}
	
	/**
	 * Guarding on fledgingAge works because takeFledgling fills both lists together.
	 */
	private boolean storeFledgingMass() throws SQLException {
		if (fledgingAge.isEmpty()) // Remark: Change to fledgingMass empty if you use something smaller/different for fledging determination
			return false;
		String update = "UPDATE calibration SET " +
			"fledging_mass_average = "+prepareUpdate(avg(fledgingMass))+", "+
			"fledging_mass_min = "+prepareUpdate(min(fledgingMass))+", "+
			"fledging_mass_percentile25 = "+prepareUpdate(percentile(fledgingMass, 25.))+", "+
			"fledging_mass_median = "+prepareUpdate(percentile(fledgingMass, 50.))+", "+
			"fledging_mass_percentile75 = "+prepareUpdate(percentile(fledgingMass, 75.))+", "+
			"fledging_mass_max = "+prepareUpdate(max(fledgingMass))+
			" WHERE starttime = '"+Config.getParameter("startTime")+"';";
		addBatch(update);
		return true;
	}
	
	/**
	 * For each of the five weeks the clutch counts are averaged over the years, then a line is
	 * fitted over week 0 to 4; two years with 4 and 2 clutches in week 0 give a point (0, 3).
	 */
	private boolean storeNestingSpeed() throws SQLException {
		if (nestingSpeed.isEmpty())
			return false;
		SimpleRegression nestingRegression = new SimpleRegression();
		for (int i=0; i<5; i++) {
			double n = 0;
			for (int y: nestingSpeed.keySet()) {
				n += nestingSpeed.get(y)[i];
			}
			nestingRegression.addData(new Double(i), n/new Double(nestingSpeed.size()));
		}
		String update = "UPDATE calibration SET " +
			"nesting_speed_slope = "+String.valueOf(nestingRegression.getSlope())+
			" WHERE starttime = '"+Config.getParameter("startTime")+"';";
		addBatch(update);
		return true;
	}
	
	/**
	 * The keys are landscape state class simple names collected in takeLandscapeUnit; only these
	 * four crops are written, each as the mean of its yearly maxima.
	 */
	private boolean storeTerritoryDensity() throws SQLException {
		if (territoryDensities.isEmpty())
			return false;
		String update = "UPDATE calibration SET " +
			"territory_densities_skylarkfallow = "+prepareUpdate(avg(territoryDensities.get("SkylarkFallow")))+", "+
			"territory_densities_skylarkoilseedrape = "+prepareUpdate(avg(territoryDensities.get("SkylarkOilseedRape")))+", "+
			"territory_densities_skylarksetaside = "+prepareUpdate(avg(territoryDensities.get("SkylarkSetAside")))+", "+
			"territory_densities_skylarkwinterwheat = "+prepareUpdate(avg(territoryDensities.get("SkylarkWinterWheat")))+
			" WHERE starttime = '"+Config.getParameter("startTime")+"';";
		addBatch(update);
		return true;
	}
	
	private void takeLandscapeUnit(SkylarkLandscapeUnit l) {
		// Sizes and occupied territories are summed per crop over all units of this step, so
		// density is the step's density of the crop.
		String crop = l.getStateClass().getSimpleName();
		double s = l.getSize();
		int n = l.getOccupiedTerritoriesNumber();
		// The first unit of a crop creates its accumulator; later units, in this step or later
		// ones, add to it.
		if (!territoryNumbers.containsKey(crop)) {
			territoryNumbers.put(crop, new SizeNumber(s, n));
		} else {
			territoryNumbers.get(crop).size += s;
			territoryNumbers.get(crop).number += n;
		}
	}
	
	/**
	 * Density is occupied territories per unit of size, summed over every unit of the crop in this
	 * step.
	 */
	private void calculateTerritoryDensities() {
		for (String crop: territoryNumbers.keySet()) {
			// A crop that no unit carries this step has a density of 0.
			double currentDensity = territoryNumbers.get(crop).size > 0 ? new Double(territoryNumbers.get(crop).number)/territoryNumbers.get(crop).size : 0;
			if (!territoryDensities.containsKey(crop)) {
				territoryDensities.put(crop, new LinkedList<Double>());
			}
			// keep only the highest density of the current year as last entry
			if (territoryDensities.get(crop).isEmpty() || !(currentDensity < territoryDensities.get(crop).peekLast())) {
				territoryDensities.get(crop).pollLast();
				territoryDensities.get(crop).add(currentDensity);
			}
		}
	}
	
	/**
	 * Every living animal younger than 17 days adds one point on every step, so older hatchlings
	 * contribute many points.
	 */
	private void takeFledglingGrowthSlope(SkylarkAnimal a) throws SQLException {
		if (a.getDaysSinceHatching() < 17 && a.getAlive())
			fledglingGrowth.addData(a.getDaysSinceHatching(), a.getBodyweight());
	}
	
	/**
	 * Runs on the day after emigration time, two days after the histograms are taken in observe.
	 */
	private void takeSurvival(Collection<Observable> observed) {
		int finalNumberOfAdults = 0;
		int finalNumberOfJuveniles = 0;
		
		if (World.getDate().get(Calendar.DAY_OF_YEAR) == (Integer) Config.getParameter("SkylarkAnimal_emigrationTime")+1) {
			for (Observable o: observed) {
				try {
					Animal a = (Animal) o;
					// Animals whose egg was laid more than 365 days ago count as adults, the rest
					// as juveniles; non-animals fail the cast and are skipped.
					if (a.getDaysSinceLaying() > 365) {
						finalNumberOfAdults++;
					} else {
						finalNumberOfJuveniles++;
					}
				} catch (Exception notAnimal) {
				}
			}
			// Each ratio is added only when its denominator is positive, so a year without eggs or
			// fledglings adds nothing to that list.
			if (annualInitialNumberOfAdults > 0) {
				adultSurvival.add(new Double(finalNumberOfAdults)/new Double(annualInitialNumberOfAdults));
			}
			if (numberOfNestlingsFledged > 0) {
				juvenileSurvival.add(new Double(finalNumberOfJuveniles)/new Double(numberOfNestlingsFledged));
			}
			if (numberOfEggsLaid > 0) {
				hatchingRatio.add(new Double(numberOfEggsHatched)/new Double(numberOfEggsLaid));
			}
			if (numberOfEggsHatched > 0) {
				fledgingRatio.add(new Double(numberOfNestlingsFledged)/new Double(numberOfEggsHatched));
			}
			// Juveniles join the next year's starting adults: with 30 adults and 20 juveniles now,
			// next year starts from 50, and this year's adult ratio was 30 over the previous
			// start.
			annualInitialNumberOfAdults = finalNumberOfAdults+finalNumberOfJuveniles;
		}
	}
	
	/**
	 * Each store method queues one UPDATE; the chain stops at the first one with no data, so
	 * executeBatch is reached here only when every statistic has data.
	 */
	public void finallyObserve() throws SQLException {
		if (!storeSuccesfulBroods())
			return;
		if (!storeNestingAttempts())
			return;
		if (!storeSurvival())
			return;
		if (!storeIncubationTimes())
			return;
		if (!storeRenestings())
			return;
		if (!storeBreedingSuccess())
			return;
		if (!storeGrowth())
			return;
		if (!storeNestingSpeed())
			return;
		if (!storeFledgingAge())
			return;
		if (!storeFledgingMass())
			return;
		if (!storeTerritoryDensity())
			return;
		executeBatch();
	}

	/**
	 * Returns early if the table exists, so the brood and attempt column counts come from
	 * whichever run created it first.
	 */
	private void makeTables() {
		try {
			ResultSet r = getTables("calibration");
			boolean exists = r.next();
			r.close();
			if (exists) {
				return;
			}
			String u = "CREATE TABLE IF NOT EXISTS calibration (" +
					"starttime text PRIMARY KEY, " +
					
					"parameter_animal_growthparameter1 double precision NOT NULL, " +
					"parameter_animal_growthparameter2 double precision NOT NULL, " +
					"parameter_animal_desiredsurvivalprobability double precision NOT NULL, " +
					"parameter_animal_bmrdeathprobability double precision NOT NULL, " +
					"parameter_adult_deathprobability1 double precision NOT NULL, " +
					"parameter_adult_deathprobability2 double precision NOT NULL, " +
					"parameter_nestlings_fledgingprobability double precision NOT NULL, " +
					"parameter_skylarkadult_migrationdeathprobability double precision NOT NULL, " +
					"parameter_skylarkadult_seasonstartingprobability double precision NOT NULL, " +
					"parameter_skylarkadult_juvenilefeedingefficiency double precision NOT NULL, " +
					"parameter_skylarkeggs_requiredincubationtime double precision NOT NULL, " +
					"parameter_landscapeunit_territorygettingprobabilityslope double precision NOT NULL, " +
					"parameter_skylarkvegetation_accessibilitymodifier double precision NOT NULL, " + 
					"parameter_skylarkvegetation_initialinsects double precision NOT NULL, " +
					
					"breeding_success_freq0 double precision, " +
					"breeding_success_freq1 double precision, " +
					"breeding_success_freq2 double precision, " +
					"breeding_success_freq3 double precision, " +
					"breeding_success_freq4 double precision, " +
					"breeding_success_freq5 double precision, " +
					
					"fledging_age_average double precision, " +
					"fledging_age_min integer, " +
					"fledging_age_percentile25 integer, " +
					"fledging_age_median integer, " +
					"fledging_age_percentile75 integer, " +
					"fledging_age_max integer, " +
					"fledging_mass_average double precision, " +
					"fledging_mass_min double precision, " +
					"fledging_mass_percentile25 double precision, " +
					"fledging_mass_median double precision, " +
					"fledging_mass_percentile75 double precision, " +
					"fledging_mass_max double precision, " +
					"growth_nestling_slope double precision, " +
					"growth_nestling_spread double precision, " +
					"growth_fledgling_slope double precision, " +
					"growth_fledgling_spread double precision, " +
					"incubation_time_average double precision, " +
					"incubation_time_min integer, " +
					"incubation_time_percentile25 integer, " +
					"incubation_time_median integer, " +
					"incubation_time_percentile75 integer, " +
					"incubation_time_max integer, " +
					
					""; //nesting_attempts_freq_i is added in here
			// One frequency column per attempt count below SkylarkCalibrationObserver_maxAttempts;
			// storeNestingAttempts writes the same names.
			for (int i=0; i<(Integer)Config.getParameter("SkylarkCalibrationObserver_maxAttempts"); i++) {
				u += "nesting_attempts_freq"+String.valueOf(i)+" double precision, ";
			}
			u += "nesting_attempts_more double precision, nesting_speed_slope double precision, ";
			
			//numbers_of_broods_freq is added in here
			for (int i=0; i<(Integer)Config.getParameter("SkylarkCalibrationObserver_maxBroods"); i++) {
				u += "numbers_of_broods_freq"+String.valueOf(i)+" double precision, ";
			}
			
			u += "numbers_of_broods_more double precision, renesting_intervals_average double precision, "+
					"renesting_intervals_min integer, " +
					"renesting_intervals_percentile25 integer, " +
					"renesting_intervals_median integer, " +
					"renesting_intervals_percentile75 integer, " +
					"renesting_intervals_max integer, " +
					
					"survival_adults double precision, " +
					"survival_juveniles double precision, " +
					"survival_nestlings double precision, " +
					"survival_eggs double precision, " +
					
					"territory_densities_skylarkfallow double precision, " +
					"territory_densities_skylarkoilseedrape double precision, " +
					"territory_densities_skylarksetaside double precision, " +
					"territory_densities_skylarkwinterwheat double precision, " +
					
					"summary_statistic double precision, " +
					
					"final_population_size integer NOT NULL);";
			
			// Only queued here; the CREATE runs at the next executeBatch, such as in
			// storeConfiguration, ahead of the INSERT queued there.
			addBatch(u);
		} catch (SQLException e) {
			e.printStackTrace();
			if (e.getNextException() != null)
				e.getNextException().printStackTrace();
		}
		
	}
}
