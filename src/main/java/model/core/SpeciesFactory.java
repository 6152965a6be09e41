/*
 * A contract for building a species' animals, nests and landscape units, each from a map of named
 * parameters.
 */
package model.core;

import java.util.HashMap;

public interface SpeciesFactory {
    public Animal createAnimal(HashMap<String, Object> parameters);
    public Nest createNest(HashMap<String, Object> parameters);
    public LandscapeUnit createLandscapeUnit(HashMap<String, Object> parameters);
}
