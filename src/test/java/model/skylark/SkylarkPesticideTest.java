/*
 * Runs the shipped skylark input once in this JVM, with both sprays limited to 2021, and keeps the
 * start time. The tests read the vegetation, landscape unit and pesticide resource rows of that
 * run. They check when residue first appears on winter wheat, that nothing happens in 2020, and
 * that the mortality effect kills birds later.
 */
package model.skylark;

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
 * The skylark input with pesticide in its second year only: oilseed rape sprayed on day 100 at
 * five times the shipped density, winter wheat 20 days after it is sown.
 */
class SkylarkPesticideTest {
    static String run;

    @BeforeAll
    static void runWithPesticideInTheSecondYear() throws Exception {
        // year,integer,2021 limits both sprays to that year. With yeartime true, oilseed rape is
        // sprayed on day 100 of the year; with yeartime false, winter wheat is sprayed 20 days
        // after sowing.
        Runs.main(Runs.copy(Runs.SKYLARK, "Model_observers list_of_strings debug",
                "OilseedRape_pesticide description PestA,mode,string,spray,time,integer,100,probability,double,1.0,"
                        + "yeartime,boolean,true,density,double,0.5,year,integer,2021",
                "WinterWheat_pesticide description PestA,mode,string,spray,time,integer,20,probability,double,1.0,"
                        + "yeartime,boolean,false,density,double,0.1,year,integer,2021").toString());
        run = (String) Config.getParameter("startTime");
    }

    @Test
    void sprayLandsTheGivenDaysAfterSowing() throws Exception {
        // winter wheat is sown in the autumn of 2021 (day 300); residue first shows 20 days after
        assertEquals(Arrays.asList(320), column("SELECT DISTINCT sowingday + 20 FROM vegetation WHERE starttime = ? "
                + "AND name = 'WinterWheat' AND date >= '2021-01-01'", run));
        // Per winter wheat crop state (unit and sowing day), takes the day of the year of the
        // first pesticide row linked through the unit's resourcesids. DISTINCT yields just [320]
        // only if every state agrees with sowing day 300 plus 20.
        assertEquals(Arrays.asList(320), column("SELECT DISTINCT extract(doy FROM min(p.date))::int FROM vegetation v "
                        + "JOIN landscape_unit u ON u.starttime = v.starttime AND u.date = v.date AND u.id = v.id "
                        + "JOIN resource_pesticide p ON p.starttime = v.starttime AND p.date = v.date AND p.id = ANY (u.resourcesids) "
                        + "WHERE v.starttime = ? AND v.name = 'WinterWheat' GROUP BY v.id, v.sowingday", run));
    }

    @Test
    void mortalityEffectKillsAtAHighDoseAndNotWithoutPesticide() throws Exception {
        // With every spray set to 2021, 2020 must have no residue rows and no mortalityEffect
        // deaths.
        assertEquals(0.0, number("SELECT count(*) FROM resource_pesticide WHERE starttime = ? AND date < '2021-01-01'", run));
        assertEquals(0.0, number("SELECT count(*) FROM skylark_animal WHERE starttime = ? AND date < '2021-01-01' "
                + "AND causeofdeath = 'mortalityEffect'", run));
        // Counts mortalityEffect deaths over the whole run; all of them fall in 2021, since 2020
        // has none.
        assertTrue(number("SELECT count(*) FROM skylark_animal WHERE starttime = ? AND causeofdeath = 'mortalityEffect'", run) > 10);
    }
}
