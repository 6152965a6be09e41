/*
 * Represents one skylark territory on a landscape unit. It has a centroid, at most one male and
 * one female owner, and a radius read at construction for the unit's state class. The radius is
 * the key into a map of the areas that units cover inside a circle of that size. provideResources
 * asks each of those units for food scaled by that area. The signature writes the territory as a
 * row keyed by id.
 */
package model.skylark;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import model.core.Config;
import model.core.Observable;
import model.core.Resource;
import model.core.Signature;

public class SkylarkTerritory implements Observable{
	
	private int id;
	private double[] centroid;
	private double radius;
	private Long maleOwnerId, femaleOwnerId;
	private SkylarkLandscapeUnit myLandscapeUnit;
	private HashMap<Double, HashMap<SkylarkLandscapeUnit, Double>> sizesOfParts;
	
	public SkylarkTerritory(int id, double[] centroid, SkylarkLandscapeUnit landscape, HashMap<Double, HashMap<SkylarkLandscapeUnit, Double>> radii){
		this.id = id;
		this.centroid = centroid;
		maleOwnerId = null;
		femaleOwnerId = null;
		myLandscapeUnit = landscape;
		sizesOfParts = radii;
		setRadius();
	}

	public int getId() {
		return id;
	}

	// Hashed by id, so that sets of territories iterate in the same order in every run of a seed.
	@Override
	public int hashCode() {
		return id;
	}
	
	public Long getMaleOwnerId(){
		return maleOwnerId;
	}
	
	public Long getFemaleOwnerId(){
		return femaleOwnerId;
	}

	public SkylarkLandscapeUnit getMyLandscapeUnit() {
		return myLandscapeUnit;
	}
	
	public HashSet<Resource> provideResources(double efficiency){
		HashSet<Resource> requestedResources = new HashSet<>();
		// radius must match one of the map's keys exactly, since get returns null for a missing
		// key; with an area of 2.0 and efficiency 0.5, the unit is asked for a territorySize of
		// 1.0.
		for (Map.Entry<SkylarkLandscapeUnit, Double> lupart : sizesOfParts.get(radius).entrySet()){
			HashMap<String, Object> parameters = new HashMap<>();
			parameters.put("territorySize", lupart.getValue() * efficiency);
			requestedResources.addAll(lupart.getKey().giveResources(parameters));
		}
		return requestedResources;
	}

	@Override
	public Signature getSignature() {
		Signature mySignature = new Signature(this);
		mySignature.addPrimitiveField("id", "integer", Integer.toString(id));
		if (maleOwnerId != null){
			mySignature.addPrimitiveField("male_owner_id", "bigint", Long.toString(maleOwnerId));
		}
		else {
			// A missing owner is written as the text null.
			mySignature.addPrimitiveField("male_owner_id", "bigint", "null");
		}
		if (femaleOwnerId != null){
			mySignature.addPrimitiveField("female_owner_id", "bigint", Long.toString(femaleOwnerId));			
		}
		else{
			mySignature.addPrimitiveField("female_owner_id", "bigint", "null");
		}
		mySignature.addPrimitiveField("landscape_unit_id", "bigint", Long.toString(myLandscapeUnit.getId()));
		mySignature.addPrimitiveField("radius", "double precision", Double.toString(radius));
		mySignature.addPrimitiveField("xcor", "double precision", Double.toString(centroid[0]));
		mySignature.addPrimitiveField("ycor", "double precision", Double.toString(centroid[1]));
		
		mySignature.addPrimaryKey("id");
		
		return mySignature;
	}	
	
	private void setRadius(){
		// The key comes from the unit's state class, for example
		// SkylarkTerritory_SkylarkWinterWheat; it is read only in the constructor, so later crop
		// changes keep the first radius.
		radius =
			(Double) Config.getParameter("SkylarkTerritory_" + myLandscapeUnit.getStateClass().getSimpleName());
	}
	
	public void setMaleOwnerId(long maleId) {		
		this.maleOwnerId = maleId;
	}

	public void setFemaleOwnerId(long femaleId) {
		this.femaleOwnerId = femaleId;
	}	
	
	public void removeOwner(long ownerId){
		// Comparing with the primitive ownerId unboxes the stored Long, so ids are compared by
		// value; the male slot is checked first and at most one slot is cleared.
		if (maleOwnerId != null && maleOwnerId == ownerId){
			maleOwnerId = null;
		}
		else if (femaleOwnerId != null && femaleOwnerId == ownerId){
			femaleOwnerId = null;
		}
	}

	public int checkQuality() {
		return myLandscapeUnit.checkNestingWindow();
	}
}
