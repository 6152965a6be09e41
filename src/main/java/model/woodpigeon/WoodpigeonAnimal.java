/*
 * Models a woodpigeon agent through its egg, nestling and adult states, with most of the logic in
 * the adult state's foraging cycle. On reset the adult works out how many time steps it may forage
 * from its breeding situation, lays them out in a per-step feeding timetable, and drops stale
 * entries from a memory of landscape units keyed by the energy intake rate last found there.
 * findFood then repeatedly picks a unit and takes a random run of free slots, and gatherFood sizes
 * each bout from ingestion, digestion and crop limits, asks the unit for food and stamps the slots
 * with that unit's id. Location, roost, territory, memory and a rolling record of feeding success
 * sit on the outer object, so all the inner states read and write the same values; that record
 * gates partner replies and reproduction. Seasonal activities draw roosts, territories and
 * partners at random among wood units, and the signature methods export the state as typed fields.
 */
package model.woodpigeon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import model.core.Animal;
import model.core.Config;
import model.core.LandscapeUnit;
import model.core.Message;
import model.core.Nest;
import model.core.Resource;
import model.core.Signature;
import model.core.World;

/**
 * Outer agent object whose fields are shared by the egg, nestling and adult states;
 * createAgentState builds those states as inner instances, so they work on this object's location,
 * roost, territory, memory and feeding record directly.
 */
public class WoodpigeonAnimal extends Animal {

    /**
     * Current landscape unit; foraging moves it to each field used, findFood puts it back on the
     * territory or roost afterwards, distances for flocking are measured from it, and getSignature
     * dereferences it without a null check.
     */
    private LandscapeUnit location;
    /**
     * Set by the WoodpigeonOffSeason constructor to a randomly drawn wood that is large enough; it
     * is the fallback resting place when the bird has no territory.
     */
    private LandscapeUnit roostingPlace; // Nocturnal roost
    /**
     * Null means no territory; set by assignTerritory or WoodpigeonFindTerritory and cleared by
     * abandonTerritory, and hasTerritory only tests it for null.
     */
    private LandscapeUnit myTerritory; // nesting site
    /**
     * Rolling window with one entry per findFood call: the oldest entry is dropped and the newest
     * appended, so its length stays at WoodpigeonAdult_feedingRoutineLength.
     */
    private ArrayList<Boolean> succesfulFeedingRoutine; // for statistics
    /**
     * Keys are exact double rates, so units share a set only when their rates are bit-for-bit
     * equal; iteration runs from the lowest rate to the highest, and after addToMemory a unit sits
     * under the key of its latest rate.
     */
    private volatile TreeMap<Double, Set<Memorable>> memory; //resource energy gain rate + set of landscape units with their date of visit
    /**
     * Null while the bird is resident; migrate sets it to the current date and isMigrating clears
     * it when the bird returns.
     */
    private Calendar emigrationDate;

    /**
     * Pairs a landscape unit with the date it was stored, so resetMemory can age entries out and
     * addToMemory can spot a revisit on the following day.
     */
    public class Memorable {
        private LandscapeUnit lu;
        private Calendar dateMemorized;

        public Memorable(LandscapeUnit landscapeUnit, Calendar date) {
            lu = landscapeUnit;
            dateMemorized = date;
        }

        @Override
        public Memorable clone() {
            // The date is cloned so that changing the copy's calendar cannot alter this entry; the
            // landscape unit reference is shared.
            return new Memorable(this.lu, (Calendar) this.dateMemorized.clone());
        }

        public LandscapeUnit getLu() {
            return lu;
        }

        // Hashed by unit, so that memory sets iterate in the same order in every run of a seed.
        @Override
        public int hashCode() {
            return lu.hashCode();
        }
    }

    /**
     * Adult state that plans each day's foraging time, runs foraging through findFood and
     * gatherFood, keeps the landscape memory, and supplies the Woodpigeon variants of the seasonal
     * activities.
     */
    public class WoodpigeonAdult extends Adult {

        /**
         * Length of a single foraging bout in time steps; calculateThisForagingInterval asks for
         * this many free slots at a time.
         */
        public int timeIntervalForForagingToday;
        /**
         * Time steps the bird may spend foraging over the whole day; resetFeedingTimetable sizes
         * the block of available slots from it.
         */
        public int totalTimeForForagingToday;
        /**
         * One slot per time step, sized to the longest day; only the first photoperiod entries are
         * non-null after resetFeedingTimetable, and every loop over slots stops at photoperiod.
         */
        public TimetableSlot[] feedingTimetable = new TimetableSlot[Config.getLongestDayLength()];
        /**
         * Today's day length in time steps, as returned by Config.getDayLength.
         */
        public int photoperiod;
        /**
         * Starts each day equal to totalTimeForForagingToday and drops by the number of slots each
         * gatherFood call uses.
         */
        public int timeLeftForForagingToday;
        /**
         * Crop filling, bounded above by WoodpigeonAdult_cropVolume; gatherFood adds to it and
         * reset empties it.
         */
        public double cropContent;

        /**
         * Counts fields found in memory with a storage date exactly one day back that still gave a
         * positive rate; reset sets it back to zero.
         */
        public int fieldsRevisited;

        public WoodpigeonAdult(HashMap<String, Object> parameters) {
            super(parameters);
            // The time budget has to be worked out before the timetable, because
            // resetFeedingTimetable lays out slots from totalTimeForForagingToday.
            resetTimeForForagingToday();
            resetFeedingTimetable();
            // Rebuilt for each new adult state and filled with false entries, so
            // checkFeedingRoutine stays false until findFood has recorded that many successful
            // days in a row.
            succesfulFeedingRoutine = new ArrayList<Boolean>(); // for statistics
            for (int i = 1; i <= (Integer) Config.getParameter("WoodpigeonAdult_feedingRoutineLength"); i++) {
                succesfulFeedingRoutine.add(false);
            }
            // Builds a memory only if none exists, so a memory a nestling inherited from its
            // parents is kept when the bird becomes an adult.
            createMemory();
        }

        /**
         * Returns the number of time steps until the crop is full at the net filling rate
         * (ingestion minus digestion, in g per minute). It returns 0 when the crop is already
         * full, when there is no resource, or when digestion keeps pace with ingestion. Example:
         * crop volume 50, content 20, net rate 1 g/min, timeFactor 5 gives 30 / 1 / 5 = 6 steps.
         */
        public int calculateCropFillingTime(Resource r, LandscapeUnit LU) {

            // A unit with no resources makes chooseBestResource return null, and a null resource
            // yields no filling time.
            if (r == null) { //for getEnergyIntakeRate method
                return 0;
            }

            // A full crop leaves nothing to fill, so zero steps are returned.
            if (cropContent < (Double) Config.getParameter("WoodpigeonAdult_cropVolume")) {
                double ingRate = calculateMaxIngestionRate(r, LU);
                double digRate = calculateDigestionRate(r);
                // If digestion keeps pace with ingestion the crop never fills; the zero returned
                // here is read by getEnergyIntakeRate together with the two rates.
                if (ingRate > digRate) {
                    // Dividing by Config_timeFactor, the minutes per step, converts minutes into
                    // time steps.
                    return (int) Math.round((((Double) Config.getParameter("WoodpigeonAdult_cropVolume") - cropContent) / (ingRate - digRate)) / ((Integer) Config.getParameter("Config_timeFactor")).doubleValue());
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }


        /**
         * Calculates the energy intake rate per time step for resource r at the given landscape unit.
         * Once the crop is full, intake is limited by the digestion rate.
         *
         * @param r               resource
         * @param LU              landscape unit
         * @param cropFillingTime time steps until the crop is full
         * @return energy intake rate
         */
        public double getEnergyIntakeRate(Resource r, LandscapeUnit LU, int cropFillingTime) {

            // A missing resource gives no energy, which also lets gatherFood stop before it
            // dereferences a null resource.
            if (r == null) {
                return 0.0;
            }

            double ingRate = calculateMaxIngestionRate(r, LU);
            double digRate = calculateDigestionRate(r);

            // The digestion-limited rate applies only when the crop is full (filling time zero or
            // less) and digestion does not exceed ingestion; otherwise the ingestion rate applies.
            // Passing 0 therefore yields the lower of the two rates. Example: ingestion 2 g/min,
            // digestion 0.5 g/min, energy content 15, timeFactor 5 gives 37.5 when full and 150
            // while filling.
            if ((cropFillingTime <= 0) && !(digRate > ingRate)) {
                return (digRate * r.energyContent * (Integer) Config.getParameter("Config_timeFactor"));
            } else {
                return (ingRate * r.energyContent * (Integer) Config.getParameter("Config_timeFactor")); // = ingestionRate if bird's crop is not full (still filling up)
            }
        }

        public double calculateDigestionRate(Resource r) {
            // The config value is divided by 60 to give grams per minute; for example 30 becomes
            // 0.5 g per minute.
            double digestionRate = ((Double) Config.getParameter(r.getName() + "_digestionRate")) / 60.0; // g per minute
            return digestionRate;
        }

        /**
         * In gramms per minute
         */
        public double calculateMaxIngestionRate(Resource r, LandscapeUnit LU) {
            // The config key prefix comes from the runtime class's simple name, so this class
            // reads keys beginning with WoodpigeonAdult_.
            double pacesBasedIngestionRate = r.getDensity(LU.getSize())/*(resource density at the LU)*/ * (Double) Config.getParameter(getClass().getSimpleName() + "_feedingFraction") * (Double) Config.getParameter(getClass().getSimpleName() + "_feedingSpeed") / (double) 10000; // g of grain per minute
            double pecksBasedIngestionRate = (Double) Config.getParameter(r.getName() + "_maxPeckingRate") * (Double) Config.getParameter(r.getName() + "_peckSize"); // maximum possible intake (depends only on maximum pecking capability)
            double ingRate;
            // Intake is capped by whichever limit is lower: food met while walking, or maximum
            // pecking; for example paces 3 g/min and pecks 2 g/min give 2.
            if (pacesBasedIngestionRate < pecksBasedIngestionRate) {
                ingRate = pacesBasedIngestionRate;
            } else {
                ingRate = pecksBasedIngestionRate;
            }

            //reduce intake respecting natural limitations of young birds compared to adults
            if ((((WoodpigeonAnimal.this.getBasalEnergy()) < (getMaxBasalEnergy()))) // not fully developed
                    || (getDaysSinceHatching() < (Integer) Config.getParameter("WoodpigeonAdult_startOfAdulthood"))) {

                // A bird that is still growing (basal energy below its maximum) or younger than
                // WoodpigeonAdult_startOfAdulthood days has its rate scaled down; with a factor of
                // 0.5, 2 g/min becomes 1.
                ingRate = ingRate * (Double) Config.getParameter("WoodpigeonAdult_ingestionRateLimitation");
            }

            return ingRate;
        }

        /**
         * Seeds the memory with every landscape unit in the world at today's date, each keyed by
         * the rate the bird expects there.
         */
        private void createMemory() {
            if (memory == null) {
                memory = new TreeMap<Double, Set<Memorable>>();
            } else {
                return;
            }

            for (LandscapeUnit lu : World.Instance().getLandscapeUnits()) {
                // cropFillingTime 0 makes each rate the lower of ingestion and digestion, and
                // units without resources land under key 0.0.
                double energyAsRate = getEnergyIntakeRate(chooseBestResource(lu), lu, 0);
                // Units with equal rates are grouped into one synchronized set under that rate.
                if (!memory.containsKey(energyAsRate)) {
                    Set<Memorable> mem = Collections.synchronizedSet(new HashSet<Memorable>());
                    mem.add(new Memorable(lu, World.getDate()));
                    memory.put(energyAsRate, mem);
                } else {
                    memory.get(energyAsRate).add(new Memorable(lu, World.getDate()));
                }
            }
        }

        /**
         * Moves unit x to the key of its newly measured rate: it removes x from the first set that
         * holds it, prunes that key if the set is now empty, and adds x again with today's date.
         */
        private void addToMemory(LandscapeUnit x, double energyAssimilationRate) {
            Iterator<Double> keyIterator = memory.keySet().iterator();
            while (keyIterator.hasNext()) {
                Set<Memorable> memorablesAtKey = memory.get(keyIterator.next());
                Iterator<Memorable> valueIterator = memorablesAtKey.iterator();
                boolean found = false;
                while (valueIterator.hasNext()) {
                    Memorable inMemory = valueIterator.next();
                    // Units are matched with equals, so this search does not depend on Memorable's
                    // hashCode.
                    if (inMemory.lu.equals(x)) {
                        valueIterator.remove();
                        found = true;
                        // It counts as a revisit only if the old entry is exactly one day old and
                        // the new rate is positive; older entries or empty fields are moved
                        // without being counted.
                        if ((World.calculateDateDifference(inMemory.dateMemorized) == 1)
                                && (energyAssimilationRate > 0)) {
                            fieldsRevisited++;
                        }
                        break;
                    }
                }
                // Empty keys are removed so the map never holds a rate with no units under it.
                if (memorablesAtKey.isEmpty()) {
                    keyIterator.remove();
                }
                // The search stops after the first key that contained x, so only one old entry per
                // call is removed.
                if (found) break;
            }

            // x is stored again here, even when it was not in memory before, so each gatherFood
            // call leaves the unit remembered under its current rate.
            if (!memory.containsKey(energyAssimilationRate)) {
                Set<Memorable> mem = Collections.synchronizedSet(new HashSet<Memorable>());
                mem.add(new Memorable(x, World.getDate()));
                memory.put(energyAssimilationRate, mem);
            } else {
                memory.get(energyAssimilationRate).add(new Memorable(x, World.getDate()));
            }
        }

        @Override
        public boolean checkIfShot() {

            // With shooting switched off, no random number is drawn.
            if ((Boolean) Config.getParameter("WoodpigeonAnimal_shooting") == false) {
                return false;
            }

            // WoodpigeonAnimal_shootingYears and WoodpigeonAnimal_shootingProbability are parallel
            // lists, matched by index.
            ArrayList<Integer> years = (ArrayList<Integer>) Config.getParameter("WoodpigeonAnimal_shootingYears");

            for (Integer year : years) {
                if (World.getDate().get(Calendar.YEAR) == year) {

                    // The shooting window runs from the start day to the end day, both days
                    // included.
                    if (World.getDate().get(Calendar.DAY_OF_YEAR) >= (Integer) Config.getParameter("WoodpigeonAnimal_shootingStartDay") &&
                            World.getDate().get(Calendar.DAY_OF_YEAR) <= (Integer) Config.getParameter("WoodpigeonAnimal_shootingEndDay")) {
                        // indexOf gives the first position of the year, so if a year is listed
                        // twice each listing draws once but both use the first listed probability.
                        int yearIndex = years.indexOf(year);
                        if (Config.getGenerator().nextDouble() < ((ArrayList<Double>) Config.getParameter("WoodpigeonAnimal_shootingProbability")).get(yearIndex)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void reset() {
            // The budget is reset before the timetable because the layout depends on it; memory is
            // pruned, the crop emptied and the revisit count zeroed before the inherited reset
            // runs last.
            resetTimeForForagingToday();
            resetFeedingTimetable();
            resetMemory();
            cropContent = 0;
            fieldsRevisited = 0;
            super.reset();
        }

        private void resetMemory() {
            // Prunes every key, dropping entries older than WoodpigeonAdult_memoryLength days and
            // then removing keys left empty.
            Iterator<Double> keyIterator = memory.keySet().iterator();
            while (keyIterator.hasNext()) {
                Set<Memorable> memorablesAtKey = memory.get(keyIterator.next());
                Iterator<Memorable> valueIterator = memorablesAtKey.iterator();
                while (valueIterator.hasNext()) {
                    // Example: with a memory length of 5, an entry stored 6 days ago is dropped
                    // and one stored 5 days ago is kept.
                    if (World.calculateDateDifference(valueIterator.next().dateMemorized) > (Integer) Config.getParameter("WoodpigeonAdult_memoryLength")) {
                        valueIterator.remove();
                    }
                }
                if (memorablesAtKey.isEmpty()) {
                    keyIterator.remove();
                }
            }
        }

        private void resetFeedingTimetable() {

            // Slots up to today's photoperiod are created only when missing, so existing slot
            // objects are reused; slots beyond it are set to null for the day.
            photoperiod = Config.getDayLength(World.getDate());

            for (int i = 0; i < feedingTimetable.length; i++) {
                if (i < photoperiod) {
                    if (feedingTimetable[i] == null) {
                        feedingTimetable[i] = new TimetableSlot(false);
                    }
                } else {
                    feedingTimetable[i] = null;
                }
            }

            //distribute time for foraging over the day
            int timeUnavailable = photoperiod - totalTimeForForagingToday;
            // Females and birds searching for a territory get one central foraging block with the
            // unavailable time split before and after it. Example: photoperiod 100, foraging 60
            // gives 40 unavailable, so slots 0–19 are blocked, 20–79 open and 80–99 blocked. Every
            // slot's place is cleared to -1.
            if ((getSex() == Sex.FEMALE) || getActivityName().equalsIgnoreCase("WoodpigeonFindTerritory")) {
                for (int i = 0; i < (int) Math.floor(timeUnavailable / 2); i++) {
                    feedingTimetable[i].available = false;
                    feedingTimetable[i].foragingPlace = -1;
                }
                for (int i = (int) Math.floor(timeUnavailable / 2); i < (int) Math.floor(timeUnavailable / 2) + totalTimeForForagingToday; i++) {
                    feedingTimetable[i].available = true;
                    feedingTimetable[i].foragingPlace = -1;
                }
                for (int i = (int) (Math.floor(timeUnavailable / 2) + totalTimeForForagingToday); i < photoperiod; i++) {
                    feedingTimetable[i].available = false;
                    feedingTimetable[i].foragingPlace = -1;
                }
            } else {
                // Other birds forage at both ends of the day with the unavailable block in the
                // middle. Example: photoperiod 100, foraging 60 opens slots 0–29 and 70–99 and
                // blocks 30–69.
                for (int i = 0; i < (int) Math.floor(totalTimeForForagingToday / 2); i++) {
                    feedingTimetable[i].available = true;
                    feedingTimetable[i].foragingPlace = -1;
                }
                for (int i = (int) Math.floor(totalTimeForForagingToday / 2); i < (int) Math.floor(totalTimeForForagingToday / 2) + timeUnavailable; i++) {
                    feedingTimetable[i].available = false;
                    feedingTimetable[i].foragingPlace = -1;
                }
                for (int i = (int) Math.floor(totalTimeForForagingToday / 2) + timeUnavailable; i < photoperiod; i++) {
                    feedingTimetable[i].available = true;
                    feedingTimetable[i].foragingPlace = -1;
                }
            }
        }

        private void resetTimeForForagingToday() {

            // A bird seeking a territory or a partner loses WoodpigeonAdult_timeForTerritory
            // hours, converted to steps, from the day. Example: day 160 steps, 4 hours, timeFactor
            // 5 gives 160 − 48 = 112 steps for both the bout and the day.
            if (getActivityName().equalsIgnoreCase("WoodpigeonFindTerritory") || getActivityName().equalsIgnoreCase("WoodpigeonFindPartner")) {
                timeIntervalForForagingToday = (int) Math.round(Double.valueOf(Config.getDayLength(World.getDate())) - (Integer) Config.getParameter("WoodpigeonAdult_timeForTerritory") * (double) 60 / (Integer) Config.getParameter("Config_timeFactor"));
                totalTimeForForagingToday = timeIntervalForForagingToday; // expected bird's behaviour
                // (even if theoretically bird can improve its amount of food gathered
                // if it spends more time for foraging)
                // no brooding for sure
            } else if ((getNest() != null && (((Nest) World.Instance().getAgent(getNest())).getDaysSinceHatching()) <= (Integer) Config.getParameter("WoodpigeonAdult_continuousBroodingEnd"))
                    || ((getPartner() != null) && (getNest() == null))) {
                // continuous brooding phase
                totalTimeForForagingToday = Math.round(Config.getDayLength(World.getDate()) / 2); // expected bird's behaviour
                // Half the day goes to foraging. Before hatching, or while paired without a nest,
                // a female may use all of it in one bout and a male half of it, for example 80 and
                // 40 steps on a 160-step day.
                if (((getNest() != null) && (((Nest) World.Instance().getAgent(getNest())).getDaysSinceHatching() <= 0)) || getNest() == null) {
                    if (getSex() == Sex.FEMALE) {
                        timeIntervalForForagingToday = totalTimeForForagingToday;
                    } else {
                        timeIntervalForForagingToday = totalTimeForForagingToday / 2;
                    }
                } else {
                    // Once the nest has hatched but continuous brooding is still on, bouts are
                    // limited to WoodpigeonAdult_broodingForagingTime hours converted to steps.
                    timeIntervalForForagingToday = (int) Math.round(((Integer) Config.getParameter("WoodpigeonAdult_broodingForagingTime") * (double) 60 / (Integer) Config.getParameter("Config_timeFactor")));
                }
            } else if ((getNest() != null) && (((Nest) World.Instance().getAgent(getNest())).getDaysSinceHatching() > (Integer) Config.getParameter("WoodpigeonAdult_continuousBroodingEnd"))) {
                // calculate day by day whole day or part of it spent brooding
                if (((Nest) World.Instance().getAgent(getNest())).getDaysSinceHatching() < (Integer) Config.getParameter("WoodpigeonAdult_broodingEnd")) {
                    // Hours times 60 divided by the minutes per step gives steps; for example 2
                    // hours at timeFactor 5 is 24 steps.
                    double broodingForagingTime = (int) Math.round((Integer) Config.getParameter("WoodpigeonAdult_broodingForagingTime") * (double) 60 / (Integer) Config.getParameter("Config_timeFactor"));

                    double continuousBroodingEnd = ((Integer) Config.getParameter("WoodpigeonAdult_continuousBroodingEnd")).intValue();
                    // linear increase from brooding foraging time towards a third of the day at the end of brooding
                    timeIntervalForForagingToday = (int) (broodingForagingTime + (Math.round(Config.getDayLength(World.getDate()) / 3) - broodingForagingTime) * ((((((Nest) World.Instance().getAgent(getNest())).getDaysSinceHatching()) - continuousBroodingEnd) / (((Integer) Config.getParameter("WoodpigeonAdult_broodingEnd")) - continuousBroodingEnd))));
                    // During the later brooding phase only the bout length is limited; the whole
                    // day is open for foraging.
                    totalTimeForForagingToday = Config.getDayLength(World.getDate());
                } else {
                    // After brooding ends, bouts are a third of the day, with the whole day
                    // available.
                    timeIntervalForForagingToday = Math.round(Config.getDayLength(World.getDate()) / 3);
                    totalTimeForForagingToday = Config.getDayLength(World.getDate());
                }
            } else { //for non-breeding activity
                // Outside breeding the bird may forage for the whole day in a single bout.
                timeIntervalForForagingToday = Config.getDayLength(World.getDate());
                totalTimeForForagingToday = timeIntervalForForagingToday;
                // (even if theoretically bird can improve its amount of food gathered
                // if it spends more time for foraging)
            }
            // Each day starts with the full budget still unused.
            timeLeftForForagingToday = totalTimeForForagingToday;
        }

        @Override
        public void findFood() {

            // Stays true if no regular foraging happens, so a day spent only on extra foraging, or
            // skipped by checkFeedingEffect, is recorded as unsuccessful.
            boolean alternativeFeeding = true;
            if (!checkFeedingEffect()) {
                //try to satisfy field goal requirements of the agent
                while ((timeLeftForForagingToday > 0) &&
                        (getFoodRequirements() > 0)) {
                    // Regular foraging goes on while time is left and the food requirement has not
                    // been met.
                    alternativeFeeding = false;
                    goForForaging(alternativeFeeding);
                }

                //try to reach the minimum energy required in extra foraging
                while (hasAlternativeForagingTime() &&
                        (getAnimalEnergyRequirements() + nestRequirements - getFoodRequirements() < calculateMinimumEnergyRequired())) {
                    // Extra foraging goes on while any slot is still free and the energy gathered
                    // so far (requirements plus nest needs minus what is still missing) is below
                    // the minimum; it can use slots the timetable marked unavailable.
                    alternativeFeeding = true;
                    goForForaging(alternativeFeeding);
                }
            }
            // The oldest record is dropped and the new one appended; a day counts as a success
            // only if regular foraging ran and extra foraging did not.
            succesfulFeedingRoutine.remove(0);
            if (alternativeFeeding) {
                succesfulFeedingRoutine.add(false);
            } else {
                succesfulFeedingRoutine.add(true);
            }

            // After foraging the bird goes back to its territory, or to the roost if it has none.
            if (myTerritory != null) {
                location = myTerritory;
            } else {
                location = roostingPlace;
            }

            eat();
        } // end findFood method


        /**
         * Returns the bird's memory of landscape units (not a copy)
         */
        public TreeMap<Double, Set<Memorable>> getMemory() {
            // Unlike the outer getMemory, this returns the live map, so any change the caller
            // makes alters this bird's memory.
            return memory;
        }


        /**
         * Chooses the best landscape unit and forages there. With flocking enabled,
         * fields on the way may be used first if the bird joins a flock there.
         *
         * @param alternativeFeeding whether the bird forages for extra energy
         */
        private void goForForaging(boolean alternativeFeeding) {

            // x is the unit chosen as most profitable; with flocking it is used only once no field
            // on the way has taken the bird.
            LandscapeUnit x = WoodpigeonForaging.chooseBestLU(getCurrentEnergyRequirements(alternativeFeeding), this);

            //Determine feeding interval
            LinkedHashSet<Integer> thisForagingInterval = calculateThisForagingInterval(alternativeFeeding);

            // Starts empty so the flocking loop's size test lets the first pass through.
            Set<Integer> realForagingInterval = new HashSet<Integer>();

            //Next landing places are determined *while* foraging in border areas
            if ((Boolean) Config.getParameter("WoodpigeonAdult_flocking")) {
                // Candidate fields are those next to the current location or to x, plus those
                // within the flight distance of both.
                LandscapeUnit[] fields = chooseFieldsBetween(x);
                double distance = location.calculateCentralDistance(x);
                HashSet<LandscapeUnit> set = chooseFieldsOnTheWay(distance, fields);

                //Starting to loop
                Iterator<LandscapeUnit> setIterator = set.iterator();
                boolean allFieldsChecked = false;
                LandscapeUnit foragingPlace;
                // The loop ends when the bout's slots run out, the requirement is met, the last
                // gather used two or more slots, or x itself has been used.
                while ((thisForagingInterval.size() > 0) &&
                        (getCurrentEnergyRequirements(alternativeFeeding) > 0) &&
                        (realForagingInterval.size() <= 1) && !allFieldsChecked) { //to prevent from feeding on too many places per day
                    foragingPlace = null;
                    if (setIterator.hasNext()) {
                        // Each candidate is tested against the flock present at the bout's first
                        // remaining slot, and the bird may decline it.
                        foragingPlace = checkFlockSize((WoodpigeonLandscapeUnit) setIterator.next(), thisForagingInterval.iterator().next());
                    }
                    // Once the candidates run out with none accepted in this pass, the bird falls
                    // back to x and ends the loop.
                    if ((foragingPlace == null) && !setIterator.hasNext()) {
                        foragingPlace = x; // x - the most profitable/attractive
                        allFieldsChecked = true;
                    }

                    //feeding on foragingPlace
                    if (foragingPlace != null) {
                        // The slots gatherFood used are removed from the bout so the next field
                        // starts at a later slot; location follows the bird.
                        realForagingInterval = gatherFood(foragingPlace, thisForagingInterval, getCurrentEnergyRequirements(alternativeFeeding));
                        thisForagingInterval.removeAll(realForagingInterval);
                        location = foragingPlace;
                    }
                }
            } else {
                // Without flocking there is exactly one gather, at x.
                realForagingInterval = gatherFood(x, thisForagingInterval, getCurrentEnergyRequirements(alternativeFeeding));
                thisForagingInterval.removeAll(realForagingInterval);
                location = x;
            }
        }


        private double getCurrentEnergyRequirements(boolean alternativeFeeding) {
            if (alternativeFeeding) {
                // Extra foraging aims at the shortfall to the minimum; for example a minimum of
                // 800 with 600 gathered asks for 200 more.
                return calculateMinimumEnergyRequired() - (getAnimalEnergyRequirements() + nestRequirements - getFoodRequirements()); // extra energy which bird wishes to gather
            } else {
                return getFoodRequirements();
            }
        }

        // picks a run of free time slots starting at a random free slot, wrapping around
        private LinkedHashSet<Integer> calculateThisForagingInterval(boolean alternativeFeeding) {

            // LinkedHashSet keeps the order the slots are picked in, so gatherFood uses them from
            // the random start onward.
            LinkedHashSet<Integer> thisForagingInterval = new LinkedHashSet<Integer>();

            ArrayList<Integer> list = new ArrayList<Integer>();

            // A slot is free when it has no place assigned and is either available or being used
            // for extra foraging.
            for (int i = 0; i < photoperiod; i++) {
                if ((feedingTimetable[i].available || alternativeFeeding) && feedingTimetable[i].foragingPlace == -1) {
                    list.add(i);
                }
            }

            // Needs at least one free slot: Random.nextInt(0) throws IllegalArgumentException.
            int random = Config.getGenerator().nextInt(list.size());

            // Example: free slots [3,4,5,9], a bout of 3 and a start index of 2 give slots 5, 9
            // and 3; if the bout is longer than the list, repeated slots collapse, so the set
            // never holds more than the free slots.
            for (int i = random; i < random + timeIntervalForForagingToday; i++) {
                if (i < list.size()) {
                    thisForagingInterval.add(list.get(i));
                } else {
                    thisForagingInterval.add(list.get(i % list.size()));
                }
            }
            return thisForagingInterval;
        }

        private boolean hasAlternativeForagingTime() {
            // Any slot with no place assigned counts, whether or not it is marked available, which
            // matches the extra-foraging test in calculateThisForagingInterval.
            for (int i = 0; i < photoperiod; i++) {
                if (feedingTimetable[i].foragingPlace == -1) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void manageEnergy() {
            // The nest's food needs are added only after the inherited energy update has run.
            super.manageEnergy();
            addNestFoodRequirements();
        }

        /**
         * Method of checking messages from agent's message board
         *
         * @param m message
         * @return response
         */
        @Override
        public Message readMessage(Message m) {
            // While incubation is needed the reply reports the steps not spent foraging:
            // photoperiod 100, budget 50 and 20 steps left give 70. Otherwise the value stored
            // last time is sent again.
            if (m.topic.equalsIgnoreCase("incubation")) {
                if (incubationRequired) {
                    incubationForNest = photoperiod - totalTimeForForagingToday + timeLeftForForagingToday;
                }
                return new Message(getId(), m.senderId, "re:incubation", m, incubationForNest);
            } else if (m.topic.equalsIgnoreCase("partner")) {
                // Partner requests get the normal handling only after a full window of successful
                // feeding days; otherwise the reply carries null.
                if (checkFeedingRoutine() == true) {
                    return super.readMessage(m);
                } else {
                    // Reply to a partner request made while the feeding record still holds an
                    // unsuccessful day.
                    return new Message(getId(), m.senderId, "re:partner", m, null);
                }
            } else {
                return super.readMessage(m);
            }
        }


        /**
         * Finds out best resource in the landscape unit
         *
         * @param foragingPlace - for which method find the best resource
         * @return resource
         */
        public Resource chooseBestResource(LandscapeUnit foragingPlace) {
            // Returns null when the unit has no resources; the intake methods treat null as zero.
            Set<Resource> resources = foragingPlace.getResources();

            Resource maxResource = null;

            for (Resource r : resources) {
                if (maxResource == null) {
                    maxResource = r;
                } else {
                    // Passing 1 while the crop has room compares ingestion rates; passing 0 when
                    // full compares the lower of ingestion and digestion.
                    int cropFilling = 0;
                    if (cropContent < (Double) Config.getParameter("WoodpigeonAdult_cropVolume")) {
                        cropFilling = 1;
                    }
                    // Only a strictly higher rate replaces the current best, so on a tie the
                    // resource met first in the set's iteration wins.
                    if (getEnergyIntakeRate(r, foragingPlace, cropFilling) > getEnergyIntakeRate(maxResource, foragingPlace, cropFilling)) {
                        maxResource = r;
                    }
                }
            }
            return maxResource;
        }

        /**
         * Lets the bird gather the best resource of landscape unit x during time steps
         * taken from thisForagingInterval.
         *
         * @param x                    foraging place
         * @param thisForagingInterval time which bird wants to spend foraging in this field
         * @param requirements         energy the bird wants to gather
         * @return time steps actually spent foraging
         */
        public TreeSet<Integer> gatherFood(LandscapeUnit x, LinkedHashSet<Integer> thisForagingInterval, double requirements) {

            //Allocate memory for realForagingInterval
            TreeSet<Integer> realForagingInterval = new TreeSet<Integer>();

            //The most attractive Resource
            Resource maxResource;

            //Get potential obtainedResource
            Resource obtainedResource = null;

            double energyAssimilationRate;

            // The bout is spent only on the single best resource of the unit.
            maxResource = chooseBestResource(x);

            // calculate energyAssimilationRate for the best resource at a given LU
            int cropFillingTime = calculateCropFillingTime(maxResource, x);
            // This rate is stored in memory by the addToMemory call before the zero check, so
            // units with no food are still remembered, under rate 0.
            energyAssimilationRate = getEnergyIntakeRate(maxResource, x, cropFillingTime);

            //adding landscape unit to the memory map by double values
            addToMemory(x, energyAssimilationRate);

            // Returning here with no slots used also prevents the energy content of a null
            // resource from being read below.
            if (energyAssimilationRate <= 0) {
                return realForagingInterval;
            }

            //checking if you can achieve optimalEnergyAssimilationRate and then
            // determine the optimal time of allocation to foraging
            int desiredTimeForaging = 1; // at least one time step
            // When the target is reachable the bout is sized to the requirement. Example:
            // requirement 500 at 150 per step gives 4 steps; with 6 slots offered that stays 4,
            // and a crop filling time of 3 cuts it to 3.
            if (WoodpigeonForaging.achieveOptimalEnergyAssimilationRate(energyAssimilationRate, requirements, this)) {
                desiredTimeForaging = (int) Math.ceil(requirements / energyAssimilationRate);
                if (desiredTimeForaging < 1) {
                    desiredTimeForaging = 1;
                }
                if (desiredTimeForaging > thisForagingInterval.size()) {
                    desiredTimeForaging = thisForagingInterval.size();
                }
                //determine when crop is full by referring to current intake rate (if it was not empty)
                if ((cropFillingTime > 0) && (desiredTimeForaging > (cropFillingTime))) {
                    desiredTimeForaging = cropFillingTime;
                }
            }

            // The unit may allow fewer steps from the bout's first slot; modifyDesiredTimeForaging
            // still allows at least one.
            desiredTimeForaging = modifyDesiredTimeForaging(x, thisForagingInterval.iterator().next(), desiredTimeForaging);

            //adjust desired amount of food so that it will be possible to gather this amount of foodMass in desiredTimeForaging
            double desiredAmount = ((double) desiredTimeForaging * energyAssimilationRate) / (maxResource.energyContent);

            //prevent desired amount of food from outcome of bird's feeding requirement
            if (desiredAmount > (requirements / maxResource.energyContent)) {
                // Grams equal steps times energy rate divided by energy per gram, capped at the
                // requirement. Example: 3 × 150 / 15 = 30 g, below the cap of 500 / 15 ≈ 33.3 g.
                desiredAmount = requirements / maxResource.energyContent;
            }

            //allocate desiredTimeForaging throughout realForagingInterval (in the order of thisForagingInterval)
            Iterator<Integer> thisForagingIntervalIterator = thisForagingInterval.iterator();
            // The slots are taken from the front and removed from the caller's set, so the bout
            // shrinks here as well as in goForForaging's removeAll.
            for (int i = 0; i < desiredTimeForaging; i++) {
                realForagingInterval.add(thisForagingIntervalIterator.next());
                thisForagingIntervalIterator.remove();
            }

            if (cropFillingTime > 0) {
                // The crop fills by the share of the filling time used. Example: volume 50,
                // content 20, 3 of 6 steps used gives 20 + 0.5 × 30 = 35.
                cropContent = cropContent + (new Double(realForagingInterval.size()) / new Double(cropFillingTime)) * ((Double) Config.getParameter("WoodpigeonAdult_cropVolume") - cropContent);
            }
            // contacting LandscapeUnit x and getting specific quantity of a given resource
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            // The unit reads the resource id, the grams, the slots and the bird id from this map
            // in giveResource.
            parameters.put("resourceId", maxResource.getId());
            parameters.put("resourceAmount", desiredAmount);
            parameters.put("realForagingInterval", realForagingInterval);
            parameters.put("birdId", getId());
            obtainedResource = x.giveResource(parameters);

            // The resource returned by the unit, not the amount requested, is what goes into
            // today's intake.
            addTodaysResource(obtainedResource);

            // The slots used are closed and stamped with the unit's id; getFieldsVisited and the
            // signature read these ids.
            for (int i : realForagingInterval) {
                feedingTimetable[i].available = false;
                feedingTimetable[i].foragingPlace = x.getId();
            }

            // The budget falls by the slots actually used, which the loop condition in findFood
            // depends on.
            timeLeftForForagingToday = timeLeftForForagingToday - (realForagingInterval.size());

            return realForagingInterval;

        } // end gatherFood method


        private int modifyDesiredTimeForaging(LandscapeUnit x, int startTime, int desiredTimeForaging) {
            // Example: 4 steps wanted but 2 possible gives 2; 0 possible still gives 1, so a
            // gather always uses at least one slot.
            int possibleFeedingTime = ((WoodpigeonLandscapeUnit) x).getPossibleFeedingTime(startTime);

            if (possibleFeedingTime >= desiredTimeForaging) {
                return desiredTimeForaging;
            } else if (possibleFeedingTime == 0) {
                return 1;
            } else {
                return possibleFeedingTime;
            }
        }

        private LandscapeUnit[] chooseFieldsBetween(LandscapeUnit x) {

            //Retrieve surroundings of bird's location and foragingPlace
            HashSet<LandscapeUnit> fields = new HashSet<LandscapeUnit>();

            // The straight distance to x is used as the radius for both neighbourhoods.
            double borderDistance = location.calculateCentralDistance(x);

            NavigableMap<Double, ArrayList<LandscapeUnit>> locationMap = location.getLandscapeUnits(borderDistance);
            NavigableMap<Double, ArrayList<LandscapeUnit>> xMap = x.getLandscapeUnits(borderDistance);

            //Add bordering LU's to fields
            if (!locationMap.get(0.0).isEmpty()) {
                // Both maps must hold an entry under 0.0; those units are added directly, before
                // the intersection is taken.
                fields.addAll(locationMap.get(0.0)); // add home field
            }
            if (!xMap.get(0.0).isEmpty()) {
                fields.addAll(xMap.get(0.0));  // add foraging field
            }

            //Get intersection of sets
            HashSet<LandscapeUnit> locationSet = new HashSet<LandscapeUnit>();
            HashSet<LandscapeUnit> xSet = new HashSet<LandscapeUnit>();

            for (Double key : locationMap.keySet()) {
                locationSet.addAll(locationMap.get(key));
            }

            for (Double key : xMap.keySet()) {
                xSet.addAll(xMap.get(key));
            }

            // Units within the radius of both the start and x lie between the two, so they are
            // added as well.
            locationSet.retainAll(xSet); // intersection part

            //Add extra LU's to fields
            fields.addAll(locationSet);

            return fields.toArray(new LandscapeUnit[0]);
        }

        private HashSet<LandscapeUnit> chooseFieldsOnTheWay(double distance, LandscapeUnit[] fields) {

            // Picks which candidate fields the bird passes over on its way to x.
            HashSet<LandscapeUnit> set = new HashSet<LandscapeUnit>();

            // 1. if there is no distance to fly, all fields between are taken
            if (distance <= 0) {
                // With no distance to fly, every candidate is kept.
                for (int i = 0; i < fields.length; i++) {
                    set.add(fields[i]);
                }
                return set;
            } else {

                // 2. if not, bird picks random fields between to fly & forage over
                double totalArea = 0d;
                for (LandscapeUnit lu : fields) {
                    totalArea = totalArea + lu.getSize();
                }

                // The mean field area is turned into a typical field width, and the distance is
                // divided by it. Example: total area 8 over 2 fields gives sqrt(40000) = 200; a
                // distance of 500 gives round(2.5) = 3.
                int number = (int) Math.round(distance / Math.sqrt((totalArea * 10000) / (double)fields.length));

                // stop once every field between has been chosen
                while (set.size() <= number && set.size() < fields.length) {
                    // Random draws with replacement go on until the set holds one more field than
                    // that count or holds every candidate; with no candidates the loop never runs.
                    set.add(fields[(Config.getGenerator().nextInt(fields.length))]);
                }
                return set;
            }
        }

        private WoodpigeonLandscapeUnit checkFlockSize(WoodpigeonLandscapeUnit potentialField, int time) {
            // Index into WoodpigeonAdult_flockJoiningProbability; it stays 0 when the flock is
            // smaller than the first threshold.
            int flockSizeRange = 0;

            ArrayList<Integer> joinedFlockMinSize = (ArrayList<Integer>) Config.getParameter("WoodpigeonAdult_joinedFlockMinSize");

            // The thresholds are scanned in list order, stopping at the first one the flock does
            // not reach; the index is that of the last one reached. Example: thresholds [1,5,20]
            // and a flock of 7 give index 1.
            for (int i : joinedFlockMinSize) {
                if (potentialField.getFlockSize(time) < i) {
                    break;
                }
                flockSizeRange = joinedFlockMinSize.indexOf(i);
            }

            // The bird joins with the probability for that size class; declining returns null, and
            // goForForaging then tries the next field.
            if (Config.getGenerator().nextDouble() < ((ArrayList<Double>) Config.getParameter("WoodpigeonAdult_flockJoiningProbability")).get(flockSizeRange)) {
                return potentialField;
            } else {
                return null;
            }
        }

        @Override
        public void assignTerritory(Object ter) {
            // The cast means only WoodpigeonLandscapeUnit territories can be assigned.
            myTerritory = (WoodpigeonLandscapeUnit) ter;

            // The territory goes on the contact list, the same as after WoodpigeonFindTerritory.
            this.addToContactList(myTerritory.getId());
        }

        @Override
        public Object getTerritory() {
            if (hasTerritory()) {
                return myTerritory;
            } else {
                return null;
            }
        }

        @Override
        public void abandonTerritory() {
            // Needs a territory: the unit is told to drop this agent, then the contact and the
            // reference are removed.
            Message m = new Message(getId(), myTerritory.getId(), "remove_agent");
            sendMessage(m);
            removeFromContactList(myTerritory.getId());
            myTerritory = null;
        }

        @Override
        public boolean getReadyForForaging() throws AgentException {

            // Nest messages are waited for only once the nest agent is past its greenhorn state.
            if ((getNest() != null) && !World.Instance().getAgent(getNest()).getGreenhorn()) {

                if ((!incubationRequired) && !(nestRequirements > 0)) {
                    // With no incubation duty and no nest food needs recorded yet, the nest's
                    // messages are read so its food needs are known before foraging.
                    Set<Message> set = findMessage(getNest());
                    if (!set.isEmpty()) {
                        for (Message m : set) {
                            acceptNestFoodRequirements(m);
                        }
                        return super.getReadyForForaging();
                    } else {
                        // No message from the nest yet means the bird cannot get ready, which is
                        // signalled by the exception.
                        throw new AgentException();
                    }
                } else {
                    return super.getReadyForForaging();
                }

            } else {
                return super.getReadyForForaging();
            }
        }

        /**
         * Function checks if adult agent is ready to reproduce
         *
         * @return true if the agent has positive energy reserves
         */
        @Override
        public boolean checkBreedingCondition() {
            // Any positive energy reserve is enough to breed.
            if (getEnergyReserves() > 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * A bird that emigrated stays away until it returns with the immigration probability
         *
         * @return true if the bird is away
         */
        @Override
        public boolean isMigrating() {
            // A bird counts as away only after its emigration date, so not at the exact moment
            // migrate stored it.
            if ((emigrationDate != null) && (World.getDate().after(emigrationDate))) {
                // Each call draws a new random number, so callers such as
                // getProportionOfFieldsRevisited can end a migration as a side effect.
                if (Config.getGenerator().nextDouble() < (Double) Config.getParameter("WoodpigeonAnimal_imigrationProbability")) {
                    emigrationDate = null;
                    // Returning resets the body weight change counter that changeState compares
                    // against the hunger threshold.
                    changesInBodyweight = 0;
                } else {
                    return true;
                }
            }
            return false;
        }


        @Override
        public AgentState changeState() {
            // Migration is only considered in the off-season activity outside the window between
            // the start and end of the season.
            if (getActivityName().equalsIgnoreCase("WoodpigeonOffSeason") && (World.getDate().get(Calendar.DAY_OF_YEAR) > (Integer) Config.getParameter("SeasonalActivity_endOfSeason") || World.getDate().get(Calendar.DAY_OF_YEAR) < (Integer) Config.getParameter("SeasonalActivity_startOfSeason"))) {
                // Enough days of hunger, as counted in changesInBodyweight, send the bird away;
                // the state itself is never changed here.
                if (changesInBodyweight >= (Integer) Config.getParameter("WoodpigeonAdult_daysOfHungerBeforeMigration")) {
                    migrate();
                }
            }
            return this;
        }

        private void migrate() {
            // Each call sets the date to today again.
            emigrationDate = World.getDate();
        }


        private Double getProportionOfFieldsRevisited() {
            ArrayList<Long> fields = getFieldsVisited();

            // Returns null while away or when no field was used today; isMigrating may draw a
            // number and end the migration here.
            if (!isMigrating() && (fields.size() > 0)) {
                // Example: 2 revisits over 4 distinct fields gives 0.5.
                double proportion = fieldsRevisited / new Double(fields.size());
                return proportion;
            } else {
                return null;
            }
        }


        private ArrayList<Long> getFieldsVisited() {
            ArrayList<Long> fields = new ArrayList<Long>();
            for (int i = 0; i < photoperiod; i++) {
                // Distinct place ids from today's slots in time order; -1 (no place) and other ids
                // of 0 or below are left out.
                if (!fields.contains(feedingTimetable[i].foragingPlace) && feedingTimetable[i].foragingPlace > 0) {
                    fields.add(feedingTimetable[i].foragingPlace);
                }
            }
            return fields;
        }


        /**
         * Calls super method, gathers basic information and then complete signature with own fields
         *
         * @return signature
         */
        @Override
        public Signature getSignature() {

            // The inherited fields are added first, and this state's fields are appended after
            // them.
            Signature newSignature = super.getSignature();

            //feedingPlacesIds
            String feedingPlacesIds = "'{";
            // Every slot up to photoperiod is written, unused ones as -1, giving a quoted braced
            // list such as '{12,12,-1}'; a photoperiod of 0 gives '{}'.
            for (int i = 0; i < photoperiod; i++) {
                feedingPlacesIds = feedingPlacesIds + feedingTimetable[i].foragingPlace + ","; // concat array to string + ","
            }
            if (feedingPlacesIds.equalsIgnoreCase("'{")) {
                feedingPlacesIds = feedingPlacesIds + '}' + '\'';
            } else {
                feedingPlacesIds = feedingPlacesIds.substring(0, feedingPlacesIds.length() - 1); // take out last char
                feedingPlacesIds = feedingPlacesIds + '}' + '\'';
            }
            newSignature.addPrimitiveField("feedingPlacesIds", "integer[]", feedingPlacesIds);

            //totalTimeForForagingToday
            newSignature.addPrimitiveField("totalTimeForForagingToday", "integer", Integer.toString(totalTimeForForagingToday));
            // Time used is converted from steps to hours: 24 steps at timeFactor 5 give 2.0.
            newSignature.addPrimitiveField("timeForagedToday", "double precision", Double.toString(((new Double(totalTimeForForagingToday - timeLeftForForagingToday)) * (Integer) Config.getParameter("Config_timeFactor") / (double) 60)));

            // No field visited, or a bird away, is written as the text null.
            Double revisited = getProportionOfFieldsRevisited();
            if (revisited != null) {
                newSignature.addPrimitiveField("revisitedFields", "double precision", Double.toString(revisited.doubleValue()));
            } else {
                newSignature.addPrimitiveField("revisitedFields", "double precision", "null");
            }

            // The count is written through Double.toString, as a decimal such as 3.0.
            newSignature.addPrimitiveField("numberOfFields", "integer", Double.toString(getFieldsVisited().size()));

            //memory of locations visited
            String landscapeMemory = "'{";
            // Unit ids are listed from the lowest rate key to the highest, separated by ", ", and
            // the last separator is removed.
            for (double key : memory.keySet()) {
                for (Memorable mem : memory.get(key)) {
                    landscapeMemory = landscapeMemory + mem.lu.getId() + ", ";
                }
            }
            if (landscapeMemory.equalsIgnoreCase("'{")) {
                landscapeMemory = landscapeMemory + '}' + '\'';
            } else {
                landscapeMemory = landscapeMemory.substring(0, landscapeMemory.length() - 2); // take out last separator
                landscapeMemory = landscapeMemory + '}' + '\'';
            }
            newSignature.addPrimitiveField("memory", "integer[]", landscapeMemory);

            return newSignature;
        } //end getSignature

        public class WoodpigeonOffSeason extends OffSeason {
            /**
             * Picks the roost at random among WoodpigeonWood units at least
             * WoodpigeonOffSeason_minSizeOfRoostingWood in size; with none, nextInt(0) throws.
             */
            public WoodpigeonOffSeason(HashMap<String, Object> parameters) {
                super(parameters);
                Set<LandscapeUnit> LU = World.Instance().getLandscapeUnits();
                ArrayList<LandscapeUnit> woods = new ArrayList<LandscapeUnit>();
                for (LandscapeUnit wood : LU) {
                    if (wood.getStateClass().getSimpleName().equalsIgnoreCase("WoodpigeonWood") && (wood.getSize() >= ((Double) Config.getParameter("WoodpigeonOffSeason_minSizeOfRoostingWood")))) {
                        woods.add(wood);
                    }
                }
                roostingPlace = (WoodpigeonLandscapeUnit) woods.get(Config.getGenerator().nextInt(woods.size()));
            }

            @Override
            public boolean inSeason() {
                int dayOfYear = World.getDate().get(Calendar.DAY_OF_YEAR);

                // A bird laid since the start of last year (its laying date less than a year
                // before this year's start) uses the late start day instead of the normal start.
                if (getDaysSinceLaying()-dayOfYear < 365) {
                    // Both bounds are exclusive: the late start day and the end day themselves are
                    // out of season.
                    if ((dayOfYear > (Integer) Config.getParameter("SeasonalActivity_lateStartOfSeason")) && dayOfYear < (Integer) Config.getParameter("SeasonalActivity_endOfSeason")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return super.inSeason();
                }
            }


            @Override
            public SeasonalActivity nextSeasonalActivity() {
                // A bird that has emigrated stays in the off-season activity.
                if (emigrationDate != null) {
                    return this;
                } else if (Config.getGenerator().nextDouble() > (double) Config.getParameter("Reproduce_readyForReproduction") * Config.getRealDayLength(World.getDate()) / Config.getLongestDayRealLength()) {
                    return this;
                } else {
                    return super.nextSeasonalActivity();
                }
            }
        }

        public class WoodpigeonFindTerritory extends Adult.FindTerritory {
            public WoodpigeonFindTerritory(HashMap<String, Object> parameters) {
                super(parameters);
            }

            @Override
            public void conduct() {
                // Any WoodpigeonWood unit can be drawn here, whatever its size; the unit decides
                // whether to grant a territory for this bird's id.
                Set<LandscapeUnit> LU = World.Instance().getLandscapeUnits();
                ArrayList<LandscapeUnit> woods = new ArrayList<LandscapeUnit>();
                for (LandscapeUnit wood : LU) {
                    if (wood.getStateClass().getSimpleName().equalsIgnoreCase("WoodpigeonWood")) {
                        woods.add(wood);
                    }
                }
                // The result replaces myTerritory even when it is null, so a failed attempt leaves
                // the bird without a territory.
                myTerritory = ((WoodpigeonLandscapeUnit) woods.get(Config.getGenerator().nextInt(woods.size()))).getTerritory(getId());
                // Only a granted territory goes on the contact list.
                if (myTerritory != null) {
                    addToContactList(myTerritory.getId());
                }
            }
        }

        public class WoodpigeonFindPartner extends FindPartner {
            public WoodpigeonFindPartner(HashMap<String, Object> parameters) {
                super(parameters);
            }

            @Override
            public void conduct() {
                Set<LandscapeUnit> LU = World.Instance().getLandscapeUnits();
                ArrayList<LandscapeUnit> woods = new ArrayList<LandscapeUnit>();
                for (LandscapeUnit wood : LU) {
                    if (wood.getStateClass().getSimpleName().equalsIgnoreCase("WoodpigeonWood")) {
                        woods.add(wood);
                    }
                }
                // A random wood is asked for a partner id; null means none is available there, and
                // no message is sent.
                Long potentialPartner = ((WoodpigeonLandscapeUnit) woods.get(Config.getGenerator().nextInt(woods.size()))).providePartnerId();
                if (potentialPartner != null) {
                    informPartner(potentialPartner);
                }
            }
        }

        /**
         * One time step of the feeding timetable.
         */
        private class TimetableSlot {
            public boolean available;
            /**
             * Id of the unit foraged at in this step, or -1 while unused.
             */
            public long foragingPlace;

            public TimetableSlot(boolean available) {
                this.available = available;
                foragingPlace = -1;
            }
        }

        public class WoodpigeonReproduce extends Reproduce {
            /**
             * Energy needed for the whole clutch, summed once in the constructor.
             */
            private double energyRequiredForEggs = 0;

            public WoodpigeonReproduce(HashMap<String, Object> parameters) {
                super(parameters);

                for (double eggWeight : eggsWeights) {
                    // Each egg costs its weight plus the WoodpigeonReproduce egg-cost share: a 20
                    // g egg at 0.5 adds 30.
                    energyRequiredForEggs += eggWeight * (1 + (Double) Config.getParameter("Reproduce_eggCost"));
                }
            }

            @Override
            public int getNumberOfEggs() {
                // The clutch size always comes from configuration.
                return (Integer) Config.getParameter("Reproduce_numberOfEggs");
            }

            @Override
            public void conduct() {
                // Laying needs a buffer above the clutch cost and a full run of successful feeding
                // days for both this bird and its partner; the partner must exist.
                if ((reproductionBufferSum > energyRequiredForEggs) &&
                        (checkFeedingRoutine()) && // current activity does not encourage to stay in the territory
                        (((WoodpigeonAnimal) (World.Instance().getAgent(getPartner()))).checkFeedingRoutine())) { // partner's activity does not encourage to stay in the territory
                    // The inherited conduct is repeated until it reports reproduction finished.
                    while (!reproductionFinished) {
                        super.conduct();
                    }
                }
                // The buffer is topped up on every call, whether or not eggs were laid.
                loadReproductionBuffer();
            }

            @Override
            public HashMap<String, Object> prepareNest() {
                HashMap<String, Object> para = super.prepareNest();
                // The nest is placed on this bird's territory.
                para.put("location", myTerritory);
                return para;
            }
        }

        public class WoodpigeonWaitingMale extends WaitingMale {
            public WoodpigeonWaitingMale(HashMap<String, Object> parameters) {
                super(parameters);
            }
        }

        public class WoodpigeonWaitingFemale extends WaitingFemale {
            public WoodpigeonWaitingFemale(HashMap<String, Object> parameters) {
                super(parameters);
            }
        }

        @Override
        public SeasonalActivity createSeasonalActivity(HashMap<String, Object> parameters) {
            // Activity names are matched ignoring case; an unknown name gives null.
            if (((String) parameters.get("activityName")).equalsIgnoreCase("WaitingMale")) {
                return new WoodpigeonWaitingMale(parameters);
            } else if (((String) parameters.get("activityName")).equalsIgnoreCase("FindTerritory")) {
                return new WoodpigeonFindTerritory(parameters);
            } else if (((String) parameters.get("activityName")).equalsIgnoreCase("WaitingFemale")) {
                return new WoodpigeonWaitingFemale(parameters);
            } else if (((String) parameters.get("activityName")).equalsIgnoreCase("FindPartner")) {
                return new WoodpigeonFindPartner(parameters);
            } else if (((String) parameters.get("activityName")).equalsIgnoreCase("Reproduce")) {
                return new WoodpigeonReproduce(parameters);
            } else if (((String) parameters.get("activityName")).equalsIgnoreCase("OffSeason")) {
                return new WoodpigeonOffSeason(parameters);
            } else {
                return null;
            }
        }
    }

    /**
     * Nestling state whose only addition is building its memory from its parents'.
     */
    public class WoodpigeonNestling extends Nestling {
        public WoodpigeonNestling(HashMap<String, Object> parameters) {
            super(parameters);
        }

        @Override
        public Signature getSignature() {
            // Nestlings add nothing to the output and return null instead of a signature.
            return null;
        }

        public void createMemory(TreeMap<Double, Set<Memorable>> mum_memory, TreeMap<Double, Set<Memorable>> dad_memory) {

            // The memory is always replaced; with neither parent's memory given it stays empty.
            memory = new TreeMap<Double, Set<Memorable>>();
            // Units already copied from the mother, so the father's entries for them are skipped.
            Set<LandscapeUnit> landscapes = new HashSet<LandscapeUnit>();

            //place set of mums memorable values into bird's memory
            if ((mum_memory != null) && (dad_memory == null)) {
                // The parents' sets are copied, so that the young bird's memory and the parents'
                // memories change apart from each other.
                for (double key : mum_memory.keySet()) {
                    // Only the sets are new; the Memorable entries in them are the same objects as
                    // in the mother's map.
                    memory.put(key, Collections.synchronizedSet(new HashSet<Memorable>(mum_memory.get(key))));
                }

            } else if ((mum_memory == null) && (dad_memory != null)) {
                for (double key : dad_memory.keySet()) {
                    memory.put(key, Collections.synchronizedSet(new HashSet<Memorable>(dad_memory.get(key))));
                }

            } else if ((mum_memory != null) && (dad_memory != null)) {
                // With both parents, the mother's memory is copied in full and takes precedence.
                for (double key : mum_memory.keySet()) {
                    memory.put(key, Collections.synchronizedSet(new HashSet<Memorable>(mum_memory.get(key))));
                }

                //create a set of all mum's landscape units memorized
                for (double key : memory.keySet()) {
                    for (Memorable mem : memory.get(key)) {
                        landscapes.add(mem.lu);
                    }
                }

                // The father adds only units the mother does not know, each under the father's
                // rate key, creating the key if needed.
                for (double key : dad_memory.keySet()) {
                    for (Memorable mem : dad_memory.get(key)) {

                        //place dad's memory into the young bird's memory if the latter doesn't contain the landscape unit in dad's set
                        if (!landscapes.contains(mem.lu)) {
                            if (!memory.containsKey(key)) {
                                memory.put(key, Collections.synchronizedSet(new HashSet<Memorable>()));
                            }
                            memory.get(key).add(mem);
                        }
                    }
                }
            }
        }
    }

    public class WoodpigeonEgg extends Egg {

        public WoodpigeonEgg(HashMap<String, Object> parameters) {
            super(parameters);
        }

        @Override
        public Signature getSignature() {
            // Eggs add nothing to the output and return null instead of a signature.
            return null;
        }
    }

    public WoodpigeonAnimal(HashMap<String, Object> parameters) {
        super(parameters);
        // The parameter map must hold a Boolean under at_initialization; at start-up the bird sits
        // on its roost, and otherwise it gets the location passed in.
        if ((Boolean) parameters.get("at_initialization")) {
            location = roostingPlace;
        } else {
            location = (LandscapeUnit) parameters.get("location");
        }

        // Every new bird starts as resident.
        emigrationDate = null;
    }


    /**
     * Copy of the memory with cloned entries in plain sets, so changes made by the caller do not
     * reach this bird; the landscape units themselves are shared.
     */
    public TreeMap<Double, Set<Memorable>> getMemory() {
        TreeMap<Double, Set<Memorable>> memoryclone = new TreeMap<Double, Set<Memorable>>();
        for (double key : memory.keySet()) {
            for (Memorable mem : memory.get(key)) {
                Memorable memclone = mem.clone();
                if (memoryclone.containsKey(key)) {
                    memoryclone.get(key).add(memclone);
                } else {
                    Set<Memorable> newset = new HashSet<Memorable>();
                    newset.add(memclone);
                    memoryclone.put(key, newset);
                }
            }
        }
        return memoryclone;
    }

    @Override
    public boolean hasTerritory() {
        // A territory is recorded only through myTerritory.
        if (myTerritory == null) {
            return false;
        } else {
            return true;
        }
    }

    public boolean checkFeedingRoutine() {
        // True only when every day in the window succeeded; a new adult's window starts all false.
        if (succesfulFeedingRoutine.contains(false)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public AgentState createAgentState(HashMap<String, Object> parameters) {
        // State names are matched ignoring case; an unknown name gives null.
        if (((String) parameters.get("stateName")).equalsIgnoreCase("Adult")) {
            return new WoodpigeonAdult(parameters);
        } else if (((String) parameters.get("stateName")).equalsIgnoreCase("Nestling")) {
            return new WoodpigeonNestling(parameters);
        } else if (((String) parameters.get("stateName")).equalsIgnoreCase("Egg")) {
            return new WoodpigeonEgg(parameters);
        } else {
            return null;
        }
    }

    @Override
    public Signature getSignature() {
        Signature newSignature = super.getSignature();

        // A missing territory or roost is written as the text null, not omitted.
        if (myTerritory != null) {
            newSignature.addPrimitiveField("territory", "bigint", Long.toString(myTerritory.getId()));
        } else {
            newSignature.addPrimitiveField("territory", "bigint", "null");
        }

        if (roostingPlace != null) {
            newSignature.addPrimitiveField("roostingPlace", "bigint", Long.toString(roostingPlace.getId()));
        } else {
            newSignature.addPrimitiveField("roostingPlace", "bigint", "null");
        }

        // Location is written without a null check, so it must be set before a signature is taken.
        newSignature.addPrimitiveField("location", "bigint", Long.toString(location.getId()));

        // Unlike isMigrating, this test draws no random number and cannot end a migration.
        if ((emigrationDate != null) && (World.getDate().after(emigrationDate))) {
            newSignature.addPrimitiveField("migration", "boolean", "true");
        } else {
            newSignature.addPrimitiveField("migration", "boolean", "false");
        }

        return newSignature;
    }

}
