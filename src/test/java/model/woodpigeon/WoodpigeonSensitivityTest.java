/*
 * Runs the shipped woodpigeon input in a JVM of its own for each test, with the specific and
 * sensitivity observers and chosen result types. Each run is named so startTime can find it. The
 * tests read that run's rows from the sensitivity tables and, for shooting, compare them with the
 * breeding success table.
 */
package model.woodpigeon;

import static model.Runs.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import model.Runs;

/**
 * The shipped woodpigeon input with the sensitivity patterns that WoodpigeonRunTest does not run,
 * each in a JVM of its own.
 */
class WoodpigeonSensitivityTest {

    @Test
    void shootingPatternBesideTheSpecificSensitivityRowAndBreedingSuccess() throws Exception {
        // The three result types share one run, so the shooting row can be matched against
        // breeding success for the same nests.
        String run = run("woodpigeon_sensitivity_shooting", "breeding_success,sensitivity,sensitivity_shooting");
        assertEquals(2010.0, number("SELECT year FROM sensitivity_shooting WHERE starttime = ?", run));
        // 2009, the year before shooting, is the reference year; both observers count each nest once
        assertTrue(number("SELECT laid_ref FROM sensitivity_shooting WHERE starttime = ?", run) > 0);
        // The reference eggs laid equal the 2009 eggs of breeding success, and the exposure eggs
        // laid equal the 2010 eggs.
        assertEquals(number("SELECT laid_ref FROM sensitivity_shooting WHERE starttime = ?", run),
                number("SELECT eggs FROM specific_breeding_success WHERE starttime = ? AND year = 2009", run));
        assertEquals(number("SELECT laid_exp FROM sensitivity_shooting WHERE starttime = ?", run),
                number("SELECT eggs FROM specific_breeding_success WHERE starttime = ? AND year = 2010", run));
        // shooting days 182 to 304 of 2010 at a daily probability of 0.002
        assertEquals(1 - Math.pow(1 - 0.002, 123),
                number("SELECT annualshooting_probability FROM sensitivity_shooting WHERE starttime = ?", run), 1e-12);
        // The general sensitivity row must report fledglings.
        assertTrue(number("SELECT result_number_fledglings FROM sensitivity WHERE starttime = ?", run) > 0);
    }

    @Test
    void nestDestructionPatternWithTheFieldCounts() throws Exception {
        String run = run("woodpigeon_sensitivity_nests", "sensitivity_nestDestruction,full_foraging");
        assertTrue(number("SELECT mnos_exp FROM sensitivity_nestdestruction WHERE starttime = ?", run) > 0);
        // full_foraging writes an array of field counts, which must not be empty.
        assertTrue(number("SELECT array_length(numberoffields, 1) FROM full_foraging WHERE starttime = ?", run) > 0);
    }

    @Test
    void pesticidePattern() throws Exception {
        String run = run("woodpigeon_sensitivity_pesticide", "sensitivity_pesticide");
        assertEquals(15.0, number("SELECT pesticide_slope FROM sensitivity_pesticide WHERE starttime = ?", run));
        // The pesticide pattern must produce some mortality.
        assertTrue(number("SELECT pesticide_mortality FROM sensitivity_pesticide WHERE starttime = ?", run) > 0);
    }

    private static String run(String name, String resultTypes) throws Exception {
        // Result types are given as one comma-separated value; the observers line is the same for
        // every test.
        Runs.process(Runs.copy(Runs.WOODPIGEON, "configurationName string " + name,
                "Model_observers list_of_strings specific,sensitivity",
                "Observer_resultTypes list_of_strings " + resultTypes).toString());
        return Runs.startTime(name);
    }
}
