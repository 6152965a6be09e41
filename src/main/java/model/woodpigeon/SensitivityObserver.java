/*
 * Records per-run outcomes of one configured sensitivity experiment (nest destruction, shooting,
 * pesticide or foraging) and writes them as a single row to a database table named after that
 * experiment. The constructor picks the experiment from the configured result types, builds the
 * foraging distribution if needed and creates the tables. Each simulated step then calls observe,
 * which routes the observed objects to the matching collector; the collectors accumulate counters,
 * samples and distributions in the instance fields. At shutdown, finallyObserve turns that state
 * into one INSERT per table, whose columns must match the CREATE TABLE statements in makeTable
 * position for position. An optional full_foraging table receives the field-count samples
 * alongside any experiment.
 */
package model.woodpigeon;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.core.Animal;
import model.core.Config;
import model.core.LandscapeUnit;
import model.core.Nest;
import model.core.Observable;
import model.core.Observer;
import model.core.Signature;
import model.core.SpecificObserver;
import model.core.World;

public class SensitivityObserver extends Observer {

    /**
     * The configured result types; scanned once in the constructor to choose the experiment, and
     * checked again for "debug" and "full_foraging" on every observation and at shutdown.
     */
    ArrayList<String> results = (ArrayList<String>) Config.getParameter("Observer_resultTypes");
    /**
     * Result type containing "sensitivity" that selects the experiment; it doubles as the table
     * name in makeTable and finallyObserve, and every branch compares it case-insensitively.
     */
    String pattern;

    // references from non-manipulated years (refYears)
    private double mnos_ref;
    /**
     * Reference-year counters: fledged sums nestlings on their fledging day, laid and hatched sum
     * offspring sizes of nests on their laying and hatching days. The foraging experiment also
     * reuses mnos_ref as the running yearly maximum of nests.
     */
    private double fledged_ref;
    private double laid_ref;
    private double hatched_ref;

    // results form manipulated years (expYears)
    private double mnos_exp;
    /**
     * Experimental-year counterparts of the reference counters, filled by the same rules in the
     * years the manipulation happens.
     */
    private double fledged_exp;
    private double laid_exp;
    private double hatched_exp;

    // shooting results
    private double annualShootingProbability;

    // pesticide results
    private double pesticideSlope;
    /**
     * Pesticide tallies: deaths whose cause is the mortality effect, and the adult count on the
     * spring cereal sowing day; finallyObserve reports their ratio. The foraging experiment reuses
     * initialPopulationSize for the yearly population size.
     */
    private double mortality;
    private double initialPopulationSize;
    /**
     * Last shooting year seen by observeShooting; written to the year column.
     */
    private int year;

    // foraging observer
    private TreeMap<String, TreeMap<Integer, SortedSet<Double>>> foragingDistribution;
    /**
     * Per-animal samples of visited and revisited fields gathered during the radiotracking window;
     * the two lists can differ in length because revisited values of "null" are skipped.
     */
    private ArrayList<Double> numberOfFields;
    private ArrayList<Double> revisitedFields;
    /**
     * Filled from the raw samples via prepareResult at shutdown; the quartile statistics and the
     * full_foraging row are both taken from these lists, not from the raw ones.
     */
    private ArrayList<Double> numberOfFields1000;
    private ArrayList<Double> revisitedFields1000;
    /**
     * One entry per simulated year that reaches day 365: the peak nest count per nesting area, and
     * the population size recorded on the sowing day.
     */
    private ArrayList<Double> breedingDensity;
    private ArrayList<Double> popSize;
    /**
     * Summed size of all wood units; 0 means not yet computed, so observeBreedingDensity sums it
     * only until it becomes nonzero.
     */
    private double nestingArea;

    public SensitivityObserver(String databaseName) {

        super(databaseName);

        // If several result types contain "sensitivity", the loop keeps the last one in the list.
        for (String resultType : results) {
            if (resultType.contains("sensitivity")) {
                this.pattern = resultType;
            }
        }

        this.mnos_ref = 0.;
        this.fledged_ref = 0.;
        this.laid_ref = 0.;
        this.hatched_ref = 0.;

        this.mnos_exp = 0.;
        this.fledged_exp = 0.;
        this.laid_exp = 0.;
        this.hatched_exp = 0.;

        this.annualShootingProbability = 0.;

        this.pesticideSlope = 0.;
        this.mortality = 0.;
        this.initialPopulationSize = 0.;

        this.year = 0;

        // The distribution is built before makeTable runs, because makeTable reads its keys to
        // create one array column per vegetation type and month.
        if (this.pattern.equalsIgnoreCase("sensitivity_foraging")) {
            this.prepareForagingDistribution();
        }
        this.numberOfFields = new ArrayList<>();
        this.revisitedFields = new ArrayList<>();
        this.breedingDensity = new ArrayList<>();
        this.popSize = new ArrayList<>();
        this.nestingArea = 0.;

        // Tables are created at construction so rows can be inserted at shutdown; IF NOT EXISTS
        // lets repeated runs share the same tables.
        makeTable();
    }

    /**
     * Creates seven vegetation types, each with an empty sorted set for every month 1 to 12,
     * giving 84 cells. Because TreeMap orders its keys, makeTable and finallyObserve iterate
     * alphabetically by type (Cereal_sowings, Cereal_stubble, Cereals, Clover, Pasture,
     * Peas_and_beans, Winter_rape) and ascending by month, so table columns and inserted values
     * line up. Column names join type and month, such as Cereals7.
     */
    private void prepareForagingDistribution() {
        this.foragingDistribution = new TreeMap<>();
        ArrayList<String> vegtypes = new ArrayList<>();
        vegtypes.add("Cereal_sowings");
        vegtypes.add("Cereals");
        vegtypes.add("Cereal_stubble");
        vegtypes.add("Peas_and_beans");
        vegtypes.add("Winter_rape");
        vegtypes.add("Pasture");
        vegtypes.add("Clover");
        for (String veg : vegtypes) {
            TreeMap<Integer, SortedSet<Double>> map = new TreeMap<>();
            for (int i = 1; i <= 12; i++) {
                map.put(i, new TreeSet<Double>());
            }
            this.foragingDistribution.put(veg, map);
        }
    }

    /**
     * Exactly one of the three counting experiments runs per call, chosen by pattern; the foraging
     * branch is separate from them, so full_foraging can gather radiotracking samples while
     * another experiment runs. Nothing foraging-related is recorded during the burn-in years.
     */
    @Override
    public void observe(Collection<Observable> observed) {

        // With "debug", the base observer also records the objects before the experiment-specific
        // handling.
        if (this.results.contains("debug")) {
            super.observe(observed);
        }

        boolean savingYear = false;
        if (this.pattern.equalsIgnoreCase("sensitivity_nestDestruction")) {
            savingYear = this.observeNestDestruction(observed);
        } else if (this.pattern.equalsIgnoreCase("sensitivity_shooting")) {
            savingYear = this.observeShooting(observed);
        } else if (this.pattern.equalsIgnoreCase("sensitivity_pesticide")) {
            savingYear = this.observePesticide(observed);
        }
        if (this.pattern.equalsIgnoreCase("sensitivity_foraging") || this.results.contains("full_foraging")) { // full_foraging also for other experiments
            if (this.afterBurnin()) {
                // The other experiments keep their own counters and have no foraging
                // distribution; full_foraging takes only the field counts from them.
                if (this.pattern.equalsIgnoreCase("sensitivity_foraging")) {
                    observeForaging(observed);
                } else {
                    observeRadiotracking(observed);
                }
            }
        }

    }

    /**
     * Compares calendar years only: with a start date in 2000 and a burn-in of 3, every day from
     * the start of 2003 onward counts as after burn-in, whatever the start day within 2000.
     */
    private boolean afterBurnin() {
        if (World.getDate().get(Calendar.YEAR) - ((GregorianCalendar) Config.getParameter("World_startDate")).get(Calendar.YEAR) >= (int) Config.getParameter("Config_burnin")) {
            return true;
        }
        return false;
    }

    /**
     * The result rows are added and executed before super.shutdown() is called, so the inserts
     * precede the base class's own teardown.
     */
    @Override
    public void shutdown() {
        this.finallyObserve();
        super.shutdown();
    }

    /**
     * Builds one INSERT for the experiment table: starttime, then the shared parameter columns,
     * then the experiment's result columns, with the values appended in exactly the same order.
     * Each result value, sets and lists included, is passed through prepareUpdate. Any
     * SQLException is logged and not rethrown, so the full_foraging insert and shutdown still run.
     */
    public void finallyObserve() {
        // The foraging statistics and the full_foraging insert below read the same samples.
        this.numberOfFields1000 = this.prepareResult(this.numberOfFields);
        this.revisitedFields1000 = this.prepareResult(this.revisitedFields);
        try {
            // Columns and values are built in two passes that mirror each other; adding a result
            // column to one branch needs the matching value in the second chain and a column
            // definition in makeTable.
            String update = "INSERT INTO " + this.pattern + " (starttime, ";

            // The returned names end with ", " so the result column names can follow directly.
            update += this.insertTableParameterNames();

            if (this.pattern.equalsIgnoreCase("sensitivity_nestDestruction")) {
                update += "fledged_ref, ";
                update += "mnos_ref, ";
                update += "fledged_exp, ";
                update += "mnos_exp) ";

                update += " VALUES (";

            } else if (this.pattern.equalsIgnoreCase("sensitivity_shooting")) {
                update += "year, ";
                update += "laid_ref, ";
                update += "hatched_ref, ";
                update += "laid_exp, ";
                update += "hatched_exp, ";
                update += "annualShooting_probability) ";
                update += " VALUES (";

            } else if (this.pattern.equalsIgnoreCase("sensitivity_pesticide")) {
                update += "pesticide_slope, ";
                update += "pesticide_mortality) ";
                update += " VALUES (";

            } else if (this.pattern.equalsIgnoreCase("sensitivity_foraging")) {
                // Same TreeMap order as makeTable, so each type-plus-month column receives its own
                // set.
                for (String veg : this.foragingDistribution.keySet()) {
                    for (Integer m : this.foragingDistribution.get(veg).keySet()) {
                        update += veg + Integer.toString(m) + ", ";
                    }
                }
                // statistics of numbers of fields and revisited fields: min, max, 25%, 50%, 75%

                update += "fields_min, ";
                update += "fields_max, ";
                update += "fields_25, ";
                update += "fields_50, ";
                update += "fields_75, ";
                update += "revisited_min, ";
                update += "revisited_max, ";
                update += "revisited_25, ";
                update += "revisited_50, ";
                update += "revisited_75, ";

                // and breeding density + popsize in year
                update += "breeding_density, ";
                update += "pop_size";

                update += ") VALUES (";
            }

            // starttime is quoted as text and is the primary key, so each run writes at most one
            // row per table.
            update += "'" + Config.getParameter("startTime") + "'";
            // Parameter values arrive already prefixed with ", " so they follow the starttime
            // value.
            update += this.insertTableParameters();

            if (this.pattern.equalsIgnoreCase("sensitivity_nestDestruction")) {
                update += ", " + prepareUpdate(this.fledged_ref);
                update += ", " + prepareUpdate(this.mnos_ref);
                update += ", " + prepareUpdate(this.fledged_exp);
                update += ", " + prepareUpdate(this.mnos_exp);

                update += ");";

            } else if (this.pattern.equalsIgnoreCase("sensitivity_shooting")) {
                update += ", " + prepareUpdate(this.year);
                update += ", " + prepareUpdate(this.laid_ref);
                update += ", " + prepareUpdate(this.hatched_ref);
                update += ", " + prepareUpdate(this.laid_exp);
                update += ", " + prepareUpdate(this.hatched_exp);
                update += ", " + prepareUpdate(this.annualShootingProbability);
                update += ");";

            } else if (this.pattern.equalsIgnoreCase("sensitivity_pesticide")) {
                update += ", " + prepareUpdate(this.pesticideSlope);
                // Share of the sowing-day adult population that died of the mortality effect: 50
                // such deaths against 400 adults gives 0.125. initialPopulationSize holds the
                // count from the latest sowing day reached.
                update += ", " + prepareUpdate(this.mortality / this.initialPopulationSize);
                update += ");";

            } else if (this.pattern.equalsIgnoreCase("sensitivity_foraging")) {
                // Iterated in the same order as the column names above, so values and columns stay
                // paired.
                for (String veg : this.foragingDistribution.keySet()) {
                    for (Integer m : this.foragingDistribution.get(veg).keySet()) {
                        update += ", " + prepareUpdate(this.foragingDistribution.get(veg).get(m));
                    }
                }
                // Min, max and the 25th, 50th and 75th percentiles are all taken from the prepared
                // samples, not the raw lists.
                update += ", " + prepareUpdate(min(this.numberOfFields1000));
                update += ", " + prepareUpdate(max(this.numberOfFields1000));
                update += ", " + prepareUpdate(percentile(this.numberOfFields1000, 25));
                update += ", " + prepareUpdate(percentile(this.numberOfFields1000, 50));
                update += ", " + prepareUpdate(percentile(this.numberOfFields1000, 75));
                update += ", " + prepareUpdate(min(this.revisitedFields1000));
                update += ", " + prepareUpdate(max(this.revisitedFields1000));
                update += ", " + prepareUpdate(percentile(this.revisitedFields1000, 25));
                update += ", " + prepareUpdate(percentile(this.revisitedFields1000, 50));
                update += ", " + prepareUpdate(percentile(this.revisitedFields1000, 75));
                // Whole per-year lists go in as one value each, matching the array columns created
                // in makeTable.
                update += ", " + prepareUpdate(this.breedingDensity);
                update += ", " + prepareUpdate(this.popSize);
                update += ");";

            }

            // The experiment row is batched and executed on its own, before the full_foraging
            // insert below is attempted.
            this.addBatch(update);
            this.executeBatch();
        } catch (SQLException ex) {
            Logger.getLogger(SpecificObserver.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The full_foraging row is written for any experiment as long as that result type is
        // configured, using the same prepared samples as the statistics above.
        if (this.results.contains("full_foraging")) {
            try {
                String update = "INSERT INTO full_foraging (starttime, ";

                update += "parameter_WoodpigeonAdult_flocking, ";
                update += "parameter_WoodpigeonForaging_foraging, ";
                update += "numberOfFields, ";
                update += "revisitedFields) ";

                update += " VALUES (";

                update += "'" + Config.getParameter("startTime") + "'";
                // Flocking is inserted unquoted to fit the boolean column, while the foraging
                // setting is quoted for the text column.
                update += ", " + Config.getParameter("WoodpigeonAdult_flocking");
                update += ", " + "'" + Config.getParameter("WoodpigeonForaging_foraging") + "'";
                update += ", " + prepareUpdate(this.numberOfFields1000);
                update += ", " + prepareUpdate(this.revisitedFields1000);

                update += ");";

                this.addBatch(update);
                this.executeBatch();
            } catch (SQLException ex) {
                Logger.getLogger(SpecificObserver.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private ArrayList<Double> recalculateForagingDistribution(String veg, Integer m) {
        SortedSet<Double> props = this.foragingDistribution.get(veg).get(m);
        ArrayList<Double> ranges = new ArrayList<>();
        for (Double p : props) {
            double[] r = this.calculateRange(p);
            if (ranges.isEmpty() || (ranges.get(ranges.size() - 1) < r[0])) {
                ranges.add(r[0]);
                ranges.add(r[1]);
            } else {
                ranges.remove(ranges.size() - 1);
                ranges.add(r[1]);
            }
        }

        return ranges;
    }

    private double[] calculateRange(Double p) {
        double[] r = new double[2];
        if (p == 0) {
            r[0] = 0.;
            r[1] = 0. + (double) Config.getParameter("SensitivityObserver_rangeWidth");
        } else if (p == 1) {
            r[0] = 1. - (double) Config.getParameter("SensitivityObserver_rangeWidth");
            r[1] = 1.;
        } else {
            r[0] = p - (double) Config.getParameter("SensitivityObserver_rangeWidth");
            r[1] = p + (double) Config.getParameter("SensitivityObserver_rangeWidth");
        }
        return r;
    }

    /**
     * Returns the parameter column names for the current experiment; nest destruction and shooting
     * share one list, pesticide and foraging another. The order must match insertTableParameters
     * and makeTableParameters entry for entry, since columns and values are paired by position.
     */
    public String insertTableParameterNames() {
        String sql = null;
        if (this.pattern.equalsIgnoreCase("sensitivity_nestDestruction")) {
            sql = "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration, "
                    + "parameter_WoodpigeonAnimal_imigrationProbability, "
                    + "parameter_Reproduce_readyForReproduction, "
                    + "parameter_WoodpigeonAdult_feedingRoutineLength, "
                    + "parameter_Reproduce_reproductionBuffer, "
                    + "parameter_Eggs_predationRate, "
                    + "parameter_Eggs_backgroundPredationRate, "
                    + "parameter_Nestlings_predationRate, "
                    + "parameter_LandscapeUnit_territoryGettingProbabilitySlope, "
                    + "parameter_SeasonalActivity_startOfSeason, "
                    + "parameter_SeasonalActivity_endOfSeason, "
                    + "parameter_SeasonalActivity_lateStartOfSeason, ";
        } else if (this.pattern.equalsIgnoreCase("sensitivity_shooting")) {
            sql = "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration, "
                    + "parameter_WoodpigeonAnimal_imigrationProbability, "
                    + "parameter_Reproduce_readyForReproduction, "
                    + "parameter_WoodpigeonAdult_feedingRoutineLength, "
                    + "parameter_Reproduce_reproductionBuffer, "
                    + "parameter_Eggs_predationRate, "
                    + "parameter_Eggs_backgroundPredationRate, "
                    + "parameter_Nestlings_predationRate, "
                    + "parameter_LandscapeUnit_territoryGettingProbabilitySlope, "
                    + "parameter_SeasonalActivity_startOfSeason, "
                    + "parameter_SeasonalActivity_endOfSeason, "
                    + "parameter_SeasonalActivity_lateStartOfSeason, ";
        } else if (this.pattern.equalsIgnoreCase("sensitivity_pesticide")) {
            sql = "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration, "
                    + "parameter_WoodpigeonAnimal_imigrationProbability, "
                    + "parameter_Reproduce_readyForReproduction, "
                    + "parameter_WoodpigeonAdult_feedingRoutineLength, "
                    + "parameter_Reproduce_reproductionBuffer, "
                    + "parameter_WoodpigeonAdult_memoryLength, "
                    + "parameter_WoodpigeonAdult_proportionOfBetterFields, "
                    + "parameter_Config_timeFactor, "
                    + "parameter_WoodpigeonLandscapeUnit_numberOfDisturbances, "
                    + "parameter_SeasonalActivity_startOfSeason, "
                    + "parameter_SeasonalActivity_endOfSeason, "
                    + "parameter_SeasonalActivity_lateStartOfSeason, "
                    + "parameter_WoodpigeonAdult_flocking, "
                    + "parameter_WoodpigeonForaging_foraging, ";
        } else if (this.pattern.equalsIgnoreCase("sensitivity_foraging")) {
            sql = "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration, "
                    + "parameter_WoodpigeonAnimal_imigrationProbability, "
                    + "parameter_Reproduce_readyForReproduction, "
                    + "parameter_WoodpigeonAdult_feedingRoutineLength, "
                    + "parameter_Reproduce_reproductionBuffer, "
                    + "parameter_WoodpigeonAdult_memoryLength, "
                    + "parameter_WoodpigeonAdult_proportionOfBetterFields, "
                    + "parameter_Config_timeFactor, "
                    + "parameter_WoodpigeonLandscapeUnit_numberOfDisturbances, "
                    + "parameter_SeasonalActivity_startOfSeason, "
                    + "parameter_SeasonalActivity_endOfSeason, "
                    + "parameter_SeasonalActivity_lateStartOfSeason, "
                    + "parameter_WoodpigeonAdult_flocking, "
                    + "parameter_WoodpigeonForaging_foraging, ";
        }
        return sql;
    }

    /**
     * Returns the configured values for those columns, each preceded by ", " so the string
     * continues after the starttime value. Values are inserted through their string form; only the
     * foraging setting is quoted, as its text column needs.
     */
    public String insertTableParameters() {
        String sql = null;
        if (this.pattern.equalsIgnoreCase("sensitivity_nestDestruction")) {
            sql = ", " + Config.getParameter("WoodpigeonAdult_daysOfHungerBeforeMigration")
                    + ", " + Config.getParameter("WoodpigeonAnimal_imigrationProbability")
                    + ", " + Config.getParameter("Reproduce_readyForReproduction")
                    + ", " + Config.getParameter("WoodpigeonAdult_feedingRoutineLength")
                    + ", " + Config.getParameter("Reproduce_reproductionBuffer")
                    + ", " + Config.getParameter("Eggs_predationRate")
                    + ", " + Config.getParameter("Eggs_backgroundPredationRate")
                    + ", " + Config.getParameter("Nestlings_predationRate")
                    + ", " + Config.getParameter("LandscapeUnit_territoryGettingProbabilitySlope")
                    + ", " + Config.getParameter("SeasonalActivity_startOfSeason")
                    + ", " + Config.getParameter("SeasonalActivity_endOfSeason")
                    + ", " + Config.getParameter("SeasonalActivity_lateStartOfSeason");
        } else if (this.pattern.equalsIgnoreCase("sensitivity_shooting")) {
            sql = ", " + Config.getParameter("WoodpigeonAdult_daysOfHungerBeforeMigration")
                    + ", " + Config.getParameter("WoodpigeonAnimal_imigrationProbability")
                    + ", " + Config.getParameter("Reproduce_readyForReproduction")
                    + ", " + Config.getParameter("WoodpigeonAdult_feedingRoutineLength")
                    + ", " + Config.getParameter("Reproduce_reproductionBuffer")
                    + ", " + Config.getParameter("Eggs_predationRate")
                    + ", " + Config.getParameter("Eggs_backgroundPredationRate")
                    + ", " + Config.getParameter("Nestlings_predationRate")
                    + ", " + Config.getParameter("LandscapeUnit_territoryGettingProbabilitySlope")
                    + ", " + Config.getParameter("SeasonalActivity_startOfSeason")
                    + ", " + Config.getParameter("SeasonalActivity_endOfSeason")
                    + ", " + Config.getParameter("SeasonalActivity_lateStartOfSeason");
        } else if (this.pattern.equalsIgnoreCase("sensitivity_pesticide")) {
            // The last value is quoted because its column is text; the flocking value is left bare
            // for the boolean column.
            sql = ", " + Config.getParameter("WoodpigeonAdult_daysOfHungerBeforeMigration")
                    + ", " + Config.getParameter("WoodpigeonAnimal_imigrationProbability")
                    + ", " + Config.getParameter("Reproduce_readyForReproduction")
                    + ", " + Config.getParameter("WoodpigeonAdult_feedingRoutineLength")
                    + ", " + Config.getParameter("Reproduce_reproductionBuffer")
                    + ", " + Config.getParameter("WoodpigeonAdult_memoryLength")
                    + ", " + Config.getParameter("WoodpigeonAdult_proportionOfBetterFields")
                    + ", " + Config.getParameter("Config_timeFactor")
                    + ", " + Config.getParameter("WoodpigeonLandscapeUnit_numberOfDisturbances")
                    + ", " + Config.getParameter("SeasonalActivity_startOfSeason")
                    + ", " + Config.getParameter("SeasonalActivity_endOfSeason")
                    + ", " + Config.getParameter("SeasonalActivity_lateStartOfSeason")
                    + ", " + Config.getParameter("WoodpigeonAdult_flocking")
                    + ", " + "'" + Config.getParameter("WoodpigeonForaging_foraging") + "'";

        } else if (this.pattern.equalsIgnoreCase("sensitivity_foraging")) {
            sql = ", " + Config.getParameter("WoodpigeonAdult_daysOfHungerBeforeMigration")
                    + ", " + Config.getParameter("WoodpigeonAnimal_imigrationProbability")
                    + ", " + Config.getParameter("Reproduce_readyForReproduction")
                    + ", " + Config.getParameter("WoodpigeonAdult_feedingRoutineLength")
                    + ", " + Config.getParameter("Reproduce_reproductionBuffer")
                    + ", " + Config.getParameter("WoodpigeonAdult_memoryLength")
                    + ", " + Config.getParameter("WoodpigeonAdult_proportionOfBetterFields")
                    + ", " + Config.getParameter("Config_timeFactor")
                    + ", " + Config.getParameter("WoodpigeonLandscapeUnit_numberOfDisturbances")
                    + ", " + Config.getParameter("SeasonalActivity_startOfSeason")
                    + ", " + Config.getParameter("SeasonalActivity_endOfSeason")
                    + ", " + Config.getParameter("SeasonalActivity_lateStartOfSeason")
                    + ", " + Config.getParameter("WoodpigeonAdult_flocking")
                    + ", " + "'" + Config.getParameter("WoodpigeonForaging_foraging") + "'";
        }
        return sql;
    }

    /**
     * A reference year is two years before a destruction date's year; an experimental year is the
     * destruction year itself. For a destruction date in 2010, the reference counters are filled
     * during 2008 and the experimental ones during 2010. Returns true only on days of an
     * experimental year.
     */
    public boolean observeNestDestruction(Collection<Observable> observed) {
        for (Calendar date : (ArrayList<Calendar>) Config.getParameter("WoodpigeonNest_destructionDates")) {
            if (World.getDate().get(Calendar.YEAR) == (date.get(Calendar.YEAR) - 2)) { // reference years
                // Index 1 of getNumberOfAdultsAndNests is the nest count; keeping its maximum
                // records the highest daily nest count reached in the reference year.
                int nests = World.Instance().getNumberOfAdultsAndNests()[1];
                if (nests > this.mnos_ref) { // maximum number of nests during this time
                    this.mnos_ref = nests;
                }
                // Observables that are not Animals fail the cast and are skipped by the empty
                // catch; an animal whose days since leaving the nest are 0 fledged today and is
                // counted.
                for (Observable o : observed) {
                    try { // nestlings
                        Animal a = (Animal) o;
                        if (a.getDaysSinceLeavingNest() == 0) {
                            this.fledged_ref += 1;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        for (Calendar date : (ArrayList<Calendar>) Config.getParameter("WoodpigeonNest_destructionDates")) {
            if (World.getDate().get(Calendar.YEAR) == date.get(Calendar.YEAR)) { // expYears
                int nests = World.Instance().getNumberOfAdultsAndNests()[1];
                if (nests > this.mnos_exp) { // maximum number of nests during this time
                    this.mnos_exp = nests;
                }
                for (Observable o : observed) {
                    try { // nestlings
                        Animal a = (Animal) o;
                        if (a.getDaysSinceLeavingNest() == 0) {
                            this.fledged_exp += 1;
                        }
                    } catch (Exception e) {
                    }
                }
                // Returns on the first matching date, so at most one experimental-year tally
                // happens per call.
                return true;
            }
        }

        return false;
    }

    /**
     * Sums offspring sizes of eggs laid and hatched in the year before each shooting year
     * (reference) and in the shooting year itself (experiment). Returns true on days of a shooting
     * year.
     */
    public boolean observeShooting(Collection<Observable> observed) {
        ArrayList<Integer> years = (ArrayList<Integer>) Config.getParameter("WoodpigeonAnimal_shootingYears");
        for (Integer y : years) {
            if (World.getDate().get(Calendar.YEAR) + 1 == y) { // reference years
                for (Observable o : observed) {
                    // Non-Nest observables fail the cast and are ignored; a nest contributes on
                    // the day it is laid and again on the day it hatches.
                    try { // nests
                        Nest n = (Nest) o;
                        if (n.getDaysSinceLaying() == 0) {
                            this.laid_ref += (double) n.getOffspringSize();
                        }
                        if (n.getDaysSinceHatching() == 0) {
                            this.hatched_ref += (double) n.getOffspringSize();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (World.getDate().get(Calendar.YEAR) == y) { // expYears
                for (Observable o : observed) {
                    try { // nests
                        Nest n = (Nest) o;
                        if (n.getDaysSinceLaying() == 0) {
                            this.laid_exp += (double) n.getOffspringSize();
                        }
                        if (n.getDaysSinceHatching() == 0) {
                            this.hatched_exp += (double) n.getOffspringSize();
                        }
                    } catch (Exception e) {
                    }
                }
                // Daily probabilities are paired with shooting years by list position, so both
                // configured lists must share their order.
                int yearIndex = years.indexOf(y);
                // Turns the daily shooting probability into the chance of being shot over the
                // whole inclusive season: p = 0.01 from day 250 to day 259 gives 10 days and 1 -
                // 0.99^10, about 0.096.
                this.annualShootingProbability = 1 - Math.pow(1 - (double) ((ArrayList<Double>) Config.getParameter("WoodpigeonAnimal_shootingProbability")).get(yearIndex),
                        (int) Config.getParameter("WoodpigeonAnimal_shootingEndDay") - (int) Config.getParameter("WoodpigeonAnimal_shootingStartDay") + 1);
                this.year = y;
                return true;
            }
        }
        return false;
    }

    /**
     * Counts mortality-effect deaths on every call and captures the pesticide slope once. Returns
     * true only on the call that finds the slope.
     */
    public boolean observePesticide(Collection<Observable> observed) {

        // The adult count (index 0) on the first spring cereal sowing day sets the reference
        // population for the mortality share.
        if (World.getDate().get(Calendar.DAY_OF_YEAR) == (int) Config.getParameter("Spring_cereals_sowingDayStart")) {
            this.initialPopulationSize = World.Instance().getNumberOfAdultsAndNests()[0];
        }

        for (Observable o : observed) {
            try {
                Animal a = (Animal) o;
                // Signature string fields keep their apostrophes, so the comparison includes them.
                // Anything that fails the cast or the lookup is skipped by the empty catch.
                if (a.getSignature().getPrimitiveField("causeOfDeath").equalsIgnoreCase("'mortalityEffect'")) {
                    this.mortality += 1;
                }
            } catch (Exception e) {
            }
        }

        // A slope of exactly 0 counts as not yet found, so the search repeats on each call until a
        // nonzero slope is read.
        if (this.pesticideSlope == 0. && Config.getParameter("Pesticides") != null) {
            HashMap<String, Object> copy = Config.getParameterList();
            // For each listed pesticide, looks for an application parameter (a key ending in
            // "_pesticide") whose map names it, and takes its max-dose slope if the pesticide is
            // applied to spring cereals this year.
            for (String pest : ((ArrayList<String>) Config.getParameter("Pesticides"))) {
                for (String par : copy.keySet()) {
                    if (par.endsWith("_pesticide") && copy.get(par) != null) { // pesticide application parameter
                        if (((HashMap<String, Object>) copy.get(par)).containsKey(pest)) { // there is the pesticide in this application pattern
                            if (Config.checkIfPesticideApplicationYear(pest, "Spring_cereals")) {
                                this.pesticideSlope = (double) Config.getParameter(pest + "_mortalityEffect_maxdose_slope");
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Order within a day: the vegetation snapshot, then the radiotracking samples, then the
     * breeding-density update.
     */
    public void observeForaging(Collection<Observable> observed) {

        this.observeForagingDistribution(observed);
        this.observeRadiotracking(observed);
        this.observeBreedingDensity();
    }

    /**
     * Tracks the yearly peak nest count and the sowing-day adult count. On day 365 it stores peak
     * nests divided by the summed wood area, together with that adult count, then resets both.
     * With a peak of 40 nests and 200 units of wood area, the stored density is 0.2.
     */
    private void observeBreedingDensity() {
        // get nesting area
        if (this.nestingArea == 0) {
            Set<LandscapeUnit> LU = World.Instance().getLandscapeUnits();
            for (LandscapeUnit wood : LU) {
                // Only units whose state class is named WoodpigeonWood count toward the nesting
                // area.
                if (wood.getStateClass().getSimpleName().equalsIgnoreCase("WoodpigeonWood")) {
                    this.nestingArea += wood.getSize();
                }
            }
        }

        if (World.getDate().get(Calendar.DAY_OF_YEAR) == (int) Config.getParameter("Spring_cereals_sowingDayStart")) {
            this.initialPopulationSize = World.Instance().getNumberOfAdultsAndNests()[0];
        }

        int nests = World.Instance().getNumberOfAdultsAndNests()[1];
        if (nests > this.mnos_ref) { // maximum number of nests during the year
            this.mnos_ref = nests;
        }
        // Day 365 closes the year; a year cut short by the end of the run adds no entry.
        if (World.getDate().get(Calendar.DAY_OF_YEAR) == 365) {
            this.breedingDensity.add(this.mnos_ref / this.nestingArea);
            this.mnos_ref = 0;
            this.popSize.add(this.initialPopulationSize);
            this.initialPopulationSize = 0.;
        }
    }

    /**
     * Within the inclusive window between the first two radiotracking days, samples every live
     * adult of the resident population. Its adult state signatures supply the number of fields
     * and, unless the value is "null", the number of revisited fields. Adulthood means days since
     * laying exceed the start of adulthood.
     */
    private void observeRadiotracking(Collection<Observable> observed) {
        if (((ArrayList<Integer>) Config.getParameter("SensitivityObserver_radiotrackingDays")).get(0) <= World.getDate().get(Calendar.DAY_OF_YEAR)) {
            if (((ArrayList<Integer>) Config.getParameter("SensitivityObserver_radiotrackingDays")).get(1) >= World.getDate().get(Calendar.DAY_OF_YEAR)) { // within the radiotracking days
                for (Observable o : observed) {
                    try {
                        // Observables of other types fail the cast and are skipped, as are values
                        // that cannot be parsed as numbers.
                        WoodpigeonAnimal a = (WoodpigeonAnimal) o; // Observable
                        if (a.getAlive()) { // alive
                            if (a.getDaysSinceLaying() > (int) Config.getParameter("WoodpigeonAdult_startOfAdulthood")) {
                                // Only animals whose migration flag is "false" are sampled.
                                if (a.getSignature().getPrimitiveField("migration").equalsIgnoreCase("false")) { // resident population
                                    Signature s = a.getSignature();
                                    HashSet<Signature> subSigs = s.getInternalObjects();
                                    Iterator<Signature> it = subSigs.iterator();
                                    while (it.hasNext()) {
                                        Signature stateSig = it.next();
                                        if (stateSig.getPrimitiveField("Signatory").contains("Adult")) {
                                            if (!stateSig.getPrimitiveField("revisitedFields").equalsIgnoreCase("null")) {
                                                this.revisitedFields.add(Double.valueOf(stateSig.getPrimitiveField("revisitedFields")));
                                            }
                                            this.numberOfFields.add(Double.valueOf(stateSig.getPrimitiveField("numberOfFields")));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * On each configured survey date equal to today, takes a snapshot of where flocks are. Flock
     * sizes of all landscape units at one random moment of the day are summed overall and per
     * vegetation type, and each type's share is added to its set for that month. Example: 30 birds
     * on Cereals, 10 on Pasture and 10 elsewhere give a total of 50, so Cereals gets 0.6, Pasture
     * 0.2 and the other five types 0.
     */
    private void observeForagingDistribution(Collection<Observable> observed) {
        for (Calendar date : (ArrayList<Calendar>) Config.getParameter("SensitivityObserver_carltonDates")) {
            if (World.calculateDateDifference(date) == 0) {
                // Calendar months run from 0, so one is added to match the keys 1 to 12.
                int month = date.get(Calendar.MONTH) + 1;
                // One random interval in [0, day length) is drawn per survey date and used for
                // every unit, so all flocks are read at the same moment.
                int timeInterval = (int) Math.floor(Config.getGenerator().nextDouble() * Config.getDayLength(date));
                HashMap<String, Double> vegTypes = new HashMap<>();
                double pop_observed = 0;
                // Cereal_sowings, Cereals, Cereal_stubble, Peas_and_beans, Winter_rape, Pasture, Clover
                vegTypes.put("Cereal_sowings", 0.);
                vegTypes.put("Cereals", 0.);
                vegTypes.put("Cereal_stubble", 0.);
                vegTypes.put("Peas_and_beans", 0.);
                vegTypes.put("Winter_rape", 0.);
                vegTypes.put("Pasture", 0.);
                vegTypes.put("Clover", 0.);
                for (Observable o : observed) { // get all LUs
                    try {
                        WoodpigeonLandscapeUnit lu = (WoodpigeonLandscapeUnit) o;
                        // flock size at a random time of the day
                        int flock = lu.getFlockSize(timeInterval);
                        // Every unit's flock counts toward the total even if its vegetation is not
                        // one of the seven types, which lowers the shares of the listed types.
                        pop_observed += flock;
                        HashSet<Signature> sign = lu.getSignature().getInternalObjects();
                        // A unit with several carltonVeg entries adds its flock to each matching
                        // type.
                        for (Signature s : sign) {
                            if (s.getPrimitiveFields().containsKey("carltonVeg")) {
                                String veg = s.getPrimitiveField("carltonVeg").substring(1, s.getPrimitiveField("carltonVeg").length() - 1); // substring to get rid of apostrophes
                                if (vegTypes.containsKey(veg)) {
                                    vegTypes.put(veg, (vegTypes.get(veg) + flock));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                for (String vege : vegTypes.keySet()) {
                    double proportion = 0;
                    // With no birds seen, every share is 0 instead of a division by zero.
                    if (pop_observed > 0) {
                        proportion = vegTypes.get(vege) / pop_observed;
                    }
                    // Sets drop equal values, so the same share recorded on two survey days in one
                    // month is kept once.
                    this.foragingDistribution.get(vege).get(month).add(proportion);
                }
            }
        }
    }

    /**
     * Creates the experiment table named after pattern, with starttime, the parameter columns and
     * then the result columns; starttime is the primary key. Each vegetation-month set and each
     * per-year list is stored as a double precision array. Creation errors are printed, and
     * construction goes on.
     */
    public void makeTable() {
        String statement = "CREATE TABLE IF NOT EXISTS " + this.pattern + " (";
        statement += "starttime text, ";
        statement += this.makeTableParameters();

        if (this.pattern.equalsIgnoreCase("sensitivity_nestDestruction")) {
            statement += "fledged_ref double precision, ";
            statement += "mnos_ref double precision, ";
            statement += "fledged_exp double precision, ";
            statement += "mnos_exp double precision, ";
            statement += "PRIMARY KEY (starttime));";
        } else if (this.pattern.equalsIgnoreCase("sensitivity_shooting")) {
            statement += "year integer, ";
            statement += "laid_ref double precision, ";
            statement += "hatched_ref double precision, ";
            statement += "laid_exp double precision, ";
            statement += "hatched_exp double precision, ";
            statement += "annualShooting_probability double precision, ";
            statement += "PRIMARY KEY (starttime));";
        } else if (this.pattern.equalsIgnoreCase("sensitivity_pesticide")) {
            statement += "pesticide_slope double precision, ";
            statement += "pesticide_mortality double precision, ";
            statement += "PRIMARY KEY (starttime));";
        } else if (this.pattern.equalsIgnoreCase("sensitivity_foraging")) {
            // Same iteration order as finallyObserve, so these names match the columns used in the
            // insert.
            for (String veg : this.foragingDistribution.keySet()) {
                for (Integer m : this.foragingDistribution.get(veg).keySet()) {
                    statement += veg + Integer.toString(m) + " double precision[], ";
                }
            }

            statement += "fields_min double precision, ";
            statement += "fields_max double precision, ";
            statement += "fields_25 double precision, ";
            statement += "fields_50 double precision, ";
            statement += "fields_75 double precision, ";
            statement += "revisited_min double precision, ";
            statement += "revisited_max double precision, ";
            statement += "revisited_25 double precision, ";
            statement += "revisited_50 double precision, ";
            statement += "revisited_75 double precision, ";

            // breeding density
            statement += "breeding_density double precision[], ";
            statement += "pop_size double precision[], ";
            statement += "PRIMARY KEY (starttime));";
        }
        try {
            this.executeStatement(statement);
        } catch (SQLException e) {
            e.printStackTrace();
            e.getNextException().printStackTrace();
        }

        // The full_foraging table is created only when that result type is configured, keyed by
        // starttime like the experiment table.
        if (this.results.contains("full_foraging")) {
            String fullForagingStatement = "CREATE TABLE IF NOT EXISTS full_foraging (starttime text, ";

            fullForagingStatement += "parameter_WoodpigeonAdult_flocking boolean, ";
            fullForagingStatement += "parameter_WoodpigeonForaging_foraging text, ";
            fullForagingStatement += "numberOfFields double precision[], ";
            fullForagingStatement += "revisitedFields double precision[], ";
            fullForagingStatement += "PRIMARY KEY (starttime));";

            try {
                this.executeStatement(fullForagingStatement);
            } catch (SQLException e) {
                e.printStackTrace();
                e.getNextException().printStackTrace();
            }
        }
    }

    /**
     * Column definitions for the parameters, in the same order as insertTableParameterNames. The
     * types must fit the inserted values: integers, doubles, a boolean for flocking and text for
     * the foraging setting.
     */
    public String makeTableParameters() {
        String sql = null;
        if (this.pattern.equalsIgnoreCase("sensitivity_nestDestruction")) {
            sql = "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration integer, "
                    + "parameter_WoodpigeonAnimal_imigrationProbability double precision, "
                    + "parameter_Reproduce_readyForReproduction double precision, "
                    + "parameter_WoodpigeonAdult_feedingRoutineLength integer, "
                    + "parameter_Reproduce_reproductionBuffer double precision, "
                    + "parameter_Eggs_predationRate double precision, "
                    + "parameter_Eggs_backgroundPredationRate double precision, "
                    + "parameter_Nestlings_predationRate double precision, "
                    + "parameter_LandscapeUnit_territoryGettingProbabilitySlope double precision, "
                    + "parameter_SeasonalActivity_startOfSeason integer, "
                    + "parameter_SeasonalActivity_endOfSeason integer, "
                    + "parameter_SeasonalActivity_lateStartOfSeason integer, ";
        } else if (this.pattern.equalsIgnoreCase("sensitivity_shooting")) {
            sql = "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration integer, "
                    + "parameter_WoodpigeonAnimal_imigrationProbability double precision, "
                    + "parameter_Reproduce_readyForReproduction double precision, "
                    + "parameter_WoodpigeonAdult_feedingRoutineLength integer, "
                    + "parameter_Reproduce_reproductionBuffer double precision, "
                    + "parameter_Eggs_predationRate double precision, "
                    + "parameter_Eggs_backgroundPredationRate double precision, "
                    + "parameter_Nestlings_predationRate double precision, "
                    + "parameter_LandscapeUnit_territoryGettingProbabilitySlope double precision, "
                    + "parameter_SeasonalActivity_startOfSeason integer, "
                    + "parameter_SeasonalActivity_endOfSeason integer, "
                    + "parameter_SeasonalActivity_lateStartOfSeason integer, ";
        } else if (this.pattern.equalsIgnoreCase("sensitivity_pesticide")) {
            sql = "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration integer, "
                    + "parameter_WoodpigeonAnimal_imigrationProbability double precision, "
                    + "parameter_Reproduce_readyForReproduction double precision, "
                    + "parameter_WoodpigeonAdult_feedingRoutineLength integer, "
                    + "parameter_Reproduce_reproductionBuffer double precision, "
                    + "parameter_WoodpigeonAdult_memoryLength integer, "
                    + "parameter_WoodpigeonAdult_proportionOfBetterFields double precision, "
                    + "parameter_Config_timeFactor integer, "
                    + "parameter_WoodpigeonLandscapeUnit_numberOfDisturbances integer, "
                    + "parameter_SeasonalActivity_startOfSeason integer, "
                    + "parameter_SeasonalActivity_endOfSeason integer, "
                    + "parameter_SeasonalActivity_lateStartOfSeason integer, "
                    + "parameter_WoodpigeonAdult_flocking boolean, "
                    + "parameter_WoodpigeonForaging_foraging text, ";
        } else if (this.pattern.equalsIgnoreCase("sensitivity_foraging")) {
            sql = "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration integer, "
                    + "parameter_WoodpigeonAnimal_imigrationProbability double precision, "
                    + "parameter_Reproduce_readyForReproduction double precision, "
                    + "parameter_WoodpigeonAdult_feedingRoutineLength integer, "
                    + "parameter_Reproduce_reproductionBuffer double precision, "
                    + "parameter_WoodpigeonAdult_memoryLength integer, "
                    + "parameter_WoodpigeonAdult_proportionOfBetterFields double precision, "
                    + "parameter_Config_timeFactor integer, "
                    + "parameter_WoodpigeonLandscapeUnit_numberOfDisturbances integer, "
                    + "parameter_SeasonalActivity_startOfSeason integer, "
                    + "parameter_SeasonalActivity_endOfSeason integer, "
                    + "parameter_SeasonalActivity_lateStartOfSeason integer, "
                    + "parameter_WoodpigeonAdult_flocking boolean, "
                    + "parameter_WoodpigeonForaging_foraging text, ";
        }
        return sql;
    }
}
