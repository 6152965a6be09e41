/*
 * Tallies woodpigeon breeding and mortality over each year and, on a configured day of the year,
 * writes those counts as one database row together with that year's disturbance settings for nest
 * destruction, shooting and pesticide. The constructor creates the table and zeroes the counters.
 * Each observe call updates the running nest maximum, records the adult count on the spring cereal
 * sowing day, and counts fledging, laying, hatching and pesticide deaths among the observed
 * agents. On the save day it reads the settings, inserts the row and resets everything, so each
 * row covers all calls since the previous save day.
 */
package model.woodpigeon;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.core.Animal;
import model.core.Config;
import model.core.Nest;
import model.core.Observable;
import model.core.Observer;
import model.core.SpecificObserver;
import model.core.World;

public class DisturbanceObserver extends Observer {

    /**
     * Result types from the configuration; when they include "debug", observe also runs the parent
     * observer's own observe.
     */
    ArrayList<String> results = (ArrayList<String>) Config.getParameter("Observer_resultTypes");
    //calculate
    private double annualMaxNumberOfNests;
    private double annualNumberOfNestlingsFledged;
    private double annualNumberOfEggsLaid;
    private double annualNumberOfEggsHatched;
    //parameters
    private boolean shooting;
    private boolean nestDestruction;
    private double dailyShootingProbability;
    private double annualShootingProbability;
    private double nestDestructionProbability;
    private boolean pesticide;
    private double pesticideSlope;
    private double initialPopulationSize;
    //output
    private double pesticideMortality;
    /**
     * One entry per configured pesticide for each mortalityEffect death, holding the body load per
     * bodyweight scaled by 1000.
     */
    private ArrayList<Double> lethalDoses = new ArrayList<Double>();




    public DisturbanceObserver(String databaseName) {
        super(databaseName);
        makeTable();
        // reset zeroes everything, and the next two lines then start the first year's nest maximum
        // and population size at 1; later years start from the zeros reset leaves.
        this.reset();
        this.annualMaxNumberOfNests = 1;
        this.initialPopulationSize = 1;
    }

    @Override
    public void observe(Collection<Observable> observed) {
        if (results.contains("debug")) {
            super.observe(observed);
        }
        //nest numbers
        int nests = World.Instance().getNumberOfAdultsAndNests()[1];
        if (nests > this.annualMaxNumberOfNests) {
            this.annualMaxNumberOfNests = nests;
        }
        //population size

        //on the spring cereal sowing day, set initial population size
        if (World.getDate().get(Calendar.DAY_OF_YEAR) == (Integer) Config.getParameter("Spring_cereals_sowingDayStart")) {
            // This adult count is the denominator for the pesticide mortality that is saved later.
            this.initialPopulationSize = World.Instance().getNumberOfAdultsAndNests()[0];
        }

        //Nestling/egg production
        Animal animal;
        Nest nest;
        // Each item is tried as an Animal, then as a Nest, and is otherwise ignored. Any exception
        // in the animal branch, not only a failed cast, moves on to the nest attempt.
        for (Observable o : observed) {
            try {
                animal = (Animal) o;
                // Zero days since leaving the nest marks an animal that fledged on this step.
                if (animal.getDaysSinceLeavingNest() == 0) {
                    this.annualNumberOfNestlingsFledged += 1;
                }
                if (animal.getSignature().getPrimitiveField("causeOfDeath").equalsIgnoreCase("'mortalityEffect'")) {
                    this.pesticideMortality += 1;
                    for (String pest : (ArrayList<String>) Config.getParameter("Pesticides")) {
                        // Example: a load of 0.5 and a bodyweight of 500 give 1000 × 0.5 / 500 =
                        // 1.0.
                        lethalDoses.add(1000 * animal.getPesticides().get(pest) / animal.getBodyweight());
                    }
                }
            } catch (Exception notAnimal) {
                try {
                    nest = (Nest) o;
                    // Clutch size is added once on the laying day and once more on the hatching
                    // day, so laid and hatched are separate totals.
                    if (nest.getDaysSinceLaying() == 0) {
                        this.annualNumberOfEggsLaid += nest.getOffspringSize();
                    }
                    if (nest.getDaysSinceHatching() == 0) {
                        this.annualNumberOfEggsHatched += nest.getOffspringSize();
                    }
                } catch (Exception notNest) {
                }
            }
        }

        //on the annual save day collect information on population model parameters
        if (World.getDate().get(Calendar.DAY_OF_YEAR) == (Integer) Config.getParameter("DisturbanceObserver_annualSaveDay")) {

            //parameters
            if ((Boolean) Config.getParameter("WoodpigeonNest_destruction")) {
                // Nest destruction is reported only if one of its dates falls in the current year.
                for (Calendar date : (ArrayList<Calendar>) Config.getParameter("WoodpigeonNest_destructionDates")) {
                    if (World.getDate().get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                        nestDestruction = true;
                        nestDestructionProbability = (Double) Config.getParameter("WoodpigeonNest_destructionProbability");
                    }
                }
            }
            if ((Boolean) Config.getParameter("WoodpigeonAnimal_shooting")) {
                ArrayList<Integer> years = (ArrayList<Integer>) Config.getParameter("WoodpigeonAnimal_shootingYears");
                for (Integer year : years) {
                    if (World.getDate().get(Calendar.YEAR) == year) {
                        // The probability list runs parallel to the years list; indexOf returns
                        // the first match, so a repeated year always takes the first probability.
                        int yearIndex = years.indexOf(year);
                        shooting = true;
                        dailyShootingProbability = ((ArrayList<Double>) Config.getParameter("WoodpigeonAnimal_shootingProbability")).get(yearIndex);
                        // Daily chance times the inclusive number of shooting days: with start
                        // 250, end 279 and a daily chance of 0.01, this gives 30 × 0.01 = 0.3.
                        annualShootingProbability = dailyShootingProbability
                                * ((Integer) Config.getParameter("WoodpigeonAnimal_shootingEndDay") - (Integer) Config.getParameter("WoodpigeonAnimal_shootingStartDay") + 1);
                    }
                }
            }
            if (Config.getParameter("Pesticides") != null) {
                HashMap<String, Object> copy = Config.getParameterList();
                for (String pest : (ArrayList<String>) Config.getParameter("Pesticides")) {
                    for (String par : copy.keySet()) {
                        // A pesticide counts if some parameter ending in "_pesticide" holds a map
                        // containing it and this is a spring cereal application year for it; when
                        // several match, the last one's slope is kept.
                        if (par.endsWith("_pesticide") && copy.get(par) != null
                                && ((HashMap) copy.get(par)).containsKey(pest)
                                && Config.checkIfPesticideApplicationYear(pest, "Spring_cereals")) {
                            pesticide = true;
                            pesticideSlope = (Double) Config.getParameter(pest + "_mortalityEffect_maxdose_slope");
                        }
                    }
                }
            }

            //store this year's parameters and results
            try {
                // The key (starttime, year) allows one row per run and year, so a second insert
                // for the same pair fails and is logged below.
                String update = "INSERT INTO  disturbance_effects"
                        + " (starttime, year, pop_size, nest_destruction, nest_destruction_probability, shooting, dailyShooting_probability, annualShooting_probability, pesticide, pesticide_slope, pesticide_mortality, lethal_doses, fledged, mnos, laid, hatched)"
                        + " VALUES (" + "'" + Config.getParameter("startTime") + "', "
                        + World.getDate().get(Calendar.YEAR) + ", "
                        + prepareUpdate(initialPopulationSize) + ", "
                        + prepareUpdate(nestDestruction) + ", "
                        + prepareUpdate(nestDestructionProbability) + ", "
                        + prepareUpdate(shooting) + ", "
                        + prepareUpdate(dailyShootingProbability) + ", "
                        + prepareUpdate(annualShootingProbability) + ", "
                        + prepareUpdate(pesticide) + ", "
                        + prepareUpdate(pesticideSlope) + ", "
                        + prepareUpdate(this.pesticideMortality / initialPopulationSize) + ", "
                        + prepareUpdate(lethalDoses) + ", "
                        + prepareUpdate(this.annualNumberOfNestlingsFledged) + ", "                        
                        + prepareUpdate(this.annualMaxNumberOfNests) + ", "
                        + prepareUpdate(this.annualNumberOfEggsLaid) + ", "
                        + prepareUpdate(this.annualNumberOfEggsHatched) + ");";

                this.addBatch(update);
                this.executeBatch();
            } catch (SQLException ex) {
                // The failure is only logged; reset below still runs, so that year's counts are
                // discarded.
                Logger.getLogger(SpecificObserver.class.getName()).log(Level.SEVERE, null, ex);
            }
            this.reset();
        }
    }

    /**
     * Clears both the yearly counts and the disturbance settings, which the next save day reads
     * again.
     */
    private void reset() {
        this.annualNumberOfNestlingsFledged = 0;
        this.annualMaxNumberOfNests = 0;
        this.annualNumberOfEggsLaid = 0;
        this.annualNumberOfEggsHatched = 0;
        this.shooting = false;
        this.nestDestruction = false;
        this.dailyShootingProbability = 0;
        this.annualShootingProbability = 0;
        this.nestDestructionProbability = 0;
        this.pesticide = false;
        this.pesticideSlope = 0;
        this.initialPopulationSize = 0;
        this.pesticideMortality = 0;
        this.lethalDoses.clear();
    }

    public void makeTable() {
        try {
            // Column order matches the INSERT in observe, and IF NOT EXISTS lets repeated runs
            // share one table.
            this.executeStatement("CREATE TABLE IF NOT EXISTS disturbance_effects ("
                    + "starttime text, year integer, pop_size integer, "
                    + "nest_destruction boolean, nest_destruction_probability double precision, "
                    + "shooting boolean, dailyShooting_probability double precision, annualShooting_probability double precision, "
                    + "pesticide boolean, pesticide_slope double precision, pesticide_mortality double precision, lethal_doses double precision[], "
                    + "fledged double precision, "
                    + "mnos double precision, "
                    + "laid double precision, hatched double precision"                    
                    + ", PRIMARY KEY (starttime, year)"
                    + ");");
        } catch (SQLException e) {
            e.printStackTrace();
            // Also prints the chained exception, which can hold the underlying database error.
            if (e.getNextException() != null) {
                e.getNextException().printStackTrace();
            }
        }
    }
}
