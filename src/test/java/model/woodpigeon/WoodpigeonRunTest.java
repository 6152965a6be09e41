/*
 * Runs the shipped woodpigeon input unchanged, once in this JVM, and keeps the start time from
 * Config. It reuses the foraging and breeding checks of the strategy test for memoryForaging. It
 * then checks the dates of shooting deaths and nest destruction, when seed treatment residue first
 * appears, and the rows of the disturbance and sensitivity observers.
 */
package model.woodpigeon;

import static model.Runs.column;
import static model.Runs.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.Runs;
import model.core.Config;

/**
 * The shipped woodpigeon input: memoryForaging, shooting in 2010, nest destruction on three dates
 * of 2010, seed treatment of the cereals sown in 2009.
 */
class WoodpigeonRunTest {
    static String run;

    @BeforeAll
    static void runTheShippedInput() throws Exception {
        Runs.main(Runs.WOODPIGEON.toString());
        run = (String) Config.getParameter("startTime");
    }

    @Test
    void memoryForagingRunsToItsEnd() throws Exception {
        // The shared check also requires the last world day to be 2011-01-01.
        WoodpigeonForagingStrategiesTest.assertForagesOnFieldsAndBreeds(run);
    }

    @Test
    void shootingKillsOnlyInTheShootingYearAndDays() throws Exception {
        assertTrue(number("SELECT count(*) FROM woodpigeon_animal WHERE starttime = ? AND causeofdeath = 'shooting'", run) > 0);
        // Counts shooting deaths outside days 182 to 304 of 2010; there must be none.
        assertEquals(0.0, number("SELECT count(*) FROM woodpigeon_animal WHERE starttime = ? AND causeofdeath = 'shooting' "
                + "AND NOT (extract(year FROM date) = 2010 AND extract(doy FROM date) BETWEEN 182 AND 304)", run));
    }

    @Test
    void nestsAreDestroyedOnTheDestructionDatesOnly() throws Exception {
        // date::text gives ISO strings, so the distinct sorted dates compare directly with the
        // three expected ones.
        assertEquals(Arrays.asList("2010-06-15", "2010-07-15", "2010-08-15"), column("SELECT DISTINCT date::text "
                + "FROM woodpigeon_nest WHERE starttime = ? AND causeofdeath = 'destroyed' ORDER BY 1", run));
    }

    @Test
    void seedTreatmentPutsResidueOnTheGrainTheDayItIsSown() throws Exception {
        // For each cereals crop state, the first residue day of the year minus its sowing day. The
        // result is [0] only if every state gets residue on its sowing day. The table here is
        // resource_pesticides.
        assertEquals(Arrays.asList(0), column("SELECT DISTINCT extract(doy FROM min(p.date))::int - v.sowingday "
                + "FROM woodpigeon_vegetation v "
                + "JOIN woodpigeon_landscape_unit u ON u.starttime = v.starttime AND u.date = v.date AND u.id = v.id "
                + "JOIN resource_pesticides p ON p.starttime = v.starttime AND p.date = v.date AND p.id = ANY (u.resourcesids) "
                + "WHERE v.starttime = ? AND v.name LIKE '%cereals' GROUP BY v.id, v.sowingday", run));
    }

    @Test
    void disturbanceObserverWritesARowEveryYear() throws Exception {
        // Exactly one row per simulated year, in year order.
        assertEquals(Arrays.asList(2009, 2010), column("SELECT year FROM disturbance_effects WHERE starttime = ? ORDER BY year", run));
    }

    @Test
    void sensitivityObserverWritesTheForagingRows() throws Exception {
        // The breeding density array holds two values.
        assertEquals(2.0, number("SELECT array_length(breeding_density, 1) FROM sensitivity_foraging WHERE starttime = ?", run));
        assertTrue(number("SELECT array_length(numberoffields, 1) FROM full_foraging WHERE starttime = ?", run) > 0);
    }
}
