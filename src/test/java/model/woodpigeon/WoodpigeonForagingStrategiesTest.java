package model.woodpigeon;

import static model.Runs.number;
import static model.Runs.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import model.Runs;

/**
 * The shipped woodpigeon input with the other two foraging strategies, each in a JVM of its own;
 * WoodpigeonRunTest runs the shipped one, memoryForaging.
 */
class WoodpigeonForagingStrategiesTest {

    @ParameterizedTest
    @ValueSource(strings = { "optimalForaging", "randomForaging" })
    void strategyRunsToItsEnd(String strategy) throws Exception {
        // Each strategy gets its own configuration name, so startTime finds its run.
        Runs.process(Runs.copy(Runs.WOODPIGEON, "configurationName string woodpigeon_" + strategy,
                "WoodpigeonForaging_foraging string " + strategy, "Model_observers list_of_strings debug").toString());
        assertForagesOnFieldsAndBreeds(Runs.startTime("woodpigeon_" + strategy));
    }

    /** The run reached its end; birds fed on fields, paired, nested and fledged young. */
    static void assertForagesOnFieldsAndBreeds(String run) throws Exception {
        // The woodpigeon run ends on 2011-01-01.
        assertEquals("2011-01-01", value("SELECT max(date) FROM woodpigeon_world WHERE starttime = ?", run).toString());
        // Id 0 is not a feeding place. The start time is bound twice, once for each placeholder.
        assertTrue(number("SELECT count(*) FROM woodpigeon_adult, unnest(feedingplacesids) place WHERE starttime = ? "
                + "AND place > 0 AND place NOT IN (SELECT id FROM woodpigeon_vegetation WHERE starttime = ? AND name = 'Wood')",
                run, run) > 0);
        // A partner set on any row means some birds paired.
        assertTrue(number("SELECT count(*) FROM woodpigeon_animal WHERE starttime = ? AND partner IS NOT NULL", run) > 0);
        assertTrue(number("SELECT count(*) FROM woodpigeon_nest WHERE starttime = ? AND causeofdeath = 'fledged'", run) > 0);
    }
}
