/*
 * Collects woodpigeon population results from the simulation's daily observe calls and writes them
 * to two database tables. The strings in the Observer_resultTypes list choose which parts run.
 * breeding_success adds one specific_breeding_success row per calendar year. debug hands the call
 * to the parent observer. sensitivity fills season-long counters and per-season lists, which
 * finallyObserve turns into a single sensitivity row when shutdown is called. Each observe call
 * walks the day's observables, handles each as an Animal or else as a Nest, and on the configured
 * season start day turns the season's sums into ratios before zeroing them. All inserts go through
 * the parent's batch, which runs at the end of each observe call and once more after the final row
 * is queued.
 */
package model.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.woodpigeon.WoodpigeonAnimal;

/**
 * Keeps two clocks side by side. The breeding counters roll over when the calendar year changes,
 * while the annual counters and survival lists roll over on the SeasonalActivity_startOfSeason day
 * of year. Nearly every event test compares a day count with zero, or the day of year with one
 * configured value. These tests therefore fire only when an observe call lands on that exact day,
 * and a call sequence that steps over such a day misses both the event and the roll-over.
 */
public class SpecificObserver extends Observer {

    /**
     * Result types from the configuration. observe checks the list for breeding_success, debug and
     * sensitivity, and finallyObserve writes only when sensitivity is present. The list is fetched
     * once, when the object is built.
     */
    private ArrayList<String> results = (ArrayList) Config.getParameter("Observer_resultTypes");
    /**
     * Calendar year being counted, shared by both result types and null before the first observe
     * call. The breeding branch compares it with today's year to decide when to write its row. The
     * sensitivity branch only uses it as a sign that a first call has been seen, so when
     * breeding_success is also requested, sensitivity recording starts on the very first call.
     */
    private Integer year = null;
    /**
     * Season counters for the sensitivity results, counted from one season start to the next.
     * takeNest adds each nest's offspring size on its laying day. saveAnnualBreedingSuccess and
     * saveAnnualSpringRecords read these counters before resetAnnualFields sets them back to zero.
     */
    private int annualNumberOfEggsLaid = 0;
    private int annualNumberOfEggsHatched = 0;
    private int annualNumberOfNestlingsFledged = 0;
    /**
     * The Early and Late copies split broods by laying day. A brood laid on a day of year below
     * SpecificObserver_earlyAndLateBroods is early and any other is late. With a threshold of 150,
     * a brood laid on day 120 is early and one laid on day 150 is late.
     */
    private int annualNumberOfEggsLaidEarly = 0;
    private int annualNumberOfEggsHatchedEarly = 0;
    private int annualNumberOfNestlingsFledgedEarly = 0;
    private int annualNumberOfEggsLaidLate = 0;
    private int annualNumberOfEggsHatchedLate = 0;
    private int annualNumberOfNestlingsFledgedLate = 0;
    private int annualNumberOfFirstYear = 0;
    /**
     * Living females counted at the last season start. saveAnnualSpringRecords divides the
     * season's eggs by this value before recounting it, so each eggs-per-female value pairs one
     * season's eggs with the females present when that season began.
     */
    private int annualNumberOfFemales = 0;
    /**
     * Number of animals present at the last season start, adults and juveniles together. It is the
     * denominator of the next season's adult survival ratio. It stays 0 until the first season
     * start has been seen, and while it is 0 that ratio is skipped.
     */
    private int annualInitialNumberOfAdults = 0;
    /**
     * Animals older than 364 days seen on the day before the season end, counted by the breeding
     * branch and written as final_adults. Despite its name, it is reset with the breeding counters
     * when the calendar year changes.
     */
    private int annualFinalNumberOfAdults = 0;
    /**
     * The breeding-success rows count the calendar year with counters of their own, so that the
     * sensitivity results, which count from season start to season start, can run beside them.
     */
    private int breedingNumberOfEggsLaid = 0;
    private int breedingNumberOfEggsHatched = 0;
    private int breedingNumberOfNestlingsFledged = 0;
    /**
     * First-year animals seen on the season start day. Each of them is also counted in
     * breedingInitialNumberOfAdults.
     */
    private int breedingNumberOfFirstYear = 0;
    private int breedingNumberOfFemales = 0;
    /**
     * Every animal seen on the season start day, whatever its age, written as ini_adults.
     */
    private int breedingInitialNumberOfAdults = 0;
    /**
     * Whole years from the configured start year to the first check at which the world reports no
     * adults. It is set once and kept, so later checks leave it unchanged, and it stays null for a
     * run whose adults never reach zero.
     */
    private Integer timeToExtinction = null;
    /**
     * One ratio per season start after the start year: animals older than 365 days now, divided by
     * all animals present at the previous season start.
     */
    private ArrayList<Double> adultSurvival = new ArrayList<Double>();
    /**
     * One ratio per season start after the start year: animals up to 365 days old now, divided by
     * the nestlings that fledged during the closing season.
     */
    private ArrayList<Double> juvenileSurvival = new ArrayList<Double>();
    /**
     * One ratio per season of nestlings fledged to eggs hatched. The Early and Late lists hold the
     * same ratio for one brood group only.
     */
    private ArrayList<Double> nestlingSurvival = new ArrayList<Double>();
    private ArrayList<Double> nestlingSurvivalEarly = new ArrayList<Double>();
    private ArrayList<Double> nestlingSurvivalLate = new ArrayList<Double>();
    /**
     * Body weight of each animal on the day it leaves the nest, over the whole run. The Early and
     * Late lists split the same values by laying day.
     */
    private ArrayList<Double> fledglingBodyweight = new ArrayList<Double>();
    private ArrayList<Double> fledglingBodyweightEarly = new ArrayList<Double>();
    private ArrayList<Double> fledglingBodyweightLate = new ArrayList<Double>();
    /**
     * Age in days since hatching of each animal on its fledging day.
     */
    private ArrayList<Double> fledglingAge = new ArrayList<Double>();
    private ArrayList<Double> fledglingAgeEarly = new ArrayList<Double>();
    private ArrayList<Double> fledglingAgeLate = new ArrayList<Double>();
    /**
     * Unlike the other lists, these two get no list at declaration and receive theirs in the
     * constructor. saveAnnualBreedingSuccess adds to them directly, so they must have a list
     * before the first season start.
     */
    private ArrayList<Double> eggSurvivalEarly;
    private ArrayList<Double> eggSurvivalLate;
    private ArrayList<Double> eggSurvival = new ArrayList<Double>();
    /**
     * One eggs-per-female value per season start after the start year, only for seasons that began
     * with at least one living female.
     */
    private ArrayList<Double> eggsPerFemale = new ArrayList<Double>();
    /**
     * Age at death in years: days since laying divided by 365. An animal that dies 730 days after
     * its egg was laid adds 2.0.
     */
    private ArrayList<Double> deathAge = new ArrayList<Double>();
    /**
     * Body weight on the day an animal that has already left the nest is seen dead.
     */
    private ArrayList<Double> deathBodyweight = new ArrayList<Double>();
    /**
     * Renesting values read from each female's adult-state sub-signature on every daily pass and
     * parsed as doubles.
     */
    private ArrayList<Double> renestingIntervals = new ArrayList<Double>();
    /**
     * Successful-brood counts of females that have nested. An entry is added when such a female is
     * seen dead, and also for each living one at every season start after the start year.
     * allBroods takes the nesting attempts at the same two points, so both lists always grow
     * together.
     */
    private ArrayList<Double> successfulBroods = new ArrayList<Double>();
    private ArrayList<Double> allBroods = new ArrayList<Double>();
    /**
     * Foraging samples for the six recorded months. Each stored sample adds one value to the
     * foraging time, fields revisited and number of fields lists of its month.
     */
    private ArrayList<Double> dailyForagingTimesFeb = new ArrayList<Double>();
    private ArrayList<Double> fieldsRevisitedFeb = new ArrayList<Double>();
    private ArrayList<Double> fieldsNumberFeb = new ArrayList<Double>();
    private ArrayList<Double> dailyForagingTimesApr = new ArrayList<Double>();
    private ArrayList<Double> fieldsRevisitedApr = new ArrayList<Double>();
    private ArrayList<Double> fieldsNumberApr = new ArrayList<Double>();
    private ArrayList<Double> dailyForagingTimesJun = new ArrayList<Double>();
    private ArrayList<Double> fieldsRevisitedJun = new ArrayList<Double>();
    private ArrayList<Double> fieldsNumberJun = new ArrayList<Double>();
    private ArrayList<Double> dailyForagingTimesAug = new ArrayList<Double>();
    private ArrayList<Double> fieldsRevisitedAug = new ArrayList<Double>();
    private ArrayList<Double> fieldsNumberAug = new ArrayList<Double>();
    private ArrayList<Double> dailyForagingTimesOct = new ArrayList<Double>();
    private ArrayList<Double> fieldsRevisitedOct = new ArrayList<Double>();
    private ArrayList<Double> fieldsNumberOct = new ArrayList<Double>();
    private ArrayList<Double> dailyForagingTimesDec = new ArrayList<Double>();
    private ArrayList<Double> fieldsRevisitedDec = new ArrayList<Double>();
    private ArrayList<Double> fieldsNumberDec = new ArrayList<Double>();

    /**
     * Passes the database name to the parent first, then resets a set of counters and gives the
     * result lists new empty lists, so a new observer carries no values over. It finishes by
     * making sure both result tables exist.
     */
    public SpecificObserver(String databaseName) {
        super(databaseName);
        this.annualNumberOfNestlingsFledged = 0;
        this.annualNumberOfNestlingsFledgedEarly = 0;
        this.annualNumberOfNestlingsFledgedLate = 0;
        this.annualNumberOfFirstYear = 0;
        this.annualNumberOfFemales = 0;
        this.annualInitialNumberOfAdults = 0;
        this.annualFinalNumberOfAdults = 0;
        this.timeToExtinction = null;
        this.adultSurvival = new ArrayList<Double>();
        this.juvenileSurvival = new ArrayList<Double>();
        this.nestlingSurvival = new ArrayList<Double>();
        this.nestlingSurvivalEarly = new ArrayList<Double>();
        this.nestlingSurvivalLate = new ArrayList<Double>();
        this.eggSurvival = new ArrayList<Double>();
        // eggSurvivalEarly and eggSurvivalLate get their only lists here.
        this.eggSurvivalEarly = new ArrayList<Double>();
        this.eggSurvivalLate = new ArrayList<Double>();
        this.fledglingBodyweight = new ArrayList<Double>();
        this.fledglingBodyweightEarly = new ArrayList<Double>();
        this.fledglingBodyweightLate = new ArrayList<Double>();
        this.fledglingAge = new ArrayList<Double>();
        this.fledglingAgeEarly = new ArrayList<Double>();
        this.fledglingAgeLate = new ArrayList<Double>();
        this.eggsPerFemale = new ArrayList<Double>();
        this.deathAge = new ArrayList<Double>();
        this.deathBodyweight = new ArrayList<Double>();
        this.renestingIntervals = new ArrayList<Double>();
        this.successfulBroods = new ArrayList<Double>();
        this.allBroods = new ArrayList<Double>();
        this.dailyForagingTimesFeb = new ArrayList<Double>();
        this.fieldsRevisitedFeb = new ArrayList<Double>();
        this.fieldsNumberFeb = new ArrayList<Double>();
        this.dailyForagingTimesApr = new ArrayList<Double>();
        this.fieldsRevisitedApr = new ArrayList<Double>();
        this.fieldsNumberApr = new ArrayList<Double>();
        this.dailyForagingTimesJun = new ArrayList<Double>();
        this.fieldsRevisitedJun = new ArrayList<Double>();
        this.fieldsNumberJun = new ArrayList<Double>();
        this.dailyForagingTimesAug = new ArrayList<Double>();
        this.fieldsRevisitedAug = new ArrayList<Double>();
        this.fieldsNumberAug = new ArrayList<Double>();
        this.dailyForagingTimesOct = new ArrayList<Double>();
        this.fieldsRevisitedOct = new ArrayList<Double>();
        this.fieldsNumberOct = new ArrayList<Double>();
        this.dailyForagingTimesDec = new ArrayList<Double>();
        this.fieldsRevisitedDec = new ArrayList<Double>();
        this.fieldsNumberDec = new ArrayList<Double>();
        // Runs last, after super has received the database name, because it uses the parent's
        // getTables and executeStatement.
        makeTables();
    }

    /**
     * Called with all the day's observables. The steps run in a fixed order: breeding counts, then
     * the parent's debug output, then the sensitivity pass, and finally executeBatch. Rows queued
     * by either branch during a call therefore reach the database before the call returns. An
     * SQLException from any step is logged and the call returns normally, but other exceptions are
     * not caught here.
     */
    @Override
    public void observe(Collection<Observable> observed) {
        try {

            //if breeding success results are requested
            if (results.contains("breeding_success")) {

                // On the first call this only stores the current year, and counting starts in the
                // same call. After that, the breeding row is written on the first observed day
                // whose year differs from the stored one. Because one side is an int, the Integer
                // is unboxed and compared by value.
                if (year != null) {

                    //if year has gone, save to database
                    if (year != World.getDate().get(Calendar.YEAR)) {

                        //save to database
                        String update = "INSERT INTO specific_breeding_success "
                                + "(starttime"
                                + ", year"
                                + ", ini_adults"
                                + ", first_year"
                                + ", females"
                                + ", eggs"
                                + ", hatched"
                                + ", fledged"
                                + ", final_adults"
                                + ") VALUES ('";
                        // The values are the stored year and the counters gathered during it, so
                        // the row describes the year that just ended. starttime, written as quoted
                        // text, ties the row to the run. The primary key on starttime and year
                        // allows one row per year for each run.
                        update += Config.getParameter("startTime")
                                + "', "
                                + year + ", "
                                + this.breedingInitialNumberOfAdults + ", "
                                + this.breedingNumberOfFirstYear + ", "
                                + this.breedingNumberOfFemales + ", "
                                + this.breedingNumberOfEggsLaid + ", "
                                + this.breedingNumberOfEggsHatched + ", "
                                + this.breedingNumberOfNestlingsFledged + ", "
                                + this.annualFinalNumberOfAdults
                                + ");";

                        // Only queued here; the row is sent when executeBatch runs at the end of
                        // this call.
                        this.addBatch(update);

                        //reset fields
                        this.breedingNumberOfEggsLaid = 0;
                        this.breedingNumberOfEggsHatched = 0;
                        this.breedingNumberOfNestlingsFledged = 0;
                        this.breedingNumberOfFirstYear = 0;
                        this.breedingNumberOfFemales = 0;
                        this.breedingInitialNumberOfAdults = 0;
                        this.annualFinalNumberOfAdults = 0;
                        // year moves to today only after the reset. The counting loop below
                        // therefore adds this first day of the new year to the fresh counters, not
                        // to the row just queued.
                        this.year = World.getDate().get(Calendar.YEAR);
                    }

                    //if year is null, save first year and prepare for the new year
                } else {
                    // First call of the run, so no row is due yet.
                    this.year = World.getDate().get(Calendar.YEAR);
                }

                //count animals and nests for the breeding success record
                for (Observable o : observed) {

                    try {
                        // A failed cast means the observable is not an Animal, and the catch then
                        // tries it as a Nest. Any other exception raised while an Animal is being
                        // counted lands in the same catch. There the Nest cast fails and is
                        // ignored, so counts already made for that animal stay.
                        Animal a = (Animal) o;

                        //if start of the season and a is in its first year -> breedingNumberOfFirstYear ++;
                        if (World.getDate().get(Calendar.DAY_OF_YEAR)
                                == (Integer) Config.getParameter("SeasonalActivity_startOfSeason")
                                && a.getDaysSinceHatching() < 365) {
                            // The season start parameter is unboxed from Integer for the
                            // comparison. With a configured value of 100, only day of year 100
                            // counts animals under 365 days old.
                            this.breedingNumberOfFirstYear++;
                        }

                        //if start of the season -> breedingInitialNumberOfAdults
                        if (World.getDate().get(Calendar.DAY_OF_YEAR)
                                == (Integer) Config.getParameter("SeasonalActivity_startOfSeason")) {
                            // Counts every animal seen on the season start day, not only those
                            // older than a year, so ini_adults includes the first-year animals
                            // counted just above.
                            this.breedingInitialNumberOfAdults++;
                            //if start of the season and is a female -> breedingNumberOfFemales
                            if (a.getSex() == Animal.Sex.FEMALE) {
                                // Females are a subset of the animals counted on the same day, so
                                // females never exceeds ini_adults in a row.
                                this.breedingNumberOfFemales++;
                            }
                        }

                        //if end of the season and a is more than one year old->annualFinalNumberOfAdults ++;
                        if (World.getDate().get(Calendar.DAY_OF_YEAR)
                                == (Integer) Config.getParameter("SeasonalActivity_endOfSeason") - 1
                                && a.getDaysSinceHatching() > 364) {
                            // Tested one day before SeasonalActivity_endOfSeason, so with an end
                            // of 250 the adults are counted on day 249. Older than 364 days is the
                            // exact complement of the under-365 test used for first-year animals.
                            this.annualFinalNumberOfAdults++;
                        }

                        //if just fledged -> breedingNumberOfNestlingsFledged
                        if (a.getDaysSinceLeavingNest() == 0) {
                            // getDaysSinceLeavingNest is 0 only on the fledging day, so each
                            // fledgling is counted once when observe runs every day.
                            this.breedingNumberOfNestlingsFledged++;
                        }

                    } catch (Exception e1) {
                        try {
                            // Objects that are neither Animal nor Nest fail this cast too and are
                            // skipped by the empty catch below.
                            Nest n = (Nest) o;

                            //if just laid or hatched -> breedingNumberOfEggsLaid and hatched
                            if (n.getDaysSinceLaying() == 0) {
                                // The whole clutch is added on the laying day. The hatched count
                                // reads the offspring size again on the hatching day rather than
                                // reusing this value.
                                this.breedingNumberOfEggsLaid += n.getOffspringSize();
                            }
                            if (n.getDaysSinceHatching() == 0) {
                                this.breedingNumberOfEggsHatched += n.getOffspringSize();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Debug output is the parent's own observe. It runs after the breeding counts and
            // before the sensitivity pass.
            if (results.contains("debug")) {
                super.observe(observed);
            }

            if (results.contains("sensitivity")) {

                // Without breeding_success, the first call only stores the year and records
                // nothing; later calls run the full sequence.
                if (year != null) {
                    // Daily events go first, so fledglings, deaths and eggs of the season start
                    // day itself count toward the season that closes today, before its ratios are
                    // taken.
                    this.saveDailyRecords(observed);
                    // Checked every day, so the first day with no adults fixes the extinction
                    // year.
                    this.checkTimeToExtinction();
                    // Must run before resetAnnualFields, which zeroes the egg and fledgling
                    // counters this step divides.
                    this.saveAnnualBreedingSuccess();
                    // Also reads annualNumberOfEggsLaid and annualNumberOfNestlingsFledged, so it
                    // too must come before the reset. Like the steps on either side of it, it only
                    // acts on the season start day.
                    this.saveAnnualSpringRecords(observed);
                    // Acts only on the season start day, after both ratio steps have read the
                    // counters.
                    this.resetAnnualFields();

                    //if year is null, save first year and prepare for the new year
                } else {
                    this.year = World.getDate().get(Calendar.YEAR);
                }
            }

            // Runs on every call, even when nothing was queued.
            this.executeBatch();

        } catch (SQLException e) {
            // Both lines log under the parent class's logger. The second passes the chained
            // exception, which is null when nothing was chained.
            Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, e);
            Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, e.getNextException());
        }
    }

    /**
     * Sends each Animal through takeAnimal and then recordFeeding, and each Nest through takeNest.
     * If takeAnimal throws, recordFeeding is skipped for that animal, and the exception is
     * swallowed once the Nest cast in the catch fails.
     */
    private void saveDailyRecords(Collection<Observable> observed) {
        //for each observable
        for (Observable o : observed) {

            try {

                Animal a = (Animal) o;

                //1) if just fledged -> annualNumberOfNestlingsFledged ++, fledgling bodyweight and age
                //2) if just died -> DeathAge, DeathBodyweight
                //3) if female -> SuccessfulBroods, NestingAttempts, renesting intervals
                this.takeAnimal(a);

                //adult feeding behavior: daily foraging times, fields number and
                //fields revisited in February, April, June, August, October, and December
                this.recordFeeding(a);

            } catch (Exception e1) {
                try {

                    // Observables that are neither kind fail this cast and are dropped.
                    Nest n = (Nest) o;

                    //if just laid or hatched -> annualNumberOfEggsLaid and hatched
                    this.takeNest(n);

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Adds at most one sample per animal per day to the three lists of the current month. Every
     * exception is caught here. An animal that is not a WoodpigeonAnimal, or one whose text fields
     * do not parse as numbers, stops the method for that animal, and the daily pass goes on.
     */
    private void recordFeeding(Animal a) {
        try {

            WoodpigeonAnimal animal = (WoodpigeonAnimal) a;

            //sample about 1% of the non-migrating animals in the recorded months, after the first simulated year
            if ((World.getDate().get(Calendar.MONTH) == Calendar.FEBRUARY || World.getDate().get(Calendar.MONTH) == Calendar.APRIL || World.getDate().get(Calendar.MONTH) == Calendar.JUNE || World.getDate().get(Calendar.MONTH) == Calendar.AUGUST || World.getDate().get(Calendar.MONTH) == Calendar.OCTOBER || World.getDate().get(Calendar.MONTH) == Calendar.DECEMBER)
                    && Config.getGenerator().nextDouble() < 0.01
                    && !Boolean.valueOf(animal.getSignature().getPrimitiveField("migration"))
                    && World.getDate().get(Calendar.YEAR) > ((GregorianCalendar) Config.getParameter("World_startDate")).get(Calendar.YEAR)) {

                // The conditions above are tested left to right and stop at the first false one. A
                // random number is therefore drawn only on days in the six listed months, and the
                // migration field and year are checked only for animals that passed the draw.
                // Reordering the conditions changes how many numbers are taken from the generator.
                // Calendar months are zero-based, so FEBRUARY is 1. The year test is strict, so
                // the whole configured start year is skipped.
                Signature s = animal.getSignature();
                HashSet<Signature> subSigs = s.getInternalObjects();
                String timeForagedToday = null;
                String revisitedFields = null;
                String numberOfFields = null;
                Iterator<Signature> it = subSigs.iterator();

                // The scan stops at the first sub-signature whose Signatory contains Adult and
                // which gives a foraging time, and all three values come from that one state. The
                // HashSet's iteration order decides which adult state is read when there are
                // several.
                while (timeForagedToday == null && it.hasNext()) {

                    Signature stateSig = it.next();

                    if (stateSig.getPrimitiveField("Signatory").contains("Adult")) {
                        timeForagedToday = stateSig.getPrimitiveField("timeForagedToday");
                        // The text "null" marks an unset count. In that case revisitedFields stays
                        // null and the sample is skipped.
                        if (!stateSig.getPrimitiveField("revisitedFields").equalsIgnoreCase("null")) {
                            revisitedFields = stateSig.getPrimitiveField("revisitedFields");
                        }
                        numberOfFields = stateSig.getPrimitiveField("numberOfFields");
                    }
                }

                // A sample is kept only when both a foraging time and a set revisited-fields value
                // were found. numberOfFields is then parsed as found. The month chosen below is
                // the one that passed the filter, since both read the current date.
                if (timeForagedToday != null && revisitedFields != null) {
                    if (World.getDate().get(Calendar.MONTH) == Calendar.FEBRUARY) {
                        this.dailyForagingTimesFeb.add(Double.valueOf(timeForagedToday));
                        this.fieldsRevisitedFeb.add(Double.valueOf(revisitedFields));
                        this.fieldsNumberFeb.add(Double.valueOf(numberOfFields));
                    } else if (World.getDate().get(Calendar.MONTH) == Calendar.APRIL) {
                        this.dailyForagingTimesApr.add(Double.valueOf(timeForagedToday));
                        this.fieldsRevisitedApr.add(Double.valueOf(revisitedFields));
                        this.fieldsNumberApr.add(Double.valueOf(numberOfFields));
                    } else if (World.getDate().get(Calendar.MONTH) == Calendar.JUNE) {
                        this.dailyForagingTimesJun.add(Double.valueOf(timeForagedToday));
                        this.fieldsRevisitedJun.add(Double.valueOf(revisitedFields));
                        this.fieldsNumberJun.add(Double.valueOf(numberOfFields));
                    } else if (World.getDate().get(Calendar.MONTH) == Calendar.AUGUST) {
                        this.dailyForagingTimesAug.add(Double.valueOf(timeForagedToday));
                        this.fieldsRevisitedAug.add(Double.valueOf(revisitedFields));
                        this.fieldsNumberAug.add(Double.valueOf(numberOfFields));
                    } else if (World.getDate().get(Calendar.MONTH) == Calendar.OCTOBER) {
                        this.dailyForagingTimesOct.add(Double.valueOf(timeForagedToday));
                        this.fieldsRevisitedOct.add(Double.valueOf(revisitedFields));
                        this.fieldsNumberOct.add(Double.valueOf(numberOfFields));
                    } else if (World.getDate().get(Calendar.MONTH) == Calendar.DECEMBER) {
                        this.dailyForagingTimesDec.add(Double.valueOf(timeForagedToday));
                        this.fieldsRevisitedDec.add(Double.valueOf(revisitedFields));
                        this.fieldsNumberDec.add(Double.valueOf(numberOfFields));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts eggs once on a nest's laying day and again on its hatching day. Each time they go
     * into the total and into the early or late counter chosen by the laying date's day of year.
     * Example with threshold 150: a two-egg nest laid on day 148 adds 2 to
     * annualNumberOfEggsLaidEarly. When it hatches on a later day past 150, it still adds 2 to
     * annualNumberOfEggsHatchedEarly, so both counts of a brood stay in one group. A nest whose
     * laying and hatching fall on either side of a season start adds to two seasons.
     */
    private void takeNest(Nest n) {

        //if just laid -> annualNumberOfEggsLaid, split into early and late broods
        if (n.getDaysSinceLaying() == 0) {
            this.annualNumberOfEggsLaid += n.getOffspringSize();
            // The cast unboxes the configured Integer. The test is strict, so a laying day equal
            // to the threshold counts as late.
            if (n.getDateOfLaying().get(Calendar.DAY_OF_YEAR)
                    < (int) Config.getParameter("SpecificObserver_earlyAndLateBroods")) {
                this.annualNumberOfEggsLaidEarly += n.getOffspringSize();
            } else {
                this.annualNumberOfEggsLaidLate += n.getOffspringSize();
            }
        }

        //if hatching just finished -> annualNumberOfEggsHatched
        if (n.getDaysSinceHatching() == 0) {
            this.annualNumberOfEggsHatched += n.getOffspringSize();
            // Hatched eggs are filed under the group of the laying day, not the hatching day.
            if (n.getDateOfLaying().get(Calendar.DAY_OF_YEAR)
                    < (int) Config.getParameter("SpecificObserver_earlyAndLateBroods")) {
                this.annualNumberOfEggsHatchedEarly += n.getOffspringSize();
            } else {
                this.annualNumberOfEggsHatchedLate += n.getOffspringSize();
            }
        }

    }

    /**
     * Handles up to three events of one animal per day: leaving the nest, being seen dead after
     * fledging, and, for females, the renesting value. The first two are mutually exclusive,
     * because the death branch needs getDaysSinceLeavingNest above 0. An animal seen dead on its
     * own fledging day is therefore recorded only as a fledgling.
     */
    private void takeAnimal(Animal a) {
        //if just fledged -> annualNumberOfNestlingsFledged ++, fledgling bodyweight and age
        if (a.getDaysSinceLeavingNest() == 0) {
            this.annualNumberOfNestlingsFledged++;
            this.fledglingBodyweight.add(new Double(a.getBodyweight()));
            this.fledglingAge.add(new Double(a.getDaysSinceHatching()));
            // Uses the same threshold and laying-date rule as takeNest, so a fledgling is grouped
            // by its own laying day.
            if (a.getDateOfLaying().get(Calendar.DAY_OF_YEAR)
                    < (int) Config.getParameter("SpecificObserver_earlyAndLateBroods")) {
                this.annualNumberOfNestlingsFledgedEarly++;
                this.fledglingBodyweightEarly.add(new Double(a.getBodyweight()));
                this.fledglingAgeEarly.add(new Double(a.getDaysSinceHatching()));
            } else {
                this.annualNumberOfNestlingsFledgedLate++;
                this.fledglingBodyweightLate.add(new Double(a.getBodyweight()));
                this.fledglingAgeLate.add(new Double(a.getDaysSinceHatching()));
            }
        } else //if just died -> DeathAge, DeathBodyweight
        if (a.getDaysSinceLeavingNest() > 0 && !a.getAlive()) {
            // Days are counted from laying, not hatching. The int is widened to a Double before
            // the division, so 730 days gives 2.0 and not an integer quotient.
            this.deathAge.add(new Double(a.getDaysSinceLaying()) / 365.0);
            this.deathBodyweight.add(Double.valueOf(a.getBodyweight()));
            //if female -> SuccessfulBroods, NestingAttempts
            if (a.getSex() == Animal.Sex.FEMALE) {
                // Only females with at least one nesting attempt that die after the start year add
                // brood values. Deaths in the start year leave both brood lists untouched.
                if (a.getNestingAttempts() > 0 && World.getDate().get(Calendar.YEAR) > ((GregorianCalendar) Config.getParameter("World_startDate")).get(Calendar.YEAR)) {
                    this.successfulBroods.add(new Double(a.getSuccessfulBroods()));
                    this.allBroods.add(new Double(a.getNestingAttempts()));
                }
            }
        }

        //renesting intervals for females
        if (a.getSex() == Animal.Sex.FEMALE) {
            // Runs every day for each female, whether it fledged today, died or neither, after the
            // branches above.
            this.takeRenestingInterval(a);
        }

    }

    /**
     * Reads the renesting value from the first sub-signature whose Signatory contains Adult. It
     * adds the value as a double unless it is the text null in any letter case. When several adult
     * states exist, the HashSet's iteration order decides which one is read.
     */
    private void takeRenestingInterval(Animal a) {
        Signature s = a.getSignature();
        HashSet<Signature> subSigs = s.getInternalObjects();
        String renesting = null;
        Iterator<Signature> it = subSigs.iterator();

        while (renesting == null && it.hasNext()) {

            Signature stateSig = it.next();

            if (stateSig.getPrimitiveField("Signatory").contains("Adult")) {
                renesting = stateSig.getPrimitiveField("renesting");
            }
        }
        if (!"null".equalsIgnoreCase(renesting)) {
            this.renestingIntervals.add(Double.valueOf(renesting));
        }
    }

    /**
     * Parses numberOfAdults from the world's signature text. The first time it is zero, stores the
     * years elapsed since the configured start year: a start year Y with extinction seen in year Y
     * plus 7 stores 7. A text that is not an integer throws NumberFormatException, which observe
     * does not catch. The stored value is returned, so finallyObserve's final call can still pick
     * up an extinction on the last day.
     */
    private Integer checkTimeToExtinction() {
        //time to extinction: number of adults = 0 && timeToExtinction == null
        if (new Integer(World.Instance().getSignature().getPrimitiveField("numberOfAdults")) == 0
                && this.timeToExtinction == null) {
            this.timeToExtinction = World.getDate().get(Calendar.YEAR) - ((GregorianCalendar) Config.getParameter("World_startDate")).get(Calendar.YEAR);
        }
        return this.timeToExtinction;
    }

    /**
     * On the season start day, closes the season's population figures and opens the next season.
     * Order inside matters. Eggs per female uses the old female count before that count is zeroed
     * and rebuilt from today's animals. annualInitialNumberOfAdults is overwritten only at the
     * end, after serving as the adult survival denominator. Example: 30 eggs and 12 females give
     * 2.5. With 100 animals at the previous start and 70 older than 365 days now, adult survival
     * is 0.7. 40 juveniles against 50 fledged gives 0.8.
     */
    private void saveAnnualSpringRecords(Collection<Observable> observed) {

        //if beginning of the season
        if (World.getDate().get(Calendar.DAY_OF_YEAR)
                == (Integer) Config.getParameter("SeasonalActivity_startOfSeason")) {

            // Local tallies of today's population, built fresh on each season start.
            int finalNumberOfAdults = 0;
            int finalNumberOfJuveniles = 0;
            Double annualEggsPerFemale = null;

            if (this.annualNumberOfFemales > 0) {
                // Double division, so 30 eggs over 12 females gives 2.5, not 2. With no females
                // the value stays null and that season adds no eggs-per-female entry.
                annualEggsPerFemale = new Double(this.annualNumberOfEggsLaid) / new Double(this.annualNumberOfFemales);
            }

            this.annualNumberOfFemales = 0;

            for (Observable o : observed) {
                try {
                    Animal a = (Animal) o;
                    //animals older than a year are counted as adults
                    if (a.getDaysSinceLaying() > 365) {
                        finalNumberOfAdults++;
                    } else {
                        finalNumberOfJuveniles++;
                    }
                    //if female and alive
                    if (a.getSex() == Animal.Sex.FEMALE && a.getAlive()) {
                        this.annualNumberOfFemales++;

                        // A nesting female alive at several season starts after the start year
                        // adds one entry per season, and may add another when she is later seen
                        // dead.
                        if (a.getNestingAttempts() > 0 && World.getDate().get(Calendar.YEAR) > ((GregorianCalendar) Config.getParameter("World_startDate")).get(Calendar.YEAR)) {
                            this.successfulBroods.add(new Double(a.getSuccessfulBroods()));
                            this.allBroods.add(new Double(a.getNestingAttempts()));
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Season starts in the configured start year add no ratios. The adult ratio would be
            // skipped there anyway, since annualInitialNumberOfAdults is still 0 until the first
            // season start has been seen.
            if (World.getDate().get(Calendar.YEAR) > ((GregorianCalendar) Config.getParameter("World_startDate")).get(Calendar.YEAR)) {

                if (annualInitialNumberOfAdults > 0) {
                    this.adultSurvival.add(new Double(finalNumberOfAdults) / new Double(annualInitialNumberOfAdults));
                }
                // Zero fledglings skips the ratio rather than dividing by zero.
                if (annualNumberOfNestlingsFledged > 0) {
                    this.juvenileSurvival.add(new Double(finalNumberOfJuveniles) / new Double(annualNumberOfNestlingsFledged));
                }

                if (annualEggsPerFemale != null) {
                    this.eggsPerFemale.add(annualEggsPerFemale);
                }
            }

            // Everyone counted today, adults and juveniles alike, becomes the next season's
            // starting population. Next year's adult survival divides the older-than-365 count by
            // this total.
            this.annualInitialNumberOfAdults = finalNumberOfAdults + finalNumberOfJuveniles;
        }
    }

    /**
     * On a season start after the start year, turns the season's egg and fledgling counters into
     * hatching and fledging ratios for all broods and for each brood group. Example: 200 eggs laid
     * and 150 hatched add 0.75 to eggSurvival, and 150 hatched with 120 fledged add 0.8 to
     * nestlingSurvival. Nothing is reset here, so resetAnnualFields must follow on the same day.
     */
    private void saveAnnualBreedingSuccess() {

        //if start of the season after the first year
        if (World.getDate().get(Calendar.DAY_OF_YEAR)
                == (Integer) Config.getParameter("SeasonalActivity_startOfSeason")
                && World.getDate().get(Calendar.YEAR) > ((GregorianCalendar) Config.getParameter("World_startDate")).get(Calendar.YEAR)) {
            //calculate annual survival rates

            if (this.annualNumberOfEggsLaid > 0) {
                this.eggSurvival.add(new Double(this.annualNumberOfEggsHatched) / new Double(this.annualNumberOfEggsLaid));
            }
            if (this.annualNumberOfEggsHatched > 0) {
                this.nestlingSurvival.add(new Double(this.annualNumberOfNestlingsFledged) / new Double(this.annualNumberOfEggsHatched));
            }
            // The group ratios have the same zero guards. A season without late broods adds
            // nothing to the late lists rather than a 0, and the late averages cover only seasons
            // that had late broods.
            if (this.annualNumberOfEggsLaidEarly > 0) {
                this.eggSurvivalEarly.add(new Double(this.annualNumberOfEggsHatchedEarly) / new Double(this.annualNumberOfEggsLaidEarly));
            }
            if (this.annualNumberOfEggsHatchedEarly > 0) {
                this.nestlingSurvivalEarly.add(new Double(this.annualNumberOfNestlingsFledgedEarly) / new Double(this.annualNumberOfEggsHatchedEarly));
            }
            if (this.annualNumberOfEggsLaidLate > 0) {
                this.eggSurvivalLate.add(new Double(this.annualNumberOfEggsHatchedLate) / new Double(this.annualNumberOfEggsLaidLate));
            }
            if (this.annualNumberOfEggsHatchedLate > 0) {
                this.nestlingSurvivalLate.add(new Double(this.annualNumberOfNestlingsFledgedLate) / new Double(this.annualNumberOfEggsHatchedLate));
            }

        }

    }

    /**
     * Zeroes the egg and fledgling counters, on the season start day only, after observe has used
     * them for the ratios. The female count and the starting population are left alone here,
     * because saveAnnualSpringRecords rebuilds them itself.
     */
    private void resetAnnualFields() {

        //if start of the season
        if (World.getDate().get(Calendar.DAY_OF_YEAR)
                == (Integer) Config.getParameter("SeasonalActivity_startOfSeason")) {
            this.annualNumberOfEggsLaid = 0;
            this.annualNumberOfEggsHatched = 0;
            this.annualNumberOfEggsLaidEarly = 0;
            this.annualNumberOfEggsHatchedEarly = 0;
            this.annualNumberOfEggsLaidLate = 0;
            this.annualNumberOfEggsHatchedLate = 0;

            this.annualNumberOfNestlingsFledged = 0;
            this.annualNumberOfNestlingsFledgedEarly = 0;
            this.annualNumberOfNestlingsFledgedLate = 0;
            this.annualNumberOfFirstYear = 0;
        }

    }

    /**
     * finallyObserve executes its own batch, so the sensitivity row is sent before the parent's
     * shutdown begins.
     */
    @Override
    public void shutdown() {
        //write sensitivity results to db
        this.finallyObserve();

        super.shutdown();
    }

    /**
     * Creates each table when getTables finds no match for its name; a row from next() means the
     * table exists. Each result set is closed before any statement runs. An SQLException is
     * printed with its chained exception and not rethrown, so the observer is still built and
     * later inserts use whatever tables exist.
     */
    private void makeTables() {
        try {

            //create the specific_breeding_success if it does not exist yet
            ResultSet breedingTables = getTables("specific_breeding_success");
            boolean breedingTableExists = breedingTables.next();
            breedingTables.close();
            if (!breedingTableExists) {
                // The key on starttime and year lets each run store one row per calendar year. The
                // database refuses a second row for the same pair.
                executeStatement("CREATE TABLE specific_breeding_success ("
                        + "starttime text, "
                        + "year integer, "
                        + "ini_adults integer, "
                        + "first_year integer, "
                        + "females integer, "
                        + "eggs integer, "
                        + "hatched integer, "
                        + "fledged integer, "
                        + "final_adults integer, "
                        + "PRIMARY KEY (starttime, year)"
                        + ");");
            }

            // Checked separately from the breeding table, so a database that already has one table
            // still gets the other.
            ResultSet sensitivityTables = getTables("sensitivity");
            boolean sensitivityTableExists = sensitivityTables.next();
            sensitivityTables.close();
            if (!sensitivityTableExists) {
                // One row per run, keyed by starttime. The INSERT in finallyObserve names these
                // same columns, so a column added here needs a matching name and value there.
                executeStatement("CREATE TABLE IF NOT EXISTS sensitivity ("
                        + "starttime text, "
                        + "configurationFile text, "
                        + "parameter_Adult_deathProbability1 double precision, "
                        + "parameter_Adult_deathProbability2 double precision, "
                        + "parameter_Animal_bmrDeathProbability double precision, "
                        + "parameter_Animal_juvenileDesiredSurvivalTime double precision, "
                        + "parameter_Animal_desiredSurvivalTime double precision, "
                        + "parameter_Animal_desiredSurvivalProbability double precision, "
                        + "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration integer, "
                        + "parameter_WoodpigeonAnimal_imigrationProbability double precision, "
                        + "parameter_Reproduce_readyForReproduction double precision, "
                        + "parameter_WoodpigeonAdult_feedingRoutineLength integer, "
                        + "parameter_Reproduce_reproductionBuffer double precision, "
                        + "parameter_WoodpigeonAdult_memoryLength integer, "
                        + "parameter_WoodpigeonAdult_proportionOfBetterFields double precision, "
                        + "parameter_Config_timeFactor integer, "
                        + "parameter_WoodpigeonLandscapeUnit_numberOfDisturbances integer, "
                        + "parameter_Eggs_predationRate double precision, "
                        + "parameter_Eggs_backgroundPredationRate double precision, "
                        + "parameter_Nestlings_predationRate double precision, "
                        + "parameter_SeasonalActivity_startOfSeason integer, "
                        + "parameter_SeasonalActivity_endOfSeason integer, "
                        + "parameter_SeasonalActivity_lateStartOfSeason integer, "
                        + "result_extinction_time integer, "
                        + "result_avg_adults_survival double precision, "
                        + "result_min_adults_survival double precision, "
                        + "result_max_adults_survival double precision, "
                        + "result_sd_adults_survival double precision, "
                        + "result_se_adults_survival double precision, "
                        + "result_median_adults_survival double precision, "
                        + "result_25perc_adults_survival double precision, "
                        + "result_75perc_adults_survival double precision, "
                        + "result_avg_juveniles_survival double precision, "
                        + "result_min_juveniles_survival double precision, "
                        + "result_max_juveniles_survival double precision, "
                        + "result_sd_juveniles_survival double precision, "
                        + "result_se_juveniles_survival double precision, "
                        + "result_median_juveniles_survival double precision, "
                        + "result_25perc_juveniles_survival double precision, "
                        + "result_75perc_juveniles_survival double precision, "
                        + "result_avg_eggs_survival double precision, "
                        + "result_min_eggs_survival double precision, "
                        + "result_max_eggs_survival double precision, "
                        + "result_sd_eggs_survival double precision, "
                        + "result_se_eggs_survival double precision, "
                        + "result_median_eggs_survival double precision, "
                        + "result_25perc_eggs_survival double precision, "
                        + "result_75perc_eggs_survival double precision, "
                        + "result_avg_nestlings_survival double precision, "
                        + "result_min_nestlings_survival double precision, "
                        + "result_max_nestlings_survival double precision, "
                        + "result_sd_nestlings_survival double precision, "
                        + "result_se_nestlings_survival double precision, "
                        + "result_median_nestlings_survival double precision, "
                        + "result_25perc_nestlings_survival double precision, "
                        + "result_75perc_nestlings_survival double precision, "
                        + "result_avg_eggs_per_female double precision, "
                        + "result_min_eggs_per_female double precision, "
                        + "result_max_eggs_per_female double precision, "
                        + "result_sd_eggs_per_female double precision, "
                        + "result_se_eggs_per_female double precision, "
                        + "result_median_eggs_per_female double precision, "
                        + "result_25perc_eggs_per_female double precision, "
                        + "result_75perc_eggs_per_female double precision, "
                        + "result_avg_fledglings_bodyweight double precision, "
                        + "result_min_fledglings_bodyweight double precision, "
                        + "result_max_fledglings_bodyweight double precision, "
                        + "result_sd_fledglings_bodyweight double precision, "
                        + "result_se_fledglings_bodyweight double precision, "
                        + "result_median_fledglings_bodyweight double precision, "
                        + "result_25perc_fledglings_bodyweight double precision, "
                        + "result_75perc_fledglings_bodyweight double precision, "
                        + "result_avg_fledglings_age double precision, "
                        + "result_min_fledglings_age double precision, "
                        + "result_max_fledglings_age double precision, "
                        + "result_sd_fledglings_age double precision, "
                        + "result_se_fledglings_age double precision, "
                        + "result_median_fledglings_age double precision, "
                        + "result_25perc_fledglings_age double precision, "
                        + "result_75perc_fledglings_age double precision, "
                        + "result_avg_eggs_survival_early double precision, "
                        + "result_avg_eggs_survival_late double precision, "
                        + "result_avg_nestlings_survival_early double precision, "
                        + "result_avg_nestlings_survival_late double precision, "
                        + "result_avg_fledglings_bodyweight_late double precision, "
                        + "result_avg_fledglings_bodyweight_early double precision, "
                        + "result_avg_fledglings_age_late double precision, "
                        + "result_avg_fledglings_age_early double precision, "
                        + "result_proportion_fledglings_early double precision, "
                        + "result_number_fledglings double precision, "
                        + "result_avg_dead_bodyweight double precision, "
                        + "result_min_dead_bodyweight double precision, "
                        + "result_max_dead_bodyweight double precision, "
                        + "result_sd_dead_bodyweight double precision, "
                        + "result_se_dead_bodyweight double precision, "
                        + "result_median_dead_bodyweight double precision, "
                        + "result_25perc_dead_bodyweight double precision, "
                        + "result_75perc_dead_bodyweight double precision, "
                        + "result_median_perc_dead_age double precision, "
                        + "result_95perc_dead_age double precision, "
                        + "result_number_dead double precision, "
                        + "result_0successful_broods double precision, "
                        + "result_1successful_broods double precision, "
                        + "result_2successful_broods double precision, "
                        + "result_3successful_broods double precision, "
                        + "result_4successful_broods double precision, "
                        + "result_5successful_broods double precision, "
                        + "result_avg_successful_broods double precision, "
                        + "result_avg_all_broods double precision, "
                        + "result_number_broods double precision, "
                        + "result_avg_renesting_interval double precision, "
                        + "result_min_renesting_interval double precision, "
                        + "result_max_renesting_interval double precision, "
                        + "result_sd_renesting_interval double precision, "
                        + "result_se_renesting_interval double precision, "
                        + "result_median_renesting_interval double precision, "
                        + "result_25perc_renesting_interval double precision, "
                        + "result_75perc_renesting_interval double precision, "
                        + "result_number_renesting_interval double precision, "
                        + "result_avg_daily_foraging_times_feb double precision, "
                        + "result_sd_daily_foraging_times_feb double precision, "
                        + "result_se_daily_foraging_times_feb double precision, "
                        + "result_median_daily_foraging_times_feb double precision, "
                        + "result_25perc_daily_foraging_times_feb double precision, "
                        + "result_75perc_daily_foraging_times_feb double precision, "
                        + "result_max_daily_foraging_times_feb double precision, "
                        + "result_min_daily_foraging_times_feb double precision, "
                        + "result_avg_daily_foraging_times_apr double precision, "
                        + "result_sd_daily_foraging_times_apr double precision, "
                        + "result_se_daily_foraging_times_apr double precision, "
                        + "result_median_daily_foraging_times_apr double precision, "
                        + "result_25perc_daily_foraging_times_apr double precision, "
                        + "result_75perc_daily_foraging_times_apr double precision, "
                        + "result_max_daily_foraging_times_apr double precision, "
                        + "result_min_daily_foraging_times_apr double precision, "
                        + "result_avg_daily_foraging_times_jun double precision, "
                        + "result_sd_daily_foraging_times_jun double precision, "
                        + "result_se_daily_foraging_times_jun double precision, "
                        + "result_median_daily_foraging_times_jun double precision, "
                        + "result_25perc_daily_foraging_times_jun double precision, "
                        + "result_75perc_daily_foraging_times_jun double precision, "
                        + "result_max_daily_foraging_times_jun double precision, "
                        + "result_min_daily_foraging_times_jun double precision, "
                        + "result_avg_daily_foraging_times_aug double precision, "
                        + "result_sd_daily_foraging_times_aug double precision, "
                        + "result_se_daily_foraging_times_aug double precision, "
                        + "result_median_daily_foraging_times_aug double precision, "
                        + "result_25perc_daily_foraging_times_aug double precision, "
                        + "result_75perc_daily_foraging_times_aug double precision, "
                        + "result_max_daily_foraging_times_aug double precision, "
                        + "result_min_daily_foraging_times_aug double precision, "
                        + "result_avg_daily_foraging_times_oct double precision, "
                        + "result_sd_daily_foraging_times_oct double precision, "
                        + "result_se_daily_foraging_times_oct double precision, "
                        + "result_median_daily_foraging_times_oct double precision, "
                        + "result_25perc_daily_foraging_times_oct double precision, "
                        + "result_75perc_daily_foraging_times_oct double precision, "
                        + "result_max_daily_foraging_times_oct double precision, "
                        + "result_min_daily_foraging_times_oct double precision, "
                        + "result_avg_daily_foraging_times_dec double precision, "
                        + "result_sd_daily_foraging_times_dec double precision, "
                        + "result_se_daily_foraging_times_dec double precision, "
                        + "result_median_daily_foraging_times_dec double precision, "
                        + "result_25perc_daily_foraging_times_dec double precision, "
                        + "result_75perc_daily_foraging_times_dec double precision, "
                        + "result_max_daily_foraging_times_dec double precision, "
                        + "result_min_daily_foraging_times_dec double precision, "
                        + "result_avg_number_of_fields_feb double precision, "
                        + "result_sd_number_of_fields_feb double precision, "
                        + "result_se_number_of_fields_feb double precision, "
                        + "result_median_number_of_fields_feb double precision, "
                        + "result_25perc_number_of_fields_feb double precision, "
                        + "result_75perc_number_of_fields_feb double precision, "
                        + "result_max_number_of_fields_feb double precision, "
                        + "result_min_number_of_fields_feb double precision, "
                        + "result_avg_number_of_fields_apr double precision, "
                        + "result_sd_number_of_fields_apr double precision, "
                        + "result_se_number_of_fields_apr double precision, "
                        + "result_median_number_of_fields_apr double precision, "
                        + "result_25perc_number_of_fields_apr double precision, "
                        + "result_75perc_number_of_fields_apr double precision, "
                        + "result_max_number_of_fields_apr double precision, "
                        + "result_min_number_of_fields_apr double precision, "
                        + "result_avg_number_of_fields_jun double precision, "
                        + "result_sd_number_of_fields_jun double precision, "
                        + "result_se_number_of_fields_jun double precision, "
                        + "result_median_number_of_fields_jun double precision, "
                        + "result_25perc_number_of_fields_jun double precision, "
                        + "result_75perc_number_of_fields_jun double precision, "
                        + "result_max_number_of_fields_jun double precision, "
                        + "result_min_number_of_fields_jun double precision, "
                        + "result_avg_number_of_fields_aug double precision, "
                        + "result_sd_number_of_fields_aug double precision, "
                        + "result_se_number_of_fields_aug double precision, "
                        + "result_median_number_of_fields_aug double precision, "
                        + "result_25perc_number_of_fields_aug double precision, "
                        + "result_75perc_number_of_fields_aug double precision, "
                        + "result_max_number_of_fields_aug double precision, "
                        + "result_min_number_of_fields_aug double precision, "
                        + "result_avg_number_of_fields_oct double precision, "
                        + "result_sd_number_of_fields_oct double precision, "
                        + "result_se_number_of_fields_oct double precision, "
                        + "result_median_number_of_fields_oct double precision, "
                        + "result_25perc_number_of_fields_oct double precision, "
                        + "result_75perc_number_of_fields_oct double precision, "
                        + "result_max_number_of_fields_oct double precision, "
                        + "result_min_number_of_fields_oct double precision, "
                        + "result_avg_number_of_fields_dec double precision, "
                        + "result_sd_number_of_fields_dec double precision, "
                        + "result_se_number_of_fields_dec double precision, "
                        + "result_median_number_of_fields_dec double precision, "
                        + "result_25perc_number_of_fields_dec double precision, "
                        + "result_75perc_number_of_fields_dec double precision, "
                        + "result_max_number_of_fields_dec double precision, "
                        + "result_min_number_of_fields_dec double precision, "
                        + "result_avg_fields_revisited_feb double precision, "
                        + "result_sd_fields_revisited_feb double precision, "
                        + "result_se_fields_revisited_feb double precision, "
                        + "result_median_fields_revisited_feb double precision, "
                        + "result_25perc_fields_revisited_feb double precision, "
                        + "result_75perc_fields_revisited_feb double precision, "
                        + "result_proportion_all_fields_revisited_feb double precision, "
                        + "result_proportion_none_fields_revisited_feb double precision, "
                        + "result_avg_fields_revisited_apr double precision, "
                        + "result_sd_fields_revisited_apr double precision, "
                        + "result_se_fields_revisited_apr double precision, "
                        + "result_median_fields_revisited_apr double precision, "
                        + "result_25perc_fields_revisited_apr double precision, "
                        + "result_75perc_fields_revisited_apr double precision, "
                        + "result_proportion_all_fields_revisited_apr double precision, "
                        + "result_proportion_none_fields_revisited_apr double precision, "
                        + "result_avg_fields_revisited_jun double precision, "
                        + "result_sd_fields_revisited_jun double precision, "
                        + "result_se_fields_revisited_jun double precision, "
                        + "result_median_fields_revisited_jun double precision, "
                        + "result_25perc_fields_revisited_jun double precision, "
                        + "result_75perc_fields_revisited_jun double precision, "
                        + "result_proportion_all_fields_revisited_jun double precision, "
                        + "result_proportion_none_fields_revisited_jun double precision, "
                        + "result_avg_fields_revisited_aug double precision, "
                        + "result_sd_fields_revisited_aug double precision, "
                        + "result_se_fields_revisited_aug double precision, "
                        + "result_median_fields_revisited_aug double precision, "
                        + "result_25perc_fields_revisited_aug double precision, "
                        + "result_75perc_fields_revisited_aug double precision, "
                        + "result_proportion_all_fields_revisited_aug double precision, "
                        + "result_proportion_none_fields_revisited_aug double precision, "
                        + "result_avg_fields_revisited_oct double precision, "
                        + "result_sd_fields_revisited_oct double precision, "
                        + "result_se_fields_revisited_oct double precision, "
                        + "result_median_fields_revisited_oct double precision, "
                        + "result_25perc_fields_revisited_oct double precision, "
                        + "result_75perc_fields_revisited_oct double precision, "
                        + "result_proportion_all_fields_revisited_oct double precision, "
                        + "result_proportion_none_fields_revisited_oct double precision, "
                        + "result_avg_fields_revisited_dec double precision, "
                        + "result_sd_fields_revisited_dec double precision, "
                        + "result_se_fields_revisited_dec double precision, "
                        + "result_median_fields_revisited_dec double precision, "
                        + "result_25perc_fields_revisited_dec double precision, "
                        + "result_75perc_fields_revisited_dec double precision, "
                        + "result_proportion_all_fields_revisited_dec double precision, "
                        + "result_proportion_none_fields_revisited_dec double precision, "
                        + "PRIMARY KEY (starttime)"
                        + ");");
            }

        } catch (SQLException e) {
            e.printStackTrace();
            if (e.getNextException() != null) {
                e.getNextException().printStackTrace();
            }
        }
    }

    /**
     * Builds one INSERT for the sensitivity table from the run's identification, a set of
     * configuration parameters and statistics of the collected lists, then queues and executes it.
     * Every value passes through prepareUpdate and is joined with commas, so the values must stay
     * in the column list's order. The death part gives body-weight statistics, the median and 95th
     * percentile of age at death, and the death count. The brood part gives the shares of entries
     * with 0 to 5 successful broods. Entries above 5 fall in no share but still count in the
     * averages and in number_broods.
     */
    public void finallyObserve() {

        if (results.contains("sensitivity")) {
            try {
                String update = "INSERT INTO sensitivity (starttime, configurationFile, "
                        + "parameter_Adult_deathProbability1, parameter_Adult_deathProbability2, parameter_Animal_bmrDeathProbability, "
                        + "parameter_Animal_juvenileDesiredSurvivalTime, parameter_Animal_desiredSurvivalTime, parameter_Animal_desiredSurvivalProbability, "
                        + "parameter_WoodpigeonAdult_daysOfHungerBeforeMigration, parameter_WoodpigeonAnimal_imigrationProbability, parameter_Reproduce_readyForReproduction, "
                        + "parameter_WoodpigeonAdult_feedingRoutineLength, parameter_Reproduce_reproductionBuffer, parameter_WoodpigeonAdult_memoryLength, "
                        + "parameter_WoodpigeonAdult_proportionOfBetterFields, parameter_Config_timeFactor, parameter_WoodpigeonLandscapeUnit_numberOfDisturbances, "
                        + "parameter_Eggs_predationRate, parameter_Eggs_backgroundPredationRate, parameter_Nestlings_predationRate, "
                        + "parameter_SeasonalActivity_startOfSeason, parameter_SeasonalActivity_endOfSeason, parameter_SeasonalActivity_lateStartOfSeason, "
                        + "result_extinction_time, "
                        + "result_avg_adults_survival, result_min_adults_survival, result_max_adults_survival, result_sd_adults_survival, result_se_adults_survival, result_median_adults_survival, result_25perc_adults_survival, result_75perc_adults_survival, "
                        + "result_avg_juveniles_survival, result_min_juveniles_survival, result_max_juveniles_survival, result_sd_juveniles_survival, result_se_juveniles_survival, result_median_juveniles_survival, result_25perc_juveniles_survival, result_75perc_juveniles_survival, "
                        + "result_avg_eggs_survival, result_min_eggs_survival, result_max_eggs_survival, result_sd_eggs_survival, result_se_eggs_survival, result_median_eggs_survival, result_25perc_eggs_survival, result_75perc_eggs_survival, "
                        + "result_avg_nestlings_survival, result_min_nestlings_survival, result_max_nestlings_survival, result_sd_nestlings_survival, result_se_nestlings_survival, result_median_nestlings_survival, result_25perc_nestlings_survival, result_75perc_nestlings_survival, "
                        + "result_avg_eggs_per_female, result_min_eggs_per_female, result_max_eggs_per_female, result_sd_eggs_per_female, result_se_eggs_per_female, result_median_eggs_per_female, result_25perc_eggs_per_female, result_75perc_eggs_per_female, "
                        + "result_avg_fledglings_bodyweight, result_min_fledglings_bodyweight, result_max_fledglings_bodyweight, result_sd_fledglings_bodyweight, result_se_fledglings_bodyweight, result_median_fledglings_bodyweight, result_25perc_fledglings_bodyweight, result_75perc_fledglings_bodyweight, "
                        + "result_avg_fledglings_age, result_min_fledglings_age, result_max_fledglings_age, result_sd_fledglings_age, result_se_fledglings_age, result_median_fledglings_age, result_25perc_fledglings_age, result_75perc_fledglings_age, "
                        + "result_avg_eggs_survival_early, result_avg_eggs_survival_late, result_avg_nestlings_survival_early, result_avg_nestlings_survival_late, "
                        + "result_avg_fledglings_bodyweight_late, result_avg_fledglings_bodyweight_early, result_avg_fledglings_age_late, result_avg_fledglings_age_early, "
                        + "result_proportion_fledglings_early, result_number_fledglings, "
                        + "result_avg_dead_bodyweight, result_min_dead_bodyweight, result_max_dead_bodyweight, result_sd_dead_bodyweight, result_se_dead_bodyweight, result_median_dead_bodyweight, result_25perc_dead_bodyweight, result_75perc_dead_bodyweight, "
                        + "result_median_perc_dead_age, result_95perc_dead_age, result_number_dead, "
                        + "result_0successful_broods, result_1successful_broods, result_2successful_broods, result_3successful_broods, result_4successful_broods, result_5successful_broods, "
                        + "result_avg_successful_broods, result_avg_all_broods, result_number_broods, "
                        + "result_avg_renesting_interval, result_min_renesting_interval, result_max_renesting_interval, result_sd_renesting_interval, result_se_renesting_interval, result_median_renesting_interval, result_25perc_renesting_interval, result_75perc_renesting_interval, result_number_renesting_interval, "
                        + "result_avg_daily_foraging_times_feb, result_sd_daily_foraging_times_feb, result_se_daily_foraging_times_feb, result_median_daily_foraging_times_feb, result_25perc_daily_foraging_times_feb, result_75perc_daily_foraging_times_feb, result_max_daily_foraging_times_feb, result_min_daily_foraging_times_feb, "
                        + "result_avg_daily_foraging_times_apr, result_sd_daily_foraging_times_apr, result_se_daily_foraging_times_apr, result_median_daily_foraging_times_apr, result_25perc_daily_foraging_times_apr, result_75perc_daily_foraging_times_apr, result_max_daily_foraging_times_apr, result_min_daily_foraging_times_apr, "
                        + "result_avg_daily_foraging_times_jun, result_sd_daily_foraging_times_jun, result_se_daily_foraging_times_jun, result_median_daily_foraging_times_jun, result_25perc_daily_foraging_times_jun, result_75perc_daily_foraging_times_jun, result_max_daily_foraging_times_jun, result_min_daily_foraging_times_jun, "
                        + "result_avg_daily_foraging_times_aug, result_sd_daily_foraging_times_aug, result_se_daily_foraging_times_aug, result_median_daily_foraging_times_aug, result_25perc_daily_foraging_times_aug, result_75perc_daily_foraging_times_aug, result_max_daily_foraging_times_aug, result_min_daily_foraging_times_aug, "
                        + "result_avg_daily_foraging_times_oct, result_sd_daily_foraging_times_oct, result_se_daily_foraging_times_oct, result_median_daily_foraging_times_oct, result_25perc_daily_foraging_times_oct, result_75perc_daily_foraging_times_oct, result_max_daily_foraging_times_oct, result_min_daily_foraging_times_oct, "
                        + "result_avg_daily_foraging_times_dec, result_sd_daily_foraging_times_dec, result_se_daily_foraging_times_dec, result_median_daily_foraging_times_dec, result_25perc_daily_foraging_times_dec, result_75perc_daily_foraging_times_dec, result_max_daily_foraging_times_dec, result_min_daily_foraging_times_dec, "
                        + "result_avg_number_of_fields_feb, result_sd_number_of_fields_feb, result_se_number_of_fields_feb, result_median_number_of_fields_feb, result_25perc_number_of_fields_feb, result_75perc_number_of_fields_feb, result_max_number_of_fields_feb, result_min_number_of_fields_feb, "
                        + "result_avg_number_of_fields_apr, result_sd_number_of_fields_apr, result_se_number_of_fields_apr, result_median_number_of_fields_apr, result_25perc_number_of_fields_apr, result_75perc_number_of_fields_apr, result_max_number_of_fields_apr, result_min_number_of_fields_apr, "
                        + "result_avg_number_of_fields_jun, result_sd_number_of_fields_jun, result_se_number_of_fields_jun, result_median_number_of_fields_jun, result_25perc_number_of_fields_jun, result_75perc_number_of_fields_jun, result_max_number_of_fields_jun, result_min_number_of_fields_jun, "
                        + "result_avg_number_of_fields_aug, result_sd_number_of_fields_aug, result_se_number_of_fields_aug, result_median_number_of_fields_aug, result_25perc_number_of_fields_aug, result_75perc_number_of_fields_aug, result_max_number_of_fields_aug, result_min_number_of_fields_aug, "
                        + "result_avg_number_of_fields_oct, result_sd_number_of_fields_oct, result_se_number_of_fields_oct, result_median_number_of_fields_oct, result_25perc_number_of_fields_oct, result_75perc_number_of_fields_oct, result_max_number_of_fields_oct, result_min_number_of_fields_oct, "
                        + "result_avg_number_of_fields_dec, result_sd_number_of_fields_dec, result_se_number_of_fields_dec, result_median_number_of_fields_dec, result_25perc_number_of_fields_dec, result_75perc_number_of_fields_dec, result_max_number_of_fields_dec, result_min_number_of_fields_dec, "
                        + "result_avg_fields_revisited_feb, result_sd_fields_revisited_feb, result_se_fields_revisited_feb, result_median_fields_revisited_feb, result_25perc_fields_revisited_feb, result_75perc_fields_revisited_feb, result_proportion_all_fields_revisited_feb, result_proportion_none_fields_revisited_feb, "
                        + "result_avg_fields_revisited_apr, result_sd_fields_revisited_apr, result_se_fields_revisited_apr, result_median_fields_revisited_apr, result_25perc_fields_revisited_apr, result_75perc_fields_revisited_apr, result_proportion_all_fields_revisited_apr, result_proportion_none_fields_revisited_apr, "
                        + "result_avg_fields_revisited_jun, result_sd_fields_revisited_jun, result_se_fields_revisited_jun, result_median_fields_revisited_jun, result_25perc_fields_revisited_jun, result_75perc_fields_revisited_jun, result_proportion_all_fields_revisited_jun, result_proportion_none_fields_revisited_jun, "
                        + "result_avg_fields_revisited_aug, result_sd_fields_revisited_aug, result_se_fields_revisited_aug, result_median_fields_revisited_aug, result_25perc_fields_revisited_aug, result_75perc_fields_revisited_aug, result_proportion_all_fields_revisited_aug, result_proportion_none_fields_revisited_aug, "
                        + "result_avg_fields_revisited_oct, result_sd_fields_revisited_oct, result_se_fields_revisited_oct, result_median_fields_revisited_oct, result_25perc_fields_revisited_oct, result_75perc_fields_revisited_oct, result_proportion_all_fields_revisited_oct, result_proportion_none_fields_revisited_oct, "
                        + "result_avg_fields_revisited_dec, result_sd_fields_revisited_dec, result_se_fields_revisited_dec, result_median_fields_revisited_dec, result_25perc_fields_revisited_dec, result_75perc_fields_revisited_dec, result_proportion_all_fields_revisited_dec, result_proportion_none_fields_revisited_dec"
                        + ") VALUES ('";

                //run identification and parameters
                update += Config.getParameter("startTime") + "', "
                        + "'" + Config.getParameter("configurationFile") + "'" + ", "
                        + Config.getParameter("Adult_deathProbability1") + ", "
                        + Config.getParameter("Adult_deathProbability2") + ", "
                        + Config.getParameter("Animal_bmrDeathProbability") + ", "
                        + Config.getParameter("Animal_juvenileDesiredSurvivalTime") + ", "
                        + Config.getParameter("Animal_desiredSurvivalTime") + ", "
                        + Config.getParameter("Animal_desiredSurvivalProbability") + ", "
                        + Config.getParameter("WoodpigeonAdult_daysOfHungerBeforeMigration") + ", "
                        + Config.getParameter("WoodpigeonAnimal_imigrationProbability") + ", "
                        + Config.getParameter("Reproduce_readyForReproduction") + ", "
                        + Config.getParameter("WoodpigeonAdult_feedingRoutineLength") + ", "
                        + Config.getParameter("Reproduce_reproductionBuffer") + ", "
                        + Config.getParameter("WoodpigeonAdult_memoryLength") + ", "
                        + Config.getParameter("WoodpigeonAdult_proportionOfBetterFields") + ", "
                        + Config.getParameter("Config_timeFactor") + ", "
                        + Config.getParameter("WoodpigeonLandscapeUnit_numberOfDisturbances") + ", "
                        + Config.getParameter("Eggs_predationRate") + ", "
                        + Config.getParameter("Eggs_backgroundPredationRate") + ", "
                        + Config.getParameter("Nestlings_predationRate") + ", "
                        + Config.getParameter("SeasonalActivity_startOfSeason") + ", "
                        + Config.getParameter("SeasonalActivity_endOfSeason") + ", "
                        + Config.getParameter("SeasonalActivity_lateStartOfSeason") + ", ";

                // An extinction may still be recorded here if the world has no adults at the end.
                // A run that never went extinct passes null to prepareUpdate.
                update += prepareUpdate(checkTimeToExtinction()) + ", ";

                //survival, eggs per female, fledglings
                update += prepareUpdate(avg(adultSurvival)) + ", "
                        + prepareUpdate(min(adultSurvival)) + ", "
                        + prepareUpdate(max(adultSurvival)) + ", "
                        + prepareUpdate(sdev(adultSurvival)) + ", "
                        + prepareUpdate(serr(adultSurvival)) + ", "
                        + prepareUpdate(percentile(adultSurvival, 50.0)) + ", "
                        + prepareUpdate(percentile(adultSurvival, 25.0)) + ", "
                        + prepareUpdate(percentile(adultSurvival, 75.0)) + ", ";
                // Each block of eight has the same order: avg, min, max, sdev, serr, then the
                // 50th, 25th and 75th percentiles. This matches the avg, min, max, sd, se, median,
                // 25perc and 75perc columns.
                update += prepareUpdate(avg(juvenileSurvival)) + ", "
                        + prepareUpdate(min(juvenileSurvival)) + ", "
                        + prepareUpdate(max(juvenileSurvival)) + ", "
                        + prepareUpdate(sdev(juvenileSurvival)) + ", "
                        + prepareUpdate(serr(juvenileSurvival)) + ", "
                        + prepareUpdate(percentile(juvenileSurvival, 50.0)) + ", "
                        + prepareUpdate(percentile(juvenileSurvival, 25.0)) + ", "
                        + prepareUpdate(percentile(juvenileSurvival, 75.0)) + ", ";
                // Egg and nestling survival are statistics over one ratio per eligible season, not
                // over individual eggs.
                update += prepareUpdate(avg(eggSurvival)) + ", "
                        + prepareUpdate(min(eggSurvival)) + ", "
                        + prepareUpdate(max(eggSurvival)) + ", "
                        + prepareUpdate(sdev(eggSurvival)) + ", "
                        + prepareUpdate(serr(eggSurvival)) + ", "
                        + prepareUpdate(percentile(eggSurvival, 50.0)) + ", "
                        + prepareUpdate(percentile(eggSurvival, 25.0)) + ", "
                        + prepareUpdate(percentile(eggSurvival, 75.0)) + ", ";
                update += prepareUpdate(avg(nestlingSurvival)) + ", "
                        + prepareUpdate(min(nestlingSurvival)) + ", "
                        + prepareUpdate(max(nestlingSurvival)) + ", "
                        + prepareUpdate(sdev(nestlingSurvival)) + ", "
                        + prepareUpdate(serr(nestlingSurvival)) + ", "
                        + prepareUpdate(percentile(nestlingSurvival, 50.0)) + ", "
                        + prepareUpdate(percentile(nestlingSurvival, 25.0)) + ", "
                        + prepareUpdate(percentile(nestlingSurvival, 75.0)) + ", ";
                // One value per season that began with living females.
                update += prepareUpdate(avg(eggsPerFemale)) + ", "
                        + prepareUpdate(min(eggsPerFemale)) + ", "
                        + prepareUpdate(max(eggsPerFemale)) + ", "
                        + prepareUpdate(sdev(eggsPerFemale)) + ", "
                        + prepareUpdate(serr(eggsPerFemale)) + ", "
                        + prepareUpdate(percentile(eggsPerFemale, 50.0)) + ", "
                        + prepareUpdate(percentile(eggsPerFemale, 25.0)) + ", "
                        + prepareUpdate(percentile(eggsPerFemale, 75.0)) + ", ";
                // Taken over every fledgling of the run, not per season.
                update += prepareUpdate(avg(fledglingBodyweight)) + ", "
                        + prepareUpdate(min(fledglingBodyweight)) + ", "
                        + prepareUpdate(max(fledglingBodyweight)) + ", "
                        + prepareUpdate(sdev(fledglingBodyweight)) + ", "
                        + prepareUpdate(serr(fledglingBodyweight)) + ", "
                        + prepareUpdate(percentile(fledglingBodyweight, 50.0)) + ", "
                        + prepareUpdate(percentile(fledglingBodyweight, 25.0)) + ", "
                        + prepareUpdate(percentile(fledglingBodyweight, 75.0)) + ", ";
                // The block that follows averages the early and late lists with bodyweight and age
                // in late-then-early order, as the columns do. It passes the early and total
                // fledgling counts to ratio and writes the total count itself.
                update += prepareUpdate(avg(fledglingAge)) + ", "
                        + prepareUpdate(min(fledglingAge)) + ", "
                        + prepareUpdate(max(fledglingAge)) + ", "
                        + prepareUpdate(sdev(fledglingAge)) + ", "
                        + prepareUpdate(serr(fledglingAge)) + ", "
                        + prepareUpdate(percentile(fledglingAge, 50.0)) + ", "
                        + prepareUpdate(percentile(fledglingAge, 25.0)) + ", "
                        + prepareUpdate(percentile(fledglingAge, 75.0)) + ", ";

                //early and late broods
                update += prepareUpdate(avg(eggSurvivalEarly)) + ", "
                        + prepareUpdate(avg(eggSurvivalLate)) + ", "
                        + prepareUpdate(avg(nestlingSurvivalEarly)) + ", "
                        + prepareUpdate(avg(nestlingSurvivalLate)) + ", "
                        + prepareUpdate(avg(fledglingBodyweightLate)) + ", "
                        + prepareUpdate(avg(fledglingBodyweightEarly)) + ", "
                        + prepareUpdate(avg(fledglingAgeLate)) + ", "
                        + prepareUpdate(avg(fledglingAgeEarly)) + ", "
                        + prepareUpdate(ratio(fledglingAgeEarly.size(), fledglingAge.size())) + ", "
                        + prepareUpdate(new Integer(fledglingAge.size())) + ", ";

                //deaths
                update += prepareUpdate(avg(deathBodyweight)) + ", "
                        + prepareUpdate(min(deathBodyweight)) + ", "
                        + prepareUpdate(max(deathBodyweight)) + ", "
                        + prepareUpdate(sdev(deathBodyweight)) + ", "
                        + prepareUpdate(serr(deathBodyweight)) + ", "
                        + prepareUpdate(percentile(deathBodyweight, 50.0)) + ", "
                        + prepareUpdate(percentile(deathBodyweight, 25.0)) + ", "
                        + prepareUpdate(percentile(deathBodyweight, 75.0)) + ", "
                        + prepareUpdate(percentile(deathAge, 50.0)) + ", "
                        + prepareUpdate(percentile(deathAge, 95.0)) + ", "
                        + prepareUpdate(new Integer(deathAge.size())) + ", ";

                //broods
                update += prepareUpdate(proportionOfValues(successfulBroods, 0.0)) + ", "
                        + prepareUpdate(proportionOfValues(successfulBroods, 1.0)) + ", "
                        + prepareUpdate(proportionOfValues(successfulBroods, 2.0)) + ", "
                        + prepareUpdate(proportionOfValues(successfulBroods, 3.0)) + ", "
                        + prepareUpdate(proportionOfValues(successfulBroods, 4.0)) + ", "
                        + prepareUpdate(proportionOfValues(successfulBroods, 5.0)) + ", "
                        + prepareUpdate(avg(successfulBroods)) + ", "
                        + prepareUpdate(avg(allBroods)) + ", "
                        + prepareUpdate(new Integer(allBroods.size())) + ", ";

                //renesting intervals
                update += prepareUpdate(avg(renestingIntervals)) + ", "
                        + prepareUpdate(min(renestingIntervals)) + ", "
                        + prepareUpdate(max(renestingIntervals)) + ", "
                        + prepareUpdate(sdev(renestingIntervals)) + ", "
                        + prepareUpdate(serr(renestingIntervals)) + ", "
                        + prepareUpdate(percentile(renestingIntervals, 50.0)) + ", "
                        + prepareUpdate(percentile(renestingIntervals, 25.0)) + ", "
                        + prepareUpdate(percentile(renestingIntervals, 75.0)) + ", "
                        + prepareUpdate(new Integer(renestingIntervals.size())) + ", ";

                //daily foraging times
                update += prepareUpdate(avg(prepareResult(dailyForagingTimesFeb))) + ", "
                        + prepareUpdate(sdev(prepareResult(dailyForagingTimesFeb))) + ", "
                        + prepareUpdate(serr(prepareResult(dailyForagingTimesFeb))) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesFeb), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesFeb), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesFeb), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(dailyForagingTimesFeb))) + ", "
                        + prepareUpdate(min(prepareResult(dailyForagingTimesFeb))) + ", ";
                // Every foraging, field-count and revisit list goes through prepareResult, called
                // again for each statistic, while the lists earlier in the row are used as
                // collected. These month blocks put max before min, matching their columns.
                update += prepareUpdate(avg(prepareResult(dailyForagingTimesApr))) + ", "
                        + prepareUpdate(sdev(prepareResult(dailyForagingTimesApr))) + ", "
                        + prepareUpdate(serr(prepareResult(dailyForagingTimesApr))) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesApr), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesApr), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesApr), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(dailyForagingTimesApr))) + ", "
                        + prepareUpdate(min(prepareResult(dailyForagingTimesApr))) + ", ";
                update += prepareUpdate(avg(prepareResult(dailyForagingTimesJun))) + ", "
                        + prepareUpdate(sdev(prepareResult(dailyForagingTimesJun))) + ", "
                        + prepareUpdate(serr(prepareResult(dailyForagingTimesJun))) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesJun), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesJun), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesJun), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(dailyForagingTimesJun))) + ", "
                        + prepareUpdate(min(prepareResult(dailyForagingTimesJun))) + ", ";
                update += prepareUpdate(avg(prepareResult(dailyForagingTimesAug))) + ", "
                        + prepareUpdate(sdev(prepareResult(dailyForagingTimesAug))) + ", "
                        + prepareUpdate(serr(prepareResult(dailyForagingTimesAug))) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesAug), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesAug), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesAug), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(dailyForagingTimesAug))) + ", "
                        + prepareUpdate(min(prepareResult(dailyForagingTimesAug))) + ", ";
                update += prepareUpdate(avg(prepareResult(dailyForagingTimesOct))) + ", "
                        + prepareUpdate(sdev(prepareResult(dailyForagingTimesOct))) + ", "
                        + prepareUpdate(serr(prepareResult(dailyForagingTimesOct))) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesOct), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesOct), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesOct), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(dailyForagingTimesOct))) + ", "
                        + prepareUpdate(min(prepareResult(dailyForagingTimesOct))) + ", ";
                // The December samples also come through the recordFeeding filter, so none are
                // from the start year.
                update += prepareUpdate(avg(prepareResult(dailyForagingTimesDec))) + ", "
                        + prepareUpdate(sdev(prepareResult(dailyForagingTimesDec))) + ", "
                        + prepareUpdate(serr(prepareResult(dailyForagingTimesDec))) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesDec), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesDec), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(dailyForagingTimesDec), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(dailyForagingTimesDec))) + ", "
                        + prepareUpdate(min(prepareResult(dailyForagingTimesDec))) + ", ";

                //number of fields
                update += prepareUpdate(avg(prepareResult(fieldsNumberFeb))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsNumberFeb))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsNumberFeb))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberFeb), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberFeb), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberFeb), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(fieldsNumberFeb))) + ", "
                        + prepareUpdate(min(prepareResult(fieldsNumberFeb))) + ", ";
                // Number-of-fields blocks follow the foraging layout, ending with max then min.
                update += prepareUpdate(avg(prepareResult(fieldsNumberApr))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsNumberApr))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsNumberApr))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberApr), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberApr), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberApr), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(fieldsNumberApr))) + ", "
                        + prepareUpdate(min(prepareResult(fieldsNumberApr))) + ", ";
                update += prepareUpdate(avg(prepareResult(fieldsNumberJun))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsNumberJun))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsNumberJun))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberJun), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberJun), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberJun), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(fieldsNumberJun))) + ", "
                        + prepareUpdate(min(prepareResult(fieldsNumberJun))) + ", ";
                update += prepareUpdate(avg(prepareResult(fieldsNumberAug))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsNumberAug))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsNumberAug))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberAug), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberAug), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberAug), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(fieldsNumberAug))) + ", "
                        + prepareUpdate(min(prepareResult(fieldsNumberAug))) + ", ";
                update += prepareUpdate(avg(prepareResult(fieldsNumberOct))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsNumberOct))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsNumberOct))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberOct), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberOct), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberOct), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(fieldsNumberOct))) + ", "
                        + prepareUpdate(min(prepareResult(fieldsNumberOct))) + ", ";
                update += prepareUpdate(avg(prepareResult(fieldsNumberDec))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsNumberDec))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsNumberDec))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberDec), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberDec), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsNumberDec), 75.0)) + ", "
                        + prepareUpdate(max(prepareResult(fieldsNumberDec))) + ", "
                        + prepareUpdate(min(prepareResult(fieldsNumberDec))) + ", ";

                //fields revisited
                update += prepareUpdate(avg(prepareResult(fieldsRevisitedFeb))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsRevisitedFeb))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsRevisitedFeb))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedFeb), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedFeb), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedFeb), 75.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedFeb), 1.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedFeb), 0.0)) + ", ";
                // For revisit lists, the last two values replace max and min. They are the shares
                // of samples equal to 1.0 and 0.0, written as the all and none proportions.
                update += prepareUpdate(avg(prepareResult(fieldsRevisitedApr))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsRevisitedApr))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsRevisitedApr))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedApr), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedApr), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedApr), 75.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedApr), 1.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedApr), 0.0)) + ", ";
                update += prepareUpdate(avg(prepareResult(fieldsRevisitedJun))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsRevisitedJun))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsRevisitedJun))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedJun), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedJun), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedJun), 75.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedJun), 1.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedJun), 0.0)) + ", ";
                update += prepareUpdate(avg(prepareResult(fieldsRevisitedAug))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsRevisitedAug))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsRevisitedAug))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedAug), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedAug), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedAug), 75.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedAug), 1.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedAug), 0.0)) + ", ";
                update += prepareUpdate(avg(prepareResult(fieldsRevisitedOct))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsRevisitedOct))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsRevisitedOct))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedOct), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedOct), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedOct), 75.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedOct), 1.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedOct), 0.0)) + ", ";
                // The December revisit block closes the VALUES list with a parenthesis and
                // semicolon, so nothing can be appended after it.
                update += prepareUpdate(avg(prepareResult(fieldsRevisitedDec))) + ", "
                        + prepareUpdate(sdev(prepareResult(fieldsRevisitedDec))) + ", "
                        + prepareUpdate(serr(prepareResult(fieldsRevisitedDec))) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedDec), 50.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedDec), 25.0)) + ", "
                        + prepareUpdate(percentile(prepareResult(fieldsRevisitedDec), 75.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedDec), 1.0)) + ", "
                        + prepareUpdate(proportionOfValues(prepareResult(fieldsRevisitedDec), 0.0)) + ");";

                // Executes at once rather than waiting for an observe call, so the row is written
                // even when this is the last call of the run.
                this.addBatch(update);
                this.executeBatch();
            } catch (SQLException ex) {
                // The row is not retried; the exception is logged under this class's logger and
                // the method returns.
                Logger.getLogger(SpecificObserver.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
