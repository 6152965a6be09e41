/*
 * Checks that a one-year skylark run depends only on its seed. One run happens in this JVM and its
 * start time is read from Config. Two more run in JVMs of their own and are found by their
 * configuration name. Each run is reduced to its ordered list of daily world rows, and the lists
 * are compared whole.
 */
package model.core;

import static model.Runs.column;
import static model.Runs.startTime;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import model.Runs;

/** One-year skylark runs: one in this JVM, the others in JVMs of their own. */
class ReproducibleRunTest {

    @Test
    void theSameSeedGivesTheSameRunAndAnotherSeedAnother() throws Exception {
        Runs.main(configuration("reproducible_here", 7));
        // Runs.main leaves the model's Config set in this JVM, so its startTime names the run just
        // made.
        List<Object> here = days((String) Config.getParameter("startTime"));
        assertEquals(366, here.size());
        // Process runs leave nothing in this JVM's Config, so they are found through startTime by
        // name.
        Runs.process(configuration("reproducible_apart", 7));
        assertEquals(here, days(startTime("reproducible_apart")));
        Runs.process(configuration("reproducible_other_seed", 8));
        assertNotEquals(here, days(startTime("reproducible_other_seed")));
    }

    /**
     * The name lets startTime find the run. The length is one year, and debug is the only
     * observer, which writes the world table that days reads.
     */
    private static String configuration(String name, long seed) throws Exception {
        return Runs.copy(Runs.SKYLARK, "configurationName string " + name, "World_randomSeed long " + seed,
                "World_length integer 1", "Model_observers list_of_strings debug").toString();
    }

    /** Each day of the run: its date, adults, nests and weather. */
    private static List<Object> days(String run) throws Exception {
        // concat_ws joins the four columns into one string per day, so two runs are equal only if
        // every day matches, in date order.
        return column("SELECT concat_ws(' ', date, numberofadults, numberofnests, rain) "
                + "FROM world WHERE starttime = ? ORDER BY date", run);
    }
}
