package model.skylark;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeMap;

import model.core.Agent;
import model.core.Animal;
import model.core.Config;
import model.core.Message;
import model.core.Resource;
import model.core.Signature;
import model.core.World;

/**
 * A Skylark animal whose inner state classes share the enclosing location and territorial flag, so
 * a territory set in one state is still held after a state change.
 */
public class SkylarkAnimal extends Animal {
    private SkylarkTerritory location;
    private boolean territorial;

    public class SkylarkAdult extends Animal.Adult {
        public SkylarkAdult(HashMap<String, Object> parameters) {
            super(parameters);
        }

        /**
         * Feeding in Skylark is meant as a request for food and it is parametrised.
         *
         * The method gets the real day length for a given date and divides it by the longestDayRealLength.
         * If this agent is juvenile it gets a parametrised coefficient "SkylarkAdult_juvenileFeedingEfficiency"
         * which reduces the feeding efficiency by a designated percent.
         * Then it requests food from the territory.
         * Lastly it eats the food unless there is a nest to feed.
         */
        @Override
        public void findFood() {
            // resource level calculation
            double efficiency = Config.getRealDayLength(World.getDate()) / Config.getLongestDayRealLength();
            // Example: day length 12 over a longest day of 16 gives 0.75, and a juvenile
            // coefficient of 0.8 lowers it to 0.6.
            if (growing) {
                efficiency *= (double)Config.getParameter("SkylarkAdult_juvenileFeedingEfficiency");
            }
            // food collecting
            if (!checkFeedingEffect()) {
                // Resources are collected only when checkFeedingEffect returns false.
                for (Resource r:location.provideResources(efficiency)) {
                    addTodaysResource(r);
                }
            }
            // eating when there is no nest to feed
            if (getNest() == null) {
                eat();
            }
        }

        /**
         * Metabolic rate is the parametrised slope "SkylarkAdult_fmrSlope" times the body weight.
         */
        @Override
        public double calculateMetabolicRate() {
            // todo: metabolic rate depends on ambient temperature
            metabolicRate = ((Double)Config.getParameter("SkylarkAdult_fmrSlope"))
                                * getBodyweight();
            return metabolicRate;
        }

        /**
         * A method for reacting to messages
         * @param m - a message
         * @return a new message or null
         */
        @Override
        public Message readMessage(Message m) {
            if (m.topic.equalsIgnoreCase("movingTerritory")) {
                abandonTerritory();
                // Unlike newTerritory, the partner's foraging territory is copied without
                // assignTerritory, so this animal stays non-territorial and no owner id is set.
                location = (SkylarkTerritory) m.attachment;
                return new Message(getId(), m.senderId, "re:movingTerritory", m);
            }
            if (m.topic.equalsIgnoreCase("re:movingTerritory")) {
                return null;
            }
            // The reply echoes the original message so the sender can match it; replies with a re:
            // prefix return null so an exchange ends after one round trip.
            if (m.topic.equalsIgnoreCase("newTerritory")) {
                abandonTerritory();
                assignTerritory((SkylarkTerritory) m.attachment);
                return new Message(getId(), m.senderId, "re:newTerritory", m);
            }
            if (m.topic.equalsIgnoreCase("re:newTerritory")) {
                return null;
            }

            // Nest requirements must be accepted before eating so the amount kept for the nest is
            // known when today's resources are consumed.
            if (m.topic.equalsIgnoreCase("feeding") || m.topic.equalsIgnoreCase("incubation")) {
                acceptNestFoodRequirements(m);
                eat();
                return super.readMessage(m);
            }
            if (m.topic.equalsIgnoreCase("re:freeTerritory")) {
                // no more response is needed
                removeFromContactList(m.senderId);
                return null;
            }
            if (m.topic.equalsIgnoreCase("ploughing")) {
                if (getNest() != null)
                    sendMessage(new Message(getId(), getNest(), "ploughing"));
                return new Message(getId(), m.senderId, "re:ploughing", m);
            }
            if (m.topic.equalsIgnoreCase("re:ploughing")) {
                // nothing to do here
                return null;
            }
            return super.readMessage(m);
        }

        @Override
        public void acceptNestFoodRequirements(Message m) {
           super.acceptNestFoodRequirements(m);
           if (incubationRequired && getSex()==Sex.FEMALE) {
               // Example: requirements 30 and resource energy 40 give 0.25 incubation share;
               // requirements above resource energy would go negative, so the share is clamped at
               // 0.
               incubationForNest = 1.0 - getAnimalEnergyRequirements() / getEnergyOfResources();
               if (incubationForNest<0) {
                   incubationForNest = 0.0;
               }
           }

        }

        /**
         * Checks if the migration time has come.
         * If it is, invokes migrate.
         *
         * @return A current agent state.
         */
        @Override
        public Agent.AgentState changeState() {
            Calendar date = World.getDate();
            // Migration fires only on the exact emigration day, so a skipped day means no
            // migration draw that year.
            if (date.get(Calendar.DAY_OF_YEAR) == (int) Config.getParameter("SkylarkAnimal_emigrationTime")) {
                migrate();
            }
            return this;
        }

        /**
         * SkylarkAnimal has to clean location information completely.
         */
        @Override
        public void abandonTerritory() {
            // Releasing happens only while territorial, so calling this twice, or before any
            // territory was assigned, releases nothing and leaves location unchanged.
            if (territorial) {
                location.getMyLandscapeUnit().releaseTerritory(getId(), location);
                territorial = false;
                removeFromContactList(location.getMyLandscapeUnit().getId());
            }
        }

        /**
         * SkylarkAnimal has several territorial activities and this one keeps its specific setup.
         * @param ter Territory object which for Skylark has exactly this type.
         */
        @Override
        public void assignTerritory(Object ter) {
            // The cast requires a SkylarkTerritory; any other type throws ClassCastException.
            // Owner id is set only for MALE or FEMALE.
            location = (SkylarkTerritory) ter;
            if (getSex() == Sex.MALE) {
                location.setMaleOwnerId(getId());
            } else if (getSex() == Sex.FEMALE) {
                location.setFemaleOwnerId(getId());
            }
            addToContactList(location.getMyLandscapeUnit().getId());
            territorial = true;
        }

        @Override
        public Object getTerritory() {
            if (territorial) {
                return location;
            } else {
                return null;
            }
        }

        @Override
        public boolean checkBreedingCondition() {
            return true;
        }

        /**
         * Skylark-specific seasonal activities
         */
        public class SkylarkJuvenile extends SeasonalActivity {
            public SkylarkJuvenile(HashMap<String, Object> parameters) {
                super(parameters);
            }

            /**
             * Ensures that the activity will end after a given number of days.
             * @return A new SkylarkOffSeason instance for the next activity, or this for unchanged activity.
             */
            @Override
            public SeasonalActivity nextSeasonalActivity() {
                if (getDaysSinceLeavingNest() > (int)Config.getParameter("SkylarkJuvenile_feedingLength")) {
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("activityName", "OffSeason");
                    return createSeasonalActivity(parameters);
                }
                return this;
            }
        }

        public class SkylarkOffSeason extends Animal.Adult.OffSeason {
            public SkylarkOffSeason(HashMap<String, Object> parameters) {
                super(parameters);
                // Entering off season drops any held territory before conduct picks a foraging
                // one.
                abandonTerritory();
            }

            /**
              * Assigns a foraging Territory in adjecent LandscapeUnit.
              */
            @Override
            public void conduct() {
                SkylarkLandscapeUnit destination = (SkylarkLandscapeUnit)location.getMyLandscapeUnit().getCloseLandscapeUnit();
                location = destination.provideForagingTerritory();
            }

            @Override
            public SeasonalActivity nextSeasonalActivity() {
                if (getSex() == Sex.FEMALE) {
                    // females can skip season altogether
                    if (Config.getGenerator().nextDouble() < (double)Config.getParameter("SkylarkAdult_seasonStartingProbability")) {
                        return super.nextSeasonalActivity();
                    } else {
                        return this;
                    }
                } else {
                    return super.nextSeasonalActivity();
                }
            }
        }


        public class SkylarkWaitingMale extends Animal.Adult.WaitingMale {
            public SkylarkWaitingMale(HashMap<String, Object> parameters) {
                super(parameters);
            }
        }

        public class SkylarkWaitingFemale extends Animal.Adult.WaitingFemale {
            public SkylarkWaitingFemale(HashMap<String, Object> parameters) {
                super(parameters);
            }

            /**
             * Checks whether the nesting window is still open with LandscapeUnit.checkNestingWindow.
             * While it is open, a female with a partner keeps waiting.
             */
            @Override
            public SeasonalActivity nextSeasonalActivity() {
                // A partnered female keeps waiting while checkNestingWindow returns 1 or more.
                if (location.getMyLandscapeUnit().checkNestingWindow() >= 1) {
                    if (getPartner() != null) {
                        return this;
                    }
                }
                return super.nextSeasonalActivity();
            }
        }

        /**
         * An activity where Animal seeks for an empty territory. It starts from requesting a LandscapeUnit
         * nearby the one the Animal currently occupies. Once it gets the one it asks for nesting territory.
         * If LandscapeUnit has any territory suitable for nesting, it switches the current location for that one
         * and informs its partner about this. If there is no territory suitable for nesting, the Animal switches its
         * location to a foraging territory and informs the partner.
         */
        public class SkylarkFindTerritory extends Animal.Adult.FindTerritory {
            public SkylarkFindTerritory(HashMap<String, Object> parameters) {
                super(parameters);
            }

            @Override
            public void conduct() {
                SkylarkLandscapeUnit destination = (SkylarkLandscapeUnit)location.getMyLandscapeUnit().getCloseLandscapeUnit();
                SkylarkTerritory newTerritory = destination.provideNestingTerritory();
                // With no nesting territory left the animal only moves to foraging ground and
                // stays non-territorial; the partner is told either way so both share a location.
                if (newTerritory == null) {
                    location = destination.provideForagingTerritory();
                    if (getPartner() != null) {
                        sendMessage(new Message(getId(), getPartner(), "movingTerritory", location));
                    }
                } else {
                    assignTerritory(newTerritory);
                    if (getPartner() != null) {
                        sendMessage(new Message(getId(), getPartner(), "newTerritory", location));
                    }
                }
            }
        }

        /**
         * An overridden FindPartner activity with the conduct method adjusted for Skylark:
         * Skylark checks the nesting window of a nearby LandscapeUnit. If the check returns 0,
         * it asks that LandscapeUnit for a possible partner and informs it about the new location,
         * or takes a foraging territory there when no partner is available.
         */
        public class SkylarkFindPartner extends Animal.Adult.FindPartner {
            public SkylarkFindPartner(HashMap<String, Object> parameters) {
                super(parameters);
                // Territory is abandoned on entry so partner search starts from a non-territorial
                // state.
                abandonTerritory();
            }

            @Override
            public void conduct() {
                SkylarkLandscapeUnit destination = (SkylarkLandscapeUnit)location.getMyLandscapeUnit().getCloseLandscapeUnit();
                // Partners are sought only while checkNestingWindow returns 0.
                if (destination.checkNestingWindow()==0) {
                    // before nesting window starts Skylarks choose foraging territories
                    Long partner = destination.providePartnerId();
                    if (partner != null) {
                        informPartner(partner);
                        // The partner's location is taken over directly, so both birds share one
                        // territory object.
                        location = ((SkylarkAnimal)World.Instance().getAgent(partner)).getLocation();
                    } else {
                        location = destination.provideForagingTerritory();
                    }
                }
            }
        }

        public class SkylarkReproduce extends Animal.Adult.Reproduce {
            public SkylarkReproduce(HashMap<String, Object> parameters) {
                super(parameters);
            }

            /**
             * Reproduces only when both partners keep a territory and the quality check
             * of the current territory returns 0.
             */
            @Override
            public void conduct() {
                // Reproduction needs both partners territorial and a quality check of 0; otherwise
                // the day passes without a nest.
                if (hasTerritory() && ((Animal)World.Instance().getAgent(getPartner())).hasTerritory() && location.checkQuality()==0) {
                    loadReproductionBuffer();
                    super.conduct();
                }
            }

            @Override
            public HashMap<String, Object> prepareNest() {
                HashMap<String, Object> parameters = super.prepareNest();
                // The nest is placed on this animal's current territory.
                parameters.put("location", location);
                return parameters;
            }

            /**
             * Draws a number of eggs from the cumulative distribution "Reproduce_numberOfEggs" in Config.
             * @return the drawn number of eggs, or -1 if the draw exceeds every key of the distribution.
             */
            @Override
            public int getNumberOfEggs() {
                double r = Config.getGenerator().nextDouble();
                TreeMap<Double, Integer> distribution = (TreeMap<Double, Integer>) Config.getParameter("Reproduce_numberOfEggs");
                // Keys are ascending cumulative probabilities, so the first key above r picks the
                // count; e.g. keys 0.3, 0.8, 1.0 map r=0.5 to the second entry.
                for (double p:distribution.keySet()) {
                    if (r<p) {
                        return distribution.get(p).intValue();
                    }
                }
                return -1;
            }

            @Override
            public Animal.Adult.SeasonalActivity nextSeasonalActivity() {
                // While the nesting window is still above 0 after a brood, the female returns to
                // waiting for another attempt.
                if (location.getMyLandscapeUnit().checkNestingWindow() > 0) {
                    HashMap<String, Object> para = new HashMap<>();
                    para.put("activityName", "WaitingFemale");
                    return createSeasonalActivity(para);
                }
                return super.nextSeasonalActivity();
             }
        }

        /**
         * Creates the Skylark version of the activity named by "activityName".
         *
         * @param parameters contains basic information about the caller.
         * @return - new instance of a class specific to caller, or null for an unknown name.
         */
        @Override
        public SeasonalActivity createSeasonalActivity(HashMap<String, Object> parameters) {
            // Name matching ignores case; an unknown or absent name yields null, and a missing key
            // throws NullPointerException.
            if (((String)parameters.get("activityName")).equalsIgnoreCase("WaitingMale")) {
                return new SkylarkWaitingMale(parameters);
            } else if (((String)parameters.get("activityName")).equalsIgnoreCase("FindTerritory")) {
                return new SkylarkFindTerritory(parameters);
            } else if (((String)parameters.get("activityName")).equalsIgnoreCase("WaitingFemale")) {
                return new SkylarkWaitingFemale(parameters);
            } else if (((String)parameters.get("activityName")).equalsIgnoreCase("FindPartner")) {
                return new SkylarkFindPartner(parameters);
            } else if (((String)parameters.get("activityName")).equalsIgnoreCase("Reproduce")) {
                return new SkylarkReproduce(parameters);
            } else if (((String)parameters.get("activityName")).equalsIgnoreCase("OffSeason")) {
                return new SkylarkOffSeason(parameters);
            } else if (((String)parameters.get("activityName")).equalsIgnoreCase("Juvenile")) {
                return new SkylarkJuvenile(parameters);
            }
            return null;
        }

        /**
         * Migrates from the area. Birds have a certain chance of dying during migration.
         */
       public void migrate() {
                // Death is only checked on a failed probability draw; lastBroodEnd is reset either
                // way.
                if (Config.getGenerator().nextDouble() < (double)Config.getParameter("SkylarkAdult_migrationDeathProbability")) {
                    checkDeath("migration");
                }
            // juvenile and adult Skylarks should be handled the same way during migration
            lastBroodEnd = null;
        }

        @Override
        public boolean isMigrating() {
            int day = World.getDate().get(Calendar.DAY_OF_YEAR);
            int emigration = (int)Config.getParameter("SkylarkAnimal_emigrationTime");
            int imigration = (int)Config.getParameter("SkylarkAnimal_imigrationTime");
            // Days from immigration to emigration inclusive are resident; every other day counts
            // as migrating.
            if (day >= imigration && day <= emigration) {
                return false;
            } else {
                return true;
            }
        }
    }

    public class SkylarkNestling extends Animal.Nestling {
        public SkylarkNestling(HashMap<String, Object> parameters) {
            super(parameters);
        }

        /**
         * Metabolic rate is the parametrised slope "SkylarkNestling_bmrSlope" times the body weight.
         */
        @Override
        public double calculateMetabolicRate() {
            metabolicRate = (Double)Config.getParameter("SkylarkNestling_bmrSlope") * getBodyweight();
            return metabolicRate;
        }

        @Override
        public Agent.AgentState changeState() {
            HashMap<String, Object> parameters = new HashMap<>();
            // A nestling always becomes an Adult in the Juvenile activity on its next state
            // change.
            parameters.put("stateName", "Adult");
            parameters.put("activityName", "Juvenile");
            return createAgentState(parameters);
        }

        @Override
        public Signature getSignature() {
            return null;
        }
    }

    public class SkylarkEgg extends Animal.Egg {
        public SkylarkEgg(HashMap<String, Object> parameters) {
            super(parameters);
        }
        @Override
        public Signature getSignature() {
            return null;
        }
    }

    /**
     * The minimal constructor for animal's subclass. The location is taken from parameters,
     * or else a foraging territory in a random LandscapeUnit is used.
     *
     * @param parameters contains basic information about the caller.
     */
    public SkylarkAnimal(HashMap<String, Object> parameters) {
        super(parameters);
        // A supplied location wins; otherwise a foraging territory in a random landscape unit is
        // used, so location is never left unset here.
        if (parameters.containsKey("location")) {
            location = (SkylarkTerritory) parameters.get("location");
        } else {
            location = ((SkylarkLandscapeUnit)World.getRandomLandscapeUnit()).provideForagingTerritory();
        }
    }

    public SkylarkTerritory getLocation() {
        return location;
    }

    @Override
    public boolean hasTerritory() {
        return territorial;
    }


    /****************************** SIGNATURE ***********************************************/
    @Override
    public Signature getSignature() {
        Signature mySignature = super.getSignature();
        mySignature.addPrimitiveField("territorial", "boolean", Boolean.toString(territorial));
        // Location and landscape unit ids are written whether or not the animal holds the
        // territory.
        mySignature.addPrimitiveField("location", "integer", Integer.toString(location.getId()));
        mySignature.addPrimitiveField("landscapeUnit", "integer", Long.toString(location.getMyLandscapeUnit().getId()));
        return mySignature;
    }

    /**
     * A factory with states common for all SkylarkAnimals
     *
     * @return - a new SkylarkAnimal subclass instance.
     */
    @Override
    public Agent.AgentState createAgentState(HashMap<String, Object> parameters) {
        // An unknown state name returns null.
        if (((String)parameters.get("stateName")).equalsIgnoreCase("Adult")) {
            return new SkylarkAdult(parameters);
        } else if (((String)parameters.get("stateName")).equalsIgnoreCase("Nestling")) {
            return new SkylarkNestling(parameters);
        } else if (((String)parameters.get("stateName")).equalsIgnoreCase("Egg")) {
            return new SkylarkEgg(parameters);
        }
        return null;
    }
}
