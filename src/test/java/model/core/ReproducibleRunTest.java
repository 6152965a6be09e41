package model.core;

import static model.Runs.column;
import static model.Runs.startTime;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import model.Runs;

/** Runs of a one-year skylark input, each in a JVM of its own as a user starts them. */
class ReproducibleRunTest {

    @Test
    void theSameSeedGivesTheSameRunAndAnotherSeedAnother() throws Exception {
        List<Object> first = days("reproducible_first", 7);
        assertEquals(366, first.size());
        assertEquals(first, days("reproducible_second", 7));
        assertNotEquals(first, days("reproducible_other_seed", 8));
    }

    /** Each day of the run: its date, adults, nests and weather. */
    private static List<Object> days(String name, long seed) throws Exception {
        Runs.process(Runs.copy(Runs.SKYLARK, "configurationName string " + name, "World_randomSeed long " + seed,
                "World_length integer 1", "Model_observers list_of_strings debug").toString());
        return column("SELECT concat_ws(' ', date, numberofadults, numberofnests, rain) "
                + "FROM world WHERE starttime = ? ORDER BY date", startTime(name));
    }
}
