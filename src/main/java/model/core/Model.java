/*
 * Reads one configuration file path, builds the observers named in the Model_observers list, has
 * them record the run setup, and then starts the World with the whole set. Observers write to the
 * database named by World_dataBaseName. Configuration must be initialised first, because every
 * later lookup goes through Config.
 */
package model.core;

import java.util.ArrayList;
import java.util.HashSet;

import model.skylark.SkylarkCalibrationObserver;
import model.woodpigeon.DisturbanceObserver;
import model.woodpigeon.SensitivityObserver;

public class Model {

	public static void main(String[] args) {
		// Exactly one argument, the configuration file path, is accepted; any other count prints a
		// message and runs nothing.
		if (args.length == 1){
			Config.initialise(args[0]);
			Observer ob = null;
			//create observers and add them to hashset
			HashSet<Observer> observers = new HashSet<Observer>();
			String database = null;
			// Names are matched case-insensitively; "calibration" is accepted only when
			// World_speciesName is skylark.
			for (String s : (ArrayList<String>)Config.getParameter("Model_observers")){
				if (s != null){
					database = (String) Config.getParameter("World_dataBaseName");
					if (s.equalsIgnoreCase("specific")){
						ob = new SpecificObserver(database);			
					}else if(s.equalsIgnoreCase("exposure")){
						ob = new ExposureObserver(database);
					}else if(s.equalsIgnoreCase("effects")){
						ob = new EffectObserver(database);
					}else if(s.equalsIgnoreCase("disturbance")){
						ob = new DisturbanceObserver(database);
					}else if(s.equalsIgnoreCase("debug")){
						ob = new Observer(database);
					}else if(s.equalsIgnoreCase("sensitivity")){
						ob = new SensitivityObserver(database);
					}else if(((String)Config.getParameter("World_speciesName")).equalsIgnoreCase("skylark") && s.equalsIgnoreCase("calibration")){
						ob = new SkylarkCalibrationObserver(database);
					}else{
						System.out.println("Unrecognised model observer: " + s);
					}
					if (ob != null){
						// The HashSet keeps a given observer object only once.
						observers.add(ob);
					}
				}
			}
			if (observers.isEmpty()){
				System.out.println("Model execution without observer.");
			}
			// The calibration observer keeps its own row of the run; one other observer stores
			// the configuration and the initialisation file, once per run.
			Observer recorder = null;
			// HashSet iteration order is unspecified, so the order of Model_observers does not
			// decide which non-calibration observer becomes the recorder.
			for (Observer o : observers){
				if (o instanceof SkylarkCalibrationObserver){
					o.storeConfiguration(args[0]);
				}else if (recorder == null){
					recorder = o;
				}
			}
			if (recorder != null){
				recorder.storeConfiguration(args[0]);
				recorder.storeInitialisation();
			}
			
			// The observer set is handed to World.Instance before run, so every observer is
			// attached from the first step.
			World.Instance(observers).run();
		}else{
			System.out.print("Wrong parameters given. Quitting.");
		}
	}

}
