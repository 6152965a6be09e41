/*
 * Gathers each configured pesticide's exposure values from animals and nests into sorted
 * per-pesticide lists, split into nestlings and adults, and writes them once a year as SQL array
 * rows. observe acts on one configured day of the year after the pesticide year. It sorts each
 * observed item as an Animal or, failing that, a Nest, and appends its maximal dose, exposure time
 * and cumulative amount to the six maps. Then, for each configured pesticide, it makes sure the
 * table exists, queues one INSERT, runs the batch and resets the lists. The constructor's call to
 * resetPesticideLists gives every configured pesticide a list before the first save.
 */
package model.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExposureObserver extends Observer {

    /**
     * Maps keyed by pesticide name; each list gets one value per animal or offspring that carries
     * that pesticide. Nestling and adult values are kept in separate maps.
     */
    private HashMap<String, LinkedList<Double>> nestlingDose, adultDose;
    private HashMap<String, LinkedList<Integer>> nestlingTime, adultTime;
    private HashMap<String, LinkedList<Double>> nestlingAmount, adultAmount;
    /**
     * Only these names get a row written; values collected under other pesticide keys stay in the
     * maps but are never inserted.
     */
    private ArrayList<String> pesticides;

    public ExposureObserver (String databaseName){
        super(databaseName);

        nestlingDose = new HashMap<String, LinkedList<Double>>();
        adultDose = new HashMap<String, LinkedList<Double>>();
        nestlingTime = new HashMap<String, LinkedList<Integer>>();
        adultTime = new HashMap<String, LinkedList<Integer>>();
        nestlingAmount = new HashMap<String, LinkedList<Double>>();
        adultAmount = new HashMap<String, LinkedList<Double>>();

        // Unchecked cast: the "Pesticides" parameter must hold an ArrayList of names, or this
        // throws a ClassCastException.
        pesticides = (ArrayList<String>) Config.getParameter("Pesticides");

        // Start with empty lists for every configured pesticide.
        resetPesticideLists();
    }


    /**
     * Inherited observe method from Observer.
     * On the annual save day of the year after the pesticide year, saves the exposure of all
     * individuals and nests and resets the collected lists.
     *
     * @param observed the observed animals and nests
     */
    @Override
    public void observe(Collection<Observable> observed) {
        // Both date parts must match. For example, with a pesticide year of 2010 the save happens
        // only in 2011, on the day of the year set as the annual save day.
        if (World.getDate().get(Calendar.DAY_OF_YEAR) ==
                (Integer) Config.getParameter("DisturbanceObserver_annualSaveDay") &&
                World.getDate().get(Calendar.YEAR) == ((Integer) (Config.getParameter("WoodpigeonLandscapeUnit_pesticideYear")) + 1)) {
            try {
                for (Observable item : observed) {
                    try {
                        // A non-Animal item throws a ClassCastException here, and the catch below
                        // then tries it as a Nest. Any other exception in this block also leads to
                        // the Nest attempt, keeping whatever values were already added.
                        Animal animal = (Animal) item;

                        // Maximal consumed dose
                        for (String pesticide : animal.getMaxPesticides().keySet()) {
                            if (!nestlingDose.containsKey(pesticide)) {
                                nestlingDose.put(pesticide, new LinkedList<Double>());
                            }
                            // An animal whose date of laying falls in the current year counts as a
                            // nestling; all others count as adults. The same test splits the time
                            // and amount loops below.
                            if (animal.getDateOfLaying().get(Calendar.YEAR) == World.getDate().get(Calendar.YEAR)) {
                                nestlingDose.get(pesticide).add(animal.getMaxPesticides().get(pesticide));
                                continue;
                            } else {
                                if (!adultDose.containsKey(pesticide)) {
                                    adultDose.put(pesticide, new LinkedList<Double>());
                                }
                                adultDose.get(pesticide).add(animal.getMaxPesticides().get(pesticide));
                            }
                        }

                        //exposure time
                        for (String pesticide : animal.getExposureTime().keySet()) {
                            if (animal.getDateOfLaying().get(Calendar.YEAR) == World.getDate().get(Calendar.YEAR)) {
                                if (!nestlingTime.containsKey(pesticide)) {
                                    nestlingTime.put(pesticide, new LinkedList<Integer>());
                                }
                                nestlingTime.get(pesticide).add(animal.getExposureTime().get(pesticide));
                            } else {
                                if (!adultTime.containsKey(pesticide)) {
                                    adultTime.put(pesticide, new LinkedList<Integer>());
                                }
                                adultTime.get(pesticide).add(animal.getExposureTime().get(pesticide));
                            }
                        }

                        //exposure amount
                        for (String pesticide : animal.getCumulativePesticides().keySet()) {
                            if (animal.getDateOfLaying().get(Calendar.YEAR) == World.getDate().get(Calendar.YEAR)) {
                                if (!nestlingAmount.containsKey(pesticide)) {
                                    nestlingAmount.put(pesticide, new LinkedList<Double>());
                                }
                                nestlingAmount.get(pesticide).add(animal.getCumulativePesticides().get(pesticide));
                            } else {
                                if (!adultAmount.containsKey(pesticide)) {
                                    adultAmount.put(pesticide, new LinkedList<Double>());
                                }
                                adultAmount.get(pesticide).add(animal.getCumulativePesticides().get(pesticide));
                            }
                        }

                    } catch(Exception notAnimal) {
                        try {
                            // Each value of the offspring maps is one offspring's
                            // pesticide-to-value map, and every offspring value goes into the
                            // nestling lists.
                            Nest nest = (Nest) item;

                            // Maximal consumed dose of the offspring
                            for (HashMap<String, Double> maxP : nest.getOffspringMaxPesticides().values()) {

                                for (String pesticide : maxP.keySet()) {
                                    if (!nestlingDose.containsKey(pesticide)) {
                                        nestlingDose.put(pesticide, new LinkedList<Double>());
                                    }
                                    nestlingDose.get(pesticide).add(maxP.get(pesticide));
                                }
                            }

                            // Exposure time of the offspring
                            for (HashMap<String, Integer> expT : nest.getOffspringExposureTime().values()) {

                                for (String pesticide : expT.keySet()) {
                                    if (!nestlingTime.containsKey(pesticide)) {
                                        nestlingTime.put(pesticide, new LinkedList<Integer>());
                                    }
                                    nestlingTime.get(pesticide).add(expT.get(pesticide));
                                }
                            }

                            // Cumulative amount of the offspring
                            for (HashMap<String, Double> cumP : nest.getOffspringCumulativePesticides().values()) {

                                for (String pesticide : cumP.keySet()) {
                                    if (!nestlingAmount.containsKey(pesticide)) {
                                        nestlingAmount.put(pesticide, new LinkedList<Double>());
                                    }
                                    nestlingAmount.get(pesticide).add(cumP.get(pesticide));
                                }
                            }

                        } catch (Exception notNest) {
                            // Neither an animal nor a nest: ignored.
                        }
                    }
                }

                // One insert per pesticide, executed as a batch.
                for (String pesticide : pesticides) {
                    // Run before the INSERT for this pesticide, so the target table exists when
                    // the batch executes.
                    this.makeTable(pesticide);
                    int year = World.getDate().get(Calendar.YEAR);

                    // The pesticide name becomes part of the table name, so it must be valid in an
                    // SQL identifier. For pesticide "X" with nestling doses [0.3, 0.1], the row
                    // begins VALUES ('<startTime>', 2011, '{0.1, 0.3}', ...
                    String update = "INSERT INTO exposure_" + pesticide + " (starttime, year, nestling_dose, adult_dose," +
                            " nestling_time, adult_time, nestling_amount, adult_amount) VALUES ('";
                    update += Config.getParameter("startTime") + "', ";
                    update += String.valueOf(year) + ", ";

                    if (nestlingDose.containsKey(pesticide)) {
                        update += "'{";
                        // Sorts the stored list in place, so each array column is written in
                        // ascending order.
                        Collections.sort(nestlingDose.get(pesticide));
                        for (Double dose : nestlingDose.get(pesticide)) {
                            update += String.valueOf(dose) + ", ";
                        }
                        // After resetPesticideLists every configured pesticide has a list, so an
                        // empty list is written as '{}' and not as null. The check removes the
                        // trailing ", " only when at least one element was appended.
                        if (update.endsWith(", ")) {
                            // For example, "'{0.1, 0.3, " becomes "'{0.1, 0.3}', ", which is a
                            // PostgreSQL array literal followed by the separator for the next
                            // column.
                            update = update.substring(0, update.length() - 2) + "}', ";
                        } else {
                            update += "}', ";
                        }
                    } else {
                        update += "null, ";
                    }

                    if (adultDose.containsKey(pesticide)) {
                        update += "'{";
                        Collections.sort(adultDose.get(pesticide));
                        for (Double dose : adultDose.get(pesticide)) {
                            update += String.valueOf(dose) + ", ";
                        }
                        if (update.endsWith(", ")) {
                            update = update.substring(0, update.length() - 2) + "}', ";
                        } else {
                            update += "}', ";
                        }
                    } else {
                        update += "null, ";
                    }

                        // Exposure times use the same pattern as the doses, building an integer
                        // array literal for the integer[] column.
                        if (nestlingTime.containsKey(pesticide)) {
                            update += "'{";
                            Collections.sort(nestlingTime.get(pesticide));
                            for (Integer time : nestlingTime.get(pesticide)) {
                                update += String.valueOf(time) + ", ";
                            }
                            if (update.endsWith(", ")) {
                                update = update.substring(0, update.length() - 2) + "}', ";
                            } else {
                                update += "}', ";
                            }
                        } else {
                            update += "null, ";
                        }

                        // The literal is closed with "}', " because another column follows; only
                        // the last column, adult_amount, closes the statement instead.
                        if (adultTime.containsKey(pesticide)) {
                            update += "'{";
                            Collections.sort(adultTime.get(pesticide));
                            for (Integer time : adultTime.get(pesticide)) {
                                update += time + ", ";
                            }
                            if (update.endsWith(", ")) {
                                update = update.substring(0, update.length() - 2) + "}', ";
                            } else {
                                update += "}', ";
                            }
                        } else {
                            update += "null, ";
                        }

                        if (nestlingAmount.containsKey(pesticide)) {
                            update += "'{";
                            Collections.sort(nestlingAmount.get(pesticide));
                            for (Double amount : nestlingAmount.get(pesticide)) {
                                update += String.valueOf(amount) + ", ";
                            }
                            if (update.endsWith(", ")) {
                                update = update.substring(0, update.length() - 2) + "}', ";
                            } else {
                                update += "}', ";
                            }
                        } else {
                            update += "null, ";
                        }

                        if (adultAmount.containsKey(pesticide)) {
                            update += "'{";
                            Collections.sort(adultAmount.get(pesticide));
                            for (Double amount : adultAmount.get(pesticide)) {
                                update += String.valueOf(amount) + ", ";
                            }
                            if (update.endsWith(", ")) {
                                // The last column closes both the value list and the statement
                                // with ");" instead of a comma.
                                update = update.substring(0, update.length() - 2) + "}');";
                            } else {
                                update += "}');";
                            }
                        } else {
                            update += "null);";
                        }

                    // This only queues the statement; nothing reaches the database until
                    // executeBatch runs after the loop.
                    addBatch(update);
                }

                // All queued inserts run together. If this throws, the reset below is skipped and
                // the collected values stay in the maps.
                executeBatch();
                // Replaces every configured pesticide's lists with empty ones, so values from this
                // save are not written again at a later save.
                resetPesticideLists();

            } catch (SQLException ex) {
                // Logs the SQLException and then the exception chained to it, since failures in a
                // JDBC batch often carry their cause in the next exception.
                Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, ex);
                Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, ex.getNextException());
            }
        }
    }


    /**
     * Checks whether the exposure table of the pesticide exists and creates it if it doesn't.
     * @param pesticide name of the pesticide
     */
    private void makeTable(String pesticide) {
        try {
            // The table counts as existing exactly when the result set returned for this name has
            // at least one row.
            ResultSet existing = super.getTables("exposure_" + pesticide);
            boolean exists = existing.next();
            existing.close();
            if (!exists) {
                // The array column types match the '{...}' literals that observe builds. The
                // primary key (starttime, year) allows one row per run start time and year, so a
                // second insert with the same pair is rejected.
                String create = "CREATE TABLE IF NOT EXISTS exposure_"+pesticide+" (starttime text, year integer, "+
                        "nestling_dose double precision[], adult_dose double precision[], "+
                        "nestling_time integer[], adult_time integer[], nestling_amount double precision[], "+
                        "adult_amount double precision[], PRIMARY KEY (starttime, year));";
                super.executeStatement(create);
            }
        } catch (SQLException e) {
            // Errors are printed, not rethrown. observe still queues its INSERT, so a failed
            // create surfaces later when the batch runs.
            e.printStackTrace();
            if (e.getNextException() != null) {
                e.getNextException().printStackTrace();
            }
        }
    }


    /**
     * Resets the collected lists of every pesticide to empty lists.
     */
    private void resetPesticideLists() {
        // Reads the pesticide list from the configuration again rather than from the field.
        // Putting new lists, not clearing the old ones, leaves keys for unconfigured pesticides
        // untouched.
        for (String pesticide : (ArrayList<String>) Config.getParameter("Pesticides")){
            this.nestlingDose.put(pesticide, new LinkedList<Double>());
            this.adultDose.put(pesticide, new LinkedList<Double>());
            this.nestlingTime.put(pesticide, new LinkedList<Integer>());
            this.adultTime.put(pesticide, new LinkedList<Integer>());
            this.nestlingAmount.put(pesticide, new LinkedList<Double>());
            this.adultAmount.put(pesticide, new LinkedList<Double>());
        }
    }

}
