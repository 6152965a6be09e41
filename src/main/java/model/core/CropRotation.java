package model.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that describes the order which specific crops come. 
 *
 */
public class CropRotation {
	
	private static HashMap<String,CropRotation> prototypes = null;
	private String name;
	private ArrayList<String> cycle;
	private int nextVegetationIndex;
	
	/**
	 * Initialises the prototypes. Necessary to run before creating any new CropRotations
	 * @param prototypes
	 */
	public static void initialise(HashMap<String,CropRotation> prototypes) {
		if (CropRotation.prototypes == null) {
			CropRotation.prototypes = prototypes;
		}
	}
	
	/**
	 * 
	 * @param name - name of the crop rotation
	 * @param cropIndex - index of the current crop
	 */
	public static CropRotation getCropRotation(String name, int cropIndex) {
		// initialise must have run first, and the name must be a known prototype, or this throws
		// NullPointerException. The cycle list is shared with the prototype rather than copied.
		CropRotation crops = prototypes
			.get(name);
		// Each call returns a new object with its own position, so rotations can advance
		// independently.
		CropRotation newCrop = new CropRotation(crops.name, crops.cycle);
		newCrop.nextVegetationIndex = cropIndex;
		return newCrop;
	}
	
	public CropRotation(String name, ArrayList<String> cycle) {
		this.name = name;
		this.cycle = cycle;
	}
	
	/**
	 * Method return the next crop in the rotation.
	 */
	public String getNextVegetation() {
		String next = null;
		// The last element is returned, and then the index wraps to 1, not 0. Element 0 is served
		// only when it is the starting index, so the list is expected to begin with an entry that
		// is used only at the start.
		if(this.nextVegetationIndex < cycle.size()-1) {
			next = cycle.get(this.nextVegetationIndex++);
		} else {
			next = cycle.get(this.nextVegetationIndex);
			this.nextVegetationIndex = 1;
		}
		return next;
	}
	
	public String getNextVegetationName() {
		// Looks ahead without advancing.
		return this.cycle.get(this.nextVegetationIndex);
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getNextVegetationIndex() {
		return this.nextVegetationIndex;
	}
}
