/*
 * Models a quantity of a named food item that carries pesticide residues, each stored as a total
 * for the whole item. splitResource moves part of the amount, with a proportional share of every
 * residue, into a new Resource, while shareResource makes such a copy and leaves this one
 * unchanged. decayPesticides and modifyPesticides scale the residues and drop any whose residue
 * per thousand units of amount falls to the detection limit set in Config. getSignature turns the
 * item and its residues into a Signature tree for the database.
 */
package model.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a Resource Item to be used by animals.
 */

public class Resource implements Cloneable, Observable{
    /**
     * Counter shared by all Resource objects; each constructor takes the next value, so ids follow
     * creation order.
     */
    private static long lastId = 0;
    private long id;
    private String name;
    /**
     * Pesticide name to amount on the whole resource; getPesticides hands out this map itself, so
     * changes a caller makes affect this resource.
     */
    private HashMap<String, Double> pesticides;
    public double amount;
    public double energyContent;
    public double density;
    
    /**
     * The amount in the map must be a Double, and the energy content comes from the Config
     * parameter named after the resource followed by _metabolizableEnergy.
     */
    public Resource(HashMap<String, Object> parameters){ 
        name = (String) parameters.get("name");
        id = lastId++;
        pesticides = new HashMap<String, Double>();
        amount = (Double) parameters.get("amount");
        energyContent = (Double) Config.getParameter(name + "_metabolizableEnergy");
	density = 0.0;
    }
    
    public Resource(String name, double amount, double energyContent){
        id = lastId++;
        this.name = name;
        this.amount=amount;
        pesticides = new HashMap<String, Double>();
        this.energyContent = energyContent;
	density = 0.0;
    }
    
    /**
     * Splits this resource into two.
     * @param amount amount to split from this resource.
     * @return a new resource with the given amount of the base resource, plus all pesticides proportional.
     */
    public Resource splitResource(double amount){
        // Partial split: taking 30 from 100 that carries 10 of a pesticide gives proportion 0.3,
        // which leaves 70 with 7 here and returns 30 with 3, so the totals are kept.
        if (amount < this.amount){
            double proportion = amount/this.amount;
            this.amount = this.amount - amount;
            Resource res = new Resource(this.name, amount, this.energyContent);
            double pesticideAmount, originalPesticideAmount;
            for(String pesticide: this.pesticides.keySet()){
                originalPesticideAmount = pesticides.get(pesticide);
                pesticideAmount = proportion * originalPesticideAmount;
                originalPesticideAmount = originalPesticideAmount - pesticideAmount;
                this.pesticides.put(pesticide, originalPesticideAmount);
                res.addPesticide(pesticide, pesticideAmount);
            }
            return res;
        } else {
            // Asking for the whole amount or more hands over everything: the new resource takes
            // the full amount and all residues, and this one is left with zero and none.
            amount = this.amount;
            this.amount = 0;
            Resource res = new Resource(this.name, amount, this.energyContent);
            for (String pesticide: this.pesticides.keySet()){
                res.addPesticide(pesticide, this.pesticides.get(pesticide));
            }
            this.pesticides.clear();
            return res;
        }
    }
    
    /**
     * Like splitResource but leaves this resource as it is: the copy holds the requested amount,
     * capped at the current one, with each residue scaled by amount / this.amount, e.g. 30 of 100
     * carries 0.3 of each.
     */
    public Resource shareResource(double amount){
        if (amount < this.amount){
            double proportion = amount/this.amount;
            Resource res = new Resource(this.name, amount, this.energyContent);
            for (String pesticide: this.pesticides.keySet()){
                res.addPesticide(pesticide, proportion * getPesticideAmount(pesticide));
            }
            return res;
        } else{
            amount = this.amount;
            Resource res = new Resource(this.name, amount, this.energyContent);
            for (String pesticide: this.pesticides.keySet()){
                res.addPesticide(pesticide, getPesticideAmount(pesticide));
            }
            return res;
        }
    }
    
    /**
     * Sets the amount of a pesticide on the resource, replacing any previous amount.
     * The amount is for the whole resource.
     * @param name Name of the Pesticide.
     * @param amount Amount of the pesticide.
     */
    public void addPesticide(String name, Double amount){
        pesticides.put(name, amount);
    }
    
    public HashMap<String, Double> getPesticides(){
        return pesticides;
    }
    
    /**
     * One step of exponential decay, multiplying each residue by 0.5^(1 / halfLife), so with a
     * half life of 2 about 70.7% remains after one call and half after two. A half life of zero or
     * less sets the residue to zero, so it is then dropped.
     */
    public void decayPesticides(){
	Iterator<Map.Entry<String, Double>> iterator = pesticides.entrySet().iterator(); 
	while (iterator.hasNext()){
	    Map.Entry<String, Double> pesticide = iterator.next();
	    Double newAmount;
	    if ((Double) Config.getParameter(pesticide.getKey() + "_fieldHalfLife") > 0){
	        newAmount = (pesticide.getValue() * Math.pow(0.5, 1/(Double) Config.getParameter(pesticide.getKey() + "_fieldHalfLife"))); // half life
	    } else {
		newAmount = 0.0;
	    }
	    // Dividing the residue by amount / 1000 gives the figure compared with the
	    // _minimumDetectableMgPerKgFood limit, and an entry at or below the limit is removed
	    // through the iterator.
	    if (newAmount/(amount/1000) <= (Double) Config.getParameter(pesticide.getKey() + "_minimumDetectableMgPerKgFood")){
		iterator.remove();
	    } else{
		// Putting a new value for a key already in the map does not change its structure, so the
		// iteration can go on.
		pesticides.put(pesticide.getKey(), newAmount);
	    }
	}
    }
    
    /**
     * Scales every residue by proportion, e.g. 0.5 halves them, and drops those that fall to the
     * detection limit under the same test as decayPesticides.
     */
    public void modifyPesticides(double proportion){
	Iterator<Map.Entry<String, Double>> iterator = pesticides.entrySet().iterator(); 
	while (iterator.hasNext()){
	    Map.Entry<String, Double> pesticide = iterator.next();
	    Double newAmount = (pesticide.getValue() * proportion);
	    if (newAmount/(amount/1000) <= (Double) Config.getParameter(pesticide.getKey() + "_minimumDetectableMgPerKgFood")){
		iterator.remove();
	    } else{
		pesticides.put(pesticide.getKey(), newAmount);
	    }
	}
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    // Hashed by id, so that sets of resources iterate in the same order in every run of a seed.
    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    /**
     * Returns the larger of the stored density and amount / size, so density 0 with amount 50 over
     * size 10 gives 5.
     */
    public double getDensity(double size) {
        if (density > amount/size) {
            return density;
        } else {
            return amount/size;
        }
    }
    
    /**
     * Builds one row keyed by the base keys plus id, and adds one nested signature per pesticide
     * in the table named by Resource_pesticideTableName, keyed by the base keys plus id and
     * pesticide. Text values are wrapped in single quotes here because Observer pastes them into
     * SQL as they are.
     */
    @Override
    public Signature getSignature(){
        Signature mySignature = new Signature(this);
        mySignature.addPrimitiveField("id", "bigint", Long.toString(id));
        mySignature.addPrimitiveField("name", "text", "'" + name + "'");
        mySignature.addPrimitiveField("amount", "double precision", Double.toString(amount));
        mySignature.addPrimitiveField("energyContent", "double precision", Double.toString(energyContent));
        mySignature.addPrimaryKey("id");
        for (String pesticide : pesticides.keySet()){
            Signature pestSignature = new Signature(this);
            pestSignature.setTableName((String)Config.getParameter("Resource_pesticideTableName"));
            pestSignature.addPrimitiveField("id", "bigint", Long.toString(id));
            pestSignature.addPrimitiveField("pesticide", "text", "'" + pesticide + "'" );
            pestSignature.addPrimitiveField("amount", "double precision", Double.toString(pesticides.get(pesticide)));
            pestSignature.addPrimaryKey("id");
            pestSignature.addPrimaryKey("pesticide");
            mySignature.addInternalObject(pestSignature);
        }
        return mySignature;
    }
    
    /**
     * Unboxes the stored amount, so callers pass only names taken from the map's own keys.
     */
    private double getPesticideAmount(String pesticide){
		return pesticides.get(pesticide);
    }
}
