/*
 * Decides where an adult woodpigeon feeds and whether its current energy intake rate is good
 * enough to keep feeding there, using one of three strategies chosen by the
 * WoodpigeonForaging_foraging setting. The static chooseBestLU creates the strategy on its first
 * call and then shares that one instance with every bird. achieveOptimalEnergyAssimilationRate
 * calls the same instance, so chooseBestLU must have run at least once before it is called. In
 * several places, requirements divided by the bird's remaining foraging time gives the intake rate
 * needed to meet them today.
 */
package model.woodpigeon;

import java.util.TreeMap;

import model.core.Config;
import model.core.LandscapeUnit;
import model.core.Resource;
import model.core.World;

public class WoodpigeonForaging {

    public static interface WoodpigeonForagingStrategy {

        public LandscapeUnit chooseBestLU(double requirements, WoodpigeonAnimal.WoodpigeonAdult me);

        public boolean achieveOptimalEnergyAssimilationRate(double energyAssimilationRate, double requirements, WoodpigeonAnimal.WoodpigeonAdult me);
    }
    /**
     * This stays null if the setting matches none of the three names.
     */
    static private WoodpigeonForagingStrategy foraging = null;

    public static LandscapeUnit chooseBestLU(double requirements, WoodpigeonAnimal.WoodpigeonAdult me) {
        if (foraging == null) {
            if ((((String) Config.getParameter("WoodpigeonForaging_foraging")).equalsIgnoreCase("memoryForaging"))) {
                foraging = new MemoryForaging();
            } else if ((((String) Config.getParameter("WoodpigeonForaging_foraging")).equalsIgnoreCase("optimalForaging"))) {
                foraging = new OptimalForaging();
            } else if ((((String) Config.getParameter("WoodpigeonForaging_foraging")).equalsIgnoreCase("randomForaging"))) {
                foraging = new RandomForaging();
            }
        }
        return foraging.chooseBestLU(requirements, me);
    }

    public static boolean achieveOptimalEnergyAssimilationRate(double energyAssimilationRate, double requirements, WoodpigeonAnimal.WoodpigeonAdult me) {
        return foraging.achieveOptimalEnergyAssimilationRate(energyAssimilationRate, requirements, me);
    }

    public static class MemoryForaging implements WoodpigeonForagingStrategy {

        @Override
        public LandscapeUnit chooseBestLU(double requirements, WoodpigeonAnimal.WoodpigeonAdult me) {
            LandscapeUnit x = null;
            double betterFields = 0;
            double worseFields = 0;
            double proportionOfBetterFields = 0;
            double total = 0;
            // Maps each cumulative speed to its field, forming a roulette wheel: speeds 2, 3 and 5
            // give keys 2, 5 and 10, and a draw of 0.6 × 10 = 6 has ceiling key 10, which picks
            // the third field.
            TreeMap<Double, LandscapeUnit> sums = new TreeMap<Double, LandscapeUnit>();
            if (!me.getMemory().isEmpty()) {
                for (double speed : me.getMemory().keySet()) {
                    for (WoodpigeonAnimal.Memorable m : me.getMemory().get(speed)) {
                        // A remembered field is better when its speed reaches the rate still
                        // needed today.
                        if (speed >= requirements / me.timeLeftForForagingToday) {
                            betterFields++;
                        } else {
                            worseFields++;
                        }
                        total += speed;
                        sums.put(total, m.getLu());
                    }
                }
                // The share of better fields is the chance of drawing from memory, but the draw
                // itself weights every remembered field by speed. With empty memory the share
                // stays 0, so a random landscape unit is always chosen.
                proportionOfBetterFields = betterFields / (betterFields + worseFields);
            }
            if (Config.getGenerator().nextDouble() < proportionOfBetterFields) {
                x = sums.get(sums.ceilingKey(Config.getGenerator().nextDouble() * total));
            } else {
                x = World.getRandomLandscapeUnit();
            }

            return x;
        }

        @Override
        public boolean achieveOptimalEnergyAssimilationRate(double energyAssimilationRate, double requirements, WoodpigeonAnimal.WoodpigeonAdult me) {

            // The current rate already covers today's need, so the bird stays.
            if (energyAssimilationRate >= requirements / me.timeLeftForForagingToday) {
                return true;
            }
            double betterFields = 0;
            double worseFields = 0;
            double proportionOfBetterFields = 0;
            double bestSpeed = 0;
            if (!me.getMemory().isEmpty()) {
                for (double speed : me.getMemory().keySet()) {
                    for (WoodpigeonAnimal.Memorable m : me.getMemory().get(speed)) {
                        if (speed > energyAssimilationRate) {
                            betterFields++;
                        } else {
                            worseFields++;
                        }
                        if (speed > bestSpeed) {
                            bestSpeed = speed;
                        }
                    }
                }
                proportionOfBetterFields = betterFields / (betterFields + worseFields);
            }
            // Staying also requires that no remembered field beats the needed rate and that the
            // share of remembered fields faster than now does not exceed the configured threshold.
            // Example: need 10, best remembered 8, 1 of 4 faster gives 0.25, which against a
            // threshold of 0.3 returns true.
            if (bestSpeed > requirements / me.timeLeftForForagingToday || proportionOfBetterFields > (Double) Config.getParameter("WoodpigeonAdult_proportionOfBetterFields")) {
                return false;
            }
            return true;
        }
    }

    public static class OptimalForaging implements WoodpigeonForagingStrategy {

        @Override
        public LandscapeUnit chooseBestLU(double requirements, WoodpigeonAnimal.WoodpigeonAdult me) {
            LandscapeUnit x = null;
            double energy = 0;
            Resource maxResource;
            int cropFillingTime;
            double energyAssimilationRate;
            // Checks every landscape unit and estimates the intake rate from its best resource and
            // crop filling time. Only a strictly higher rate replaces the current pick, so ties
            // keep the earlier unit, and the result is null if no rate exceeds 0.
            for (LandscapeUnit lu : World.Instance().getLandscapeUnits()) {                
                maxResource = me.chooseBestResource(lu);
                cropFillingTime = me.calculateCropFillingTime(maxResource, lu);
                energyAssimilationRate = me.getEnergyIntakeRate(maxResource, lu, cropFillingTime);
                if (energyAssimilationRate > energy) {
                    x = lu;
                    energy = energyAssimilationRate;
                }
            }
            return x;
        }

        @Override
        public boolean achieveOptimalEnergyAssimilationRate(double energyAssimilationRate, double requirements, WoodpigeonAnimal.WoodpigeonAdult me) {
            // Under optimal foraging the chosen unit is always accepted.
            return true;
        }
    }

    public static class RandomForaging implements WoodpigeonForagingStrategy {

        @Override
        public LandscapeUnit chooseBestLU(double requirements, WoodpigeonAnimal.WoodpigeonAdult me) {
            return World.getRandomLandscapeUnit();
        }

        @Override
        public boolean achieveOptimalEnergyAssimilationRate(double energyAssimilationRate, double requirements, WoodpigeonAnimal.WoodpigeonAdult me) {
            // Random foraging keeps the bird only while the current rate meets today's need.
            if (energyAssimilationRate >= requirements / me.timeLeftForForagingToday) {
                return true;
            }
            return false;
        }
    }
}
