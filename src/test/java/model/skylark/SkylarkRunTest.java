/*
 * Runs the shipped skylark input over two years, once in this JVM, and keeps its start time for
 * every test. Each test reads the rows that one observer wrote for that start time. One test
 * instead starts a one-year run in its own JVM with changed crop windows and finds it by name.
 * Another compares what was stored against the configuration copy and the initialisation copy.
 */
package model.skylark;

import static model.Runs.column;
import static model.Runs.number;
import static model.Runs.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.Runs;
import model.core.Config;

/**
 * The shipped skylark input with all its observers (debug, specific, exposure, effects,
 * calibration); the initialisation file is a copy the server may read, given by a relative path.
 */
class SkylarkRunTest {
    /**
     * A relative path from the working directory to the readable temporary copy. The same text is
     * the name the initialisation table stores the file under.
     */
    static Path initialisation;
    /**
     * Kept so the configuration test can count the parameter lines this run actually read.
     */
    static Path configuration;
    static String run;

    @BeforeAll
    static void runTheShippedInput() throws Exception {
        // relativize needs two absolute paths; the working directory is made absolute first.
        initialisation = Paths.get("").toAbsolutePath().relativize(
                Runs.readable(Files.readAllLines(Paths.get("input/skylark_init.txt"))));
        configuration = Runs.copy(Runs.SKYLARK, "World_initialisationFilename string " + initialisation);
        // The one run shared by all tests except the crop window test, which makes its own.
        Runs.main(configuration.toString());
        run = (String) Config.getParameter("startTime");
    }

    @Test
    void runsToItsEndWithAdultsNestsAndFledglings() throws Exception {
        // A last world row on 2022-01-01 shows that no stop condition ended the run early.
        assertEquals("2022-01-01", value("SELECT max(date) FROM world WHERE starttime = ?", run).toString());
        assertTrue(number("SELECT numberofadults FROM world WHERE starttime = ? ORDER BY date DESC LIMIT 1", run) > 0);
        assertTrue(number("SELECT count(DISTINCT id) FROM skylark_nest WHERE starttime = ?", run) > 0);
        // A bird row with age since hatching above 0 and age since leaving the nest equal to 0
        // marks a young bird on its day of leaving the nest.
        assertTrue(number("SELECT count(DISTINCT id) FROM skylark_animal WHERE starttime = ? "
                + "AND agesinceleavingnest = 0 AND agesincehatching > 0", run) > 0);
    }

    @Test
    void femalesDoNotReturnToReproducingOnceTheirUnitsNestingWindowHasClosed() throws Exception {
        // closing days of the shipped nesting windows: winter wheat 165, oilseed rape 140, others 200
        assertEquals(0.0, number("SELECT count(*) FROM skylark_adult a "
                + "JOIN skylark_animal b ON b.starttime = a.starttime AND b.date = a.date AND b.id = a.id "
                + "JOIN vegetation v ON v.starttime = a.starttime AND v.date = a.date AND v.id = b.landscapeunit "
                + "WHERE a.starttime = ? AND a.activity = 'SkylarkReproduce' AND extract(doy FROM a.date) > "
                + "CASE v.name WHEN 'WinterWheat' THEN 165 WHEN 'OilseedRape' THEN 140 ELSE 200 END", run));
        // Guards the count above, which would also be 0 if no female ever reproduced.
        assertTrue(number("SELECT count(*) FROM skylark_adult WHERE starttime = ? AND activity = 'SkylarkReproduce'", run) > 0);
    }

    @Test
    void debugObserverWritesATablePerClassAndARowPerAgentAndDay() throws Exception {
        for (String table : Arrays.asList("skylark_adult", "vegetation", "resource", "resource_pesticide")) {
            // The table name is the failure message, so a failure names the empty table.
            assertTrue(number("SELECT count(*) FROM " + table + " WHERE starttime = ?", run) > 0, table);
        }
        // One world row per day of the two-year run.
        assertEquals(731.0, number("SELECT count(*) FROM world WHERE starttime = ?", run));
        // Counts the days on which any world total disagrees with its source. The adults total
        // must equal the birds with age since leaving the nest of 0 or more. The nests total must
        // equal the nest rows. Exactly 5 landscape units must be written that day.
        assertEquals(0.0, number("SELECT count(*) FROM world w WHERE starttime = ? AND ("
                + "numberofadults <> (SELECT count(*) FROM skylark_animal a WHERE a.starttime = w.starttime AND a.date = w.date "
                + "AND a.agesinceleavingnest >= 0) "
                + "OR numberofnests <> (SELECT count(*) FROM skylark_nest n WHERE n.starttime = w.starttime AND n.date = w.date) "
                + "OR 5 <> (SELECT count(*) FROM landscape_unit u WHERE u.starttime = w.starttime AND u.date = w.date))", run));
    }

    @Test
    void specificObserverWritesBreedingSuccessEveryYear() throws Exception {
        // Both years need a breeding success row with eggs and fledged young, in year order.
        assertEquals(Arrays.asList(2020, 2021), column("SELECT year FROM specific_breeding_success "
                + "WHERE starttime = ? AND eggs > 0 AND fledged > 0 ORDER BY year", run));
    }

    @Test
    void exposureObserverWritesTheDoses() throws Exception {
        // unnest over the concatenated arrays gives one row per adult or nestling dose. Any
        // positive dose in 2021 passes.
        assertTrue(number("SELECT count(*) FROM exposure_pesta, unnest(adult_dose || nestling_dose) dose "
                + "WHERE starttime = ? AND year = 2021 AND dose > 0", run) > 0);
    }

    @Test
    void effectObserverWritesItsRow() throws Exception {
        assertNotNull(value("SELECT popsize_change FROM pesticide_effects WHERE starttime = ? AND year = 2021", run));
    }

    @Test
    void calibrationRowIsFilledAtTheEnd() throws Exception {
        // the mean over the years of the highest daily territory density on winter wheat
        assertEquals(number("SELECT avg(m) FROM (SELECT max(d) m FROM (SELECT u.date, sum(u.occupiedterritories)::float "
                + "/ sum(u.size) d FROM landscape_unit u JOIN vegetation v ON v.starttime = u.starttime AND v.date = u.date "
                + "AND v.id = u.id WHERE u.starttime = ? AND v.signatory = 'SkylarkWinterWheat' GROUP BY u.date) days "
                + "GROUP BY extract(year FROM date)) years", run),
                number("SELECT territory_densities_skylarkwinterwheat FROM calibration WHERE starttime = ?", run), 1e-12);
        // The final population is the number of birds alive on the last day, 2022-01-01.
        assertEquals(number("SELECT count(*) FROM skylark_animal WHERE starttime = ? AND date = '2022-01-01' AND alive", run),
                number("SELECT final_population_size FROM calibration WHERE starttime = ?", run));
    }

    @Test
    void cropWindowsThatShareADayOrLastOneDayAreDrawnInOrder() throws Exception {
        // oilseed rape is sown from the last day of the winter wheat harvest window on, and
        // harvested on one day
        Runs.process(Runs.copy(Runs.SKYLARK, "configurationName string skylark_crop_windows", "World_length integer 1",
                "Model_observers list_of_strings debug", "OilseedRape_sowingDayStart integer 225",
                "OilseedRape_harvestingDayStart integer 190", "OilseedRape_harvestingDayEnd integer 190").toString());
        String windows = Runs.startTime("skylark_crop_windows");
        // One year from the start ends on 2021-01-01.
        assertEquals("2021-01-01", value("SELECT max(date) FROM world WHERE starttime = ?", windows).toString());
        assertEquals(Arrays.asList(190), column("SELECT DISTINCT harvestingday FROM vegetation "
                + "WHERE starttime = ? AND name = 'OilseedRape'", windows));
        // Counts winter wheat rows not harvested before day 225 and sown again after it. Any such
        // row means the windows that share day 225 were drawn out of order.
        assertEquals(0.0, number("SELECT count(*) FROM vegetation WHERE starttime = ? AND name = 'WinterWheat' "
                + "AND NOT (harvestingday < 225 AND nextsowingday > 225)", windows));
    }

    @Test
    void configurationAndInitialisationFileAreStoredOnce() throws Exception {
        List<String> parameters = Files.readAllLines(configuration);
        // Blank and # lines are not parameters, so only the remaining lines should appear as
        // stored rows.
        parameters.removeIf(line -> line.isBlank() || line.startsWith("#"));
        assertEquals(parameters.size(), number("SELECT count(*) FROM configuration WHERE starttime = ?", run));
        // The seed is stored as text, exactly as the configuration gives it.
        assertEquals(Arrays.asList("20240601"), column("SELECT value FROM configuration "
                + "WHERE starttime = ? AND parameter = 'World_randomSeed'", run));
        // lo_get reads the stored large object, and convert_from decodes it as UTF-8, so it
        // compares equal only if the bytes match the copy.
        assertEquals(new String(Files.readAllBytes(initialisation)), value("SELECT convert_from(lo_get(file), 'UTF8') "
                + "FROM initialisation WHERE name = ?", initialisation.toString()));
    }

    @Test
    void spraysLandOnTheirDayOfTheYear() throws Exception {
        // the day of the year on which each crop state of a unit first carries residue
        assertEquals(Arrays.asList("OilseedRape 100", "WinterWheat 110"), column("SELECT DISTINCT concat_ws(' ', v.name, "
                + "extract(doy FROM min(p.date))) FROM vegetation v "
                + "JOIN landscape_unit u ON u.starttime = v.starttime AND u.date = v.date AND u.id = v.id "
                + "JOIN resource_pesticide p ON p.starttime = v.starttime AND p.date = v.date AND p.id = ANY (u.resourcesids) "
                + "WHERE v.starttime = ? GROUP BY v.id, v.name, v.sowingday ORDER BY 1", run));
    }

    @Test
    void birdsCarryDosesThatHalveWithTheAnimalHalfLife() throws Exception {
        // PestA_animalHalfLife is one day: without new intake a dose halves from one day to the next
        assertTrue(number("SELECT count(*) FROM animal_pesticide a JOIN animal_pesticide b ON b.starttime = a.starttime "
                + "AND b.id = a.id AND b.pesticide = a.pesticide AND b.date = a.date + 1 "
                + "WHERE a.starttime = ? AND abs(b.amount / a.amount - 0.5) < 1e-9", run) > 0);
    }
}
