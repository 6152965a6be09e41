/*
 * Supplies the Skylark versions of animals, nests and landscape units, each built by handing the
 * parameter map straight to the matching Skylark constructor.
 */
package model.skylark;

import java.util.HashMap;

import model.core.Animal;
import model.core.LandscapeUnit;
import model.core.Nest;
import model.core.SpeciesFactory;

public class SkylarkFactory implements SpeciesFactory {
    /**
     * SkylarkAnimal uses a "location" entry from this map if present, otherwise a foraging
     * territory in a random landscape unit.
     */
    @Override
    public Animal createAnimal(HashMap<String, Object> parameters) { return new SkylarkAnimal(parameters); }

    @Override
    public Nest createNest(HashMap<String, Object> parameters) {
        return new SkylarkNest(parameters);
    }

    @Override
    public LandscapeUnit createLandscapeUnit(HashMap<String, Object> parameters) {
        return new SkylarkLandscapeUnit(parameters);
    }
}
