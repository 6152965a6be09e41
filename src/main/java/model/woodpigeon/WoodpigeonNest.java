/*
 * Models a woodpigeon nest that may be destroyed on configured dates with a set chance;
 * createAgentState builds its eggs or nestlings state from the stateName parameter. The eggs state
 * keeps the share of the day covered by incubation, which shrinks the period exposed to predation,
 * and hatches once the nest reaches the configured hatching age. The nestlings state hands each
 * nestling the field memories of whichever parents are recorded.
 */
package model.woodpigeon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

import model.core.Agent;
import model.core.Animal;
import model.core.Config;
import model.core.LandscapeUnit;
import model.core.Nest;
import model.core.Signature;
import model.core.World;

public class WoodpigeonNest extends Nest {

    private LandscapeUnit location;

    public class WoodpigeonEggs extends Eggs {

        private double incubationRatio = 0;

        public WoodpigeonEggs(HashMap<String, Object> parameters) {
            super(parameters);
            this.setDateOfHatching();
        }

        @Override
        public boolean checkIfPredated() {
            // Per-step survival is (1 − rate)^(timeFactor/60), raised to the unincubated day
            // length. With rate 0.01, timeFactor 60, day length 10 and ratio 0.5, the chance is 1
            // − 0.99^5 ≈ 0.049. The second draw happens only if the background draw fails.
            if ((Config.getGenerator().nextDouble() < (Double) Config.getParameter("Eggs_backgroundPredationRate"))
                    || (Config.getGenerator().nextDouble() < (1 - Math.pow(Math.pow(1 - (Double) Config.getParameter("Eggs_predationRate"), (Integer) (Config.getParameter("Config_timeFactor")) / 60.0), (1 - this.incubationRatio) * Config.getDayLength(World.getDate())))))
            //predation rate scaled to the time step, applied over the part of the day length not covered by incubation
            {
                return true;
            }
            return false;
        }

        @Override
        public void receiveIncubation(double incubationTime) {
            // Adds incubation time as a share of day length and caps it at 1; for example, 3 of 12
            // adds 0.25.
            this.incubationRatio += incubationTime / Config.getDayLength(World.getDate());
            if (this.incubationRatio > 1) {
                this.incubationRatio = 1;
            }
        }

        @Override
        public boolean checkIfEggsHatch() {
            // Eggs hatch once days since laying reach the hatching age.
            if (WoodpigeonNest.this.getDaysSinceLaying() < (Integer) Config.getParameter("WoodpigeonEggs_hatchingAge")) {
                return false;
            }
            return true;
        }

        @Override
        public void reset() {
            this.incubationRatio = 0;
            super.reset();
        }

        public void setDateOfHatching() {
            Calendar hatchingDate = WoodpigeonNest.this.getDateOfLaying();
            // Calendar.add changes the calendar object returned by getDateOfLaying.
            hatchingDate.add(Calendar.DAY_OF_YEAR, (Integer) Config.getParameter("WoodpigeonEggs_hatchingAge"));
            super.setDateOfHatching(hatchingDate);
        }

        @Override
        public Signature getSignature() {
            Signature mySignature = super.getSignature();
            // Adds the incubation share to the parent's signature fields.
            mySignature.addPrimitiveField("incubationRatio", "double precision", Double.toString(this.incubationRatio));
            return mySignature;
        }
    }

    public class WoodpigeonNestlings extends Nestlings {

        public WoodpigeonNestlings(HashMap<String, Object> parameters) {
            super(parameters);
        }

        @Override
        public void prepareNestling(Animal nestling) {
            // A parent with no recorded id passes a null memory to createMemory.
            TreeMap<Double, Set<WoodpigeonAnimal.Memorable>> mum_memory = null;
            TreeMap<Double, Set<WoodpigeonAnimal.Memorable>> dad_memory = null;
            if (WoodpigeonNest.this.getFemaleOwnerId() != null) {
                mum_memory = ((WoodpigeonAnimal) World.Instance().getAgent(WoodpigeonNest.this.getFemaleOwnerId())).getMemory();
            }
            if (WoodpigeonNest.this.getMaleOwnerId() != null) {
                dad_memory = ((WoodpigeonAnimal) World.Instance().getAgent(WoodpigeonNest.this.getMaleOwnerId())).getMemory();
            }
            ((WoodpigeonAnimal.WoodpigeonNestling) nestling.getState(WoodpigeonNest.this.getId())).createMemory(mum_memory, dad_memory);
        }

        @Override
        public Signature getSignature() {
            return null;
        }
    }

    public WoodpigeonNest(HashMap<String, Object> parameters) {
        super(parameters);
        this.location = (LandscapeUnit) parameters.get("location");
    }

    @Override
    public boolean checkIfDestroyed() {
        if ((Boolean) Config.getParameter("WoodpigeonNest_destruction")) {
            for (Calendar date : (ArrayList<Calendar>) Config.getParameter("WoodpigeonNest_destructionDates")) {
                // Destruction is only drawn on a day whose difference from one of the configured
                // dates is 0.
                if (World.calculateDateDifference(date) == 0) {
                    if (Config.getGenerator().nextDouble() < (Double) Config.getParameter("WoodpigeonNest_destructionProbability")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    @Override
    public Agent.AgentState createAgentState(HashMap<String, Object> parameters) {
        if (((String) parameters.get("stateName")).equalsIgnoreCase("Eggs")) {
            return new WoodpigeonEggs(parameters);
        } else if (((String) parameters.get("stateName")).equalsIgnoreCase("Nestlings")) {
            return new WoodpigeonNestlings(parameters);
        }
        // Any other state name yields null.
        return null;
    }
}
