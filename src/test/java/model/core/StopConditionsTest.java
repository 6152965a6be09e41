/*
 * Checks the two parameters that end a skylark run early. Each test copies the shipped input with
 * a name, the debug observer and its own lines, and runs it in its own JVM. It then looks up the
 * start time by that name and reads the last day written and the birds on it.
 */
package model.core;

import static model.Runs.number;
import static model.Runs.startTime;
import static model.Runs.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import model.Runs;

/** Skylark runs that end before their end date, each in a JVM of its own. */
class StopConditionsTest {

    @Test
    void runStopsOnceTheAdultsReachTheMaximum() throws Exception {
        String run = run("stop_at_max", "World_finishWhenMaxAnimals integer 50");
        // Dates compare as ISO text, so any last day before 2022-01-01 means the run stopped
        // early.
        assertTrue(value("SELECT max(date) FROM world WHERE starttime = ?", run).toString().compareTo("2022-01-01") < 0);
        assertTrue(number("SELECT numberofadults FROM world WHERE starttime = ? ORDER BY date DESC LIMIT 1", run) >= 50);
    }

    @Test
    void runStopsWhenNoAdultIsLeft() throws Exception {
        // every bird dies on its way south, on the emigration day (290) of the first year
        String run = run("stop_when_none", "World_finishWhenNoAnimals boolean true",
                "SkylarkAdult_migrationDeathProbability double 1.0");
        // Day 290 of leap year 2020 is 16 October: the days up to the end of September add to 274,
        // plus 16.
        assertEquals("2020-10-16", value("SELECT max(date) FROM world WHERE starttime = ?", run).toString());
        assertEquals(0.0, number("SELECT count(*) FROM skylark_animal WHERE starttime = ? AND date = '2020-10-16' AND alive", run));
    }

    private static String run(String name, String... lines) throws Exception {
        String[] changes = new String[lines.length + 2];
        changes[0] = "configurationName string " + name;
        changes[1] = "Model_observers list_of_strings debug";
        // The caller's lines follow the two fixed ones. copy keys lines by parameter name, and a
        // later line replaces an earlier one, so a caller's line for either fixed parameter would
        // win.
        System.arraycopy(lines, 0, changes, 2, lines.length);
        Runs.process(Runs.copy(Runs.SKYLARK, changes).toString());
        return startTime(name);
    }
}
