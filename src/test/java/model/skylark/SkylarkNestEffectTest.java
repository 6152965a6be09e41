/*
 * Runs one skylark year in this JVM, once for the whole class, and keeps its start time for the
 * checks. Four crops carry the PestA spray, and the incubation effect of PestA is switched on. The
 * only check reads the nest table of that run: eggs were laid, no nest ever held nestlings, and
 * some nests died of prolonged incubation.
 */
package model.skylark;

import static model.Runs.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.Runs;
import model.core.Config;

/**
 * One skylark year in which every crop is sprayed before nesting with a pesticide that stays on the
 * fields and whose only effect, on incubation, is certain at any dose.
 */
class SkylarkNestEffectTest {
    static String run;

    @BeforeAll
    static void runWithACertainIncubationEffect() throws Exception {
        // Suffix of a crop's pesticide description. Prefixed with a crop name, it forms that
        // crop's _pesticide parameter: a spray on day 80 of the year, with probability 1.0, at
        // density 0.1.
        String spray = "_pesticide description PestA,mode,string,spray,time,integer,80,probability,double,1.0,"
                + "yeartime,boolean,true,density,double,0.1";
        // A field half-life of 1000 days keeps the residue on the fields through the year.
        Runs.main(Runs.copy(Runs.SKYLARK, "Model_observers list_of_strings debug", "World_length integer 1",
                "WinterWheat" + spray, "OilseedRape" + spray, "SetAside" + spray, "Fallow" + spray,
                "PestA_fieldHalfLife double 1000.0",
                "Animal_pesticidesEffects list_of_strings incubationEffect_maxdose",
                "PestA_incubationEffect_maxdose_ec50 double 0.001",
                "PestA_incubationEffect_maxdose_slope double 0.001").toString());
        // The start time that Runs.main leaves in Config identifies this run's rows in every
        // table.
        run = (String) Config.getParameter("startTime");
    }

    @Test
    void parentsExposedToTheIncubationEffectDoNotIncubate() throws Exception {
        // The three counts belong together: eggs exist, but no nest reaches nestlings, and some
        // nests end by prolonged incubation.
        assertTrue(number("SELECT count(*) FROM skylark_nest WHERE starttime = ? AND numberofeggs > 0", run) > 0);
        assertEquals(0.0, number("SELECT count(*) FROM skylark_nest WHERE starttime = ? AND numberofnestlings > 0", run));
        assertTrue(number("SELECT count(*) FROM skylark_nest WHERE starttime = ? AND causeofdeath = 'prolongedIncubation'", run) > 0);
    }
}
