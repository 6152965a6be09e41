/*
 * Builds woodpigeon-specific animals, nests and landscape units for the core model, passing each
 * parameter map unchanged to the matching constructor.
 */
package model.woodpigeon;

import java.util.HashMap;

import model.core.Animal;
import model.core.LandscapeUnit;
import model.core.Nest;
import model.core.SpeciesFactory;

public class WoodpigeonFactory implements SpeciesFactory {

    @Override
    public Animal createAnimal(HashMap<String, Object> parameters) {
        return new WoodpigeonAnimal(parameters);
    }

    @Override
    public Nest createNest(HashMap<String, Object> parameters) {
        return new WoodpigeonNest(parameters);
    }
    
    @Override
    public LandscapeUnit createLandscapeUnit(HashMap<String, Object> parameters) {
        return new WoodpigeonLandscapeUnit(parameters);
    }
}
