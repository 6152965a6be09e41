package model.core;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import model.skylark.SkylarkFactory;
import model.skylark.SkylarkLandscapeUnit;
import model.woodpigeon.WoodpigeonFactory;

/**
 * Singleton holding the landscape, the agents and the simulation clock.
 */

public class World implements Observable{
	public static final boolean verificationMode = false;

	private static final Logger logger = getLogger();
	private HashSet<LandscapeUnit> landscapeUnits;	/// Contains all of the LandscapeUnits of the simulation
	private static World instance = null;	/// Singleton, only instance of the World
	private Calendar date;			 	/// Current date
	private Calendar apocalypse;       /// Maximum date in the simulation
	private ConcurrentHashMap<Long, Agent> agents;             /// Stores all of the agents of the simulation
	private HashSet<Observer> observers;
	public final SpeciesFactory speciesFactory;
	private boolean rain;
	private final LinkedList<Agent> runningAgents;
	
	public static World Instance(){
		return instance;
	}
	
	/**
	 * Logging is disabled: no logger is created.
	 * @return null
	 */
	private static Logger getLogger(){
		return null;
	}
	
	/**
	 * Logging is disabled; nothing is logged.
	 * @return false
	 */
	public static boolean log(Level level, String msg, String logInfo){
		return false;
	}
	
	/**
	 * Logging is disabled; nothing is logged.
	 * @return false
	 */
	public static boolean log(Level level, String msg, Throwable thrown){
		return false;
	}
	
	/**
	 * Logging is disabled; nothing is logged.
	 * @return false
	 */
	public static boolean log(Level level, String msg, Object[] params){
		return false;
	}
	
	/**
	 * Observers are used only on the first call; later calls return the existing world unchanged.
	 */
	public static World Instance(HashSet<Observer> observers){
		if(instance == null){
			instance = new World(observers);
		}
		
		return instance;
	}
	
	/**
	 * Runs the simulation day by day until the end date or a stop condition is reached.
	 */
	public void run(){
		initialise((String) Config.getParameter("World_initialisationFilename"));
		// The first simulated day is the one after the configured start date, so initialisation
		// counts as happening on the start date.
		this.date.add(GregorianCalendar.DATE, 1);
		
		// All of the agents of the simulation (except luus) are executed in a random order.
		// Because of the large amount of agents, a lot of possible orders of execution exists 
		// and to avoid ordering effects, the order is randomised every day.
		loadAgents();

		// Runs while the date is on or before the end date, while adults remain if
		// World_finishWhenNoAnimals is set, and while adults stay below
		// World_finishWhenMaxAnimals; a value of 0 turns that limit off.
		while(this.date.compareTo(this.apocalypse) <= 0
				&& (((Boolean) Config.getParameter("World_finishWhenNoAnimals") && getNumberOfAdultsAndNests()[0] > 0) 
					|| !(Boolean) Config.getParameter("World_finishWhenNoAnimals"))
				&& (getNumberOfAdultsAndNests()[0] < (Integer) Config.getParameter("World_finishWhenMaxAnimals")
					|| (Integer) Config.getParameter("World_finishWhenMaxAnimals") == 0)){
		
			// check if all agents finished their actions
			checkIfDayFinished();

			// Collect the results of the observers at the end of each day 
			storeResults();

			// The date moves on before dead agents are removed and the weather is drawn, so that
			// both apply to the new day.
			this.date.add(GregorianCalendar.DATE, 1);
			//Remove Dead Agents
			this.removeDeadAgents();
			
			// Weather generation
			if(((String) Config.getParameter("World_speciesName")).equalsIgnoreCase("skylark")){
				// Weather is a two-state Markov chain and only the skylark model uses it; other
				// species keep rain false.
				selectWeather();
			}	
			
			loadAgents();
		}
		
		// Forcing the close of files written by observers
		for(Observer observer : observers) {
			observer.shutdown();
		}
	}
	
	private void loadAgents(){
		for(LandscapeUnit unit : this.landscapeUnits){
			unit.makeUnfinished();
		}
		this.runningAgents.addAll(this.landscapeUnits);
		
		ArrayList<Agent> agentList = new ArrayList<Agent>();
		agentList.addAll(this.agents.values());

		int count = agentList.size();
		// Picks a random remaining agent and removes it, which gives a uniformly shuffled order;
		// each removal from the ArrayList costs linear time.
		while(count > 0){
			int index = Config.getGenerator().nextInt(count);
			Agent agent = agentList.get(index);
			
			// A unit that is also in the agent map is already queued by the loop above and is
			// skipped here, so it runs once per day.
			if(!this.runningAgents.contains(agent)){
				agent.makeUnfinished();
				this.runningAgents.add(agent);
			}
			
			agentList.remove(index);
			count = agentList.size();
		}
	}
	
	private void checkIfDayFinished(){
		// check if all agents are finished
		while(!this.runningAgents.isEmpty()){
			// An agent whose run returns false is added back to the tail, so this loop ends only
			// when every agent has returned true.
			executeAgent(this.runningAgents.poll());
		}
	}

	/**
	 * @return a copy of the current date of the simulation
	 */
	public static Calendar getDate(){
		// A clone is returned so callers cannot move the simulation clock forward.
		return (Calendar)Instance().date.clone();
	}

	/**
	 * 
	 * @param time: The time since which we want to calculate the difference
	 * @return the number of days since birth
	 */
	public static int calculateDateDifference(Calendar time){
		long today = getDate().getTimeInMillis();
		long birth = time.getTimeInMillis();
		long diff = today-birth;
		
		// Whole days are truncated: 36 hours gives 1. Across a daylight-saving change a day can be
		// shorter than 24 hours, so the count may come out one lower.
		return Long.valueOf(diff / (24 * 60 * 60 * 1000)).intValue();	
	}
			
	/**
	 * returns a random LandscapeUnit object from the simulation
	 */
	public static LandscapeUnit getRandomLandscapeUnit(){
		Object[] fields = instance.landscapeUnits.toArray();
		// Throws if no landscape units are loaded, because nextInt(0) is not allowed.
		int randomField = Config.getGenerator().nextInt(fields.length);
		return (LandscapeUnit)fields[randomField];
	}
	
	public Calendar getApocalypse(){
		return (Calendar)this.apocalypse.clone();
	}
	
	public Agent getAgent(long id){
		return this.agents.get(id);
	}
	
	public void addAgent(Agent a){
		this.agents.put(a.getId(), a);
	}
	
	public void activateAgent(Agent a){
		// contains on a LinkedList is a linear scan; it keeps an agent from being queued twice.
		if(!this.runningAgents.contains(a)){
			this.runningAgents.add(a);
		}
	}
	
	private void executeAgent(Agent a){
		if(!a.run()){
			//If the run method of the agent does not finish,
			//it goes into the back of the queue to wait further.
			activateAgent(a);
		}
	}
	
	public Set<LandscapeUnit> getLandscapeUnits(){
		return Collections.unmodifiableSet(this.landscapeUnits);
	}
	
	public boolean getRain(){
		return this.rain;
	}

	@Override
	public Signature getSignature(){
		Signature mySignature = new Signature(this);
		mySignature.addPrimitiveField("numberOfAgents", "integer", String.valueOf(this.agents.size()));
		int[] adultsAndNests = this.getNumberOfAdultsAndNests();
		mySignature.addPrimitiveField("numberOfAdults", "integer", Integer.toString(adultsAndNests[0]));
		mySignature.addPrimitiveField("numberOfNests", "integer", Integer.toString(adultsAndNests[1]));
		if(((String)Config.getParameter("World_speciesName")).equalsIgnoreCase("skylark")){
			mySignature.addPrimitiveField("rain", "Boolean", Boolean.toString(rain));
		}
		return mySignature;
	}
	
	public int[] getNumberOfAdultsAndNests(){
		int adults = 0;
		int nests = 0;
		for(Agent a : this.agents.values()){
			Class<?> currentClass = a.getClass();

			// Walks up the class chain by simple name: a class named Animal counts as an adult and
			// stops the walk. A Nest is counted and the walk goes on, so a class that is both
			// would be counted twice.
			while(currentClass != null){
				if(currentClass.getSimpleName().equalsIgnoreCase("Animal")){
					++adults;
					break;
				}
				if(currentClass.getSimpleName().equalsIgnoreCase("Nest")){
					++nests;
				}
				currentClass = currentClass.getSuperclass();
			}
		}
		
		int[] array = new int[2];
		array[0] = adults;
		array[1] = nests;
		
		return array;
	}

	/****
	 *********************PRIVATE METHODS*************************
	 ****/
	/**
	 * Constructor of the singleton: it sets up the dates, the empty agent map and
	 * landscape unit set, the observers and the species factory.
	 *  
	 * @param observers the observers collecting the results
	 */
	private World(Collection<Observer> observers){
		// integrate logging mechanism
		if(logger != null){
			try{
				// create the logger infrastructure
				String configurationFilename = (String) Config.getParameter("configurationFile");
				
				//keep only the file name, without its path
				if(configurationFilename.contains("/")){
					configurationFilename = configurationFilename.substring(configurationFilename.lastIndexOf("/")+1);
				} else if(configurationFilename.contains("\\")){
					configurationFilename = configurationFilename.substring(configurationFilename.lastIndexOf("\\")+1);
				}
				
				logger.addHandler(new FileHandler(Config.getParameter("World_speciesName") + "_" + Config.getParameter("startTime").toString() + "_" + configurationFilename + "_" + Config.getParameter("configurationName") + ".log"));
			} catch(IOException ex){
				logger.addHandler(new ConsoleHandler());
			}

			// prepare logging
			for(Handler handler : logger.getHandlers()){
				handler.setFormatter(new SimpleFormatter());
			}
			logger.setLevel(Level.WARNING);
		}
		
		this.runningAgents = new LinkedList<Agent>();

		//Set the date to the configured start date
		this.date = (Calendar)((GregorianCalendar)Config.getParameter("World_startDate")).clone();
		// The end date is the start date plus World_length years, e.g. a start in March with
		// length 2 ends in March two years later, and that day is included.
		this.apocalypse = (Calendar)this.date.clone();
		this.apocalypse.add(GregorianCalendar.YEAR,(Integer)Config.getParameter("World_length"));
		//Map of the agents, so that they can be retrieved by ID
		this.agents = new ConcurrentHashMap<Long, Agent>();
		this.landscapeUnits = new HashSet<LandscapeUnit>();
		this.observers = new HashSet<Observer>(observers);
		this.rain = false;
		
		if(((String)Config.getParameter("World_speciesName")).equalsIgnoreCase("skylark")){
			speciesFactory = new SkylarkFactory();
		} else if(((String)Config.getParameter("World_speciesName")).equalsIgnoreCase("woodpigeon")){
			speciesFactory = new WoodpigeonFactory();
		}	else{
			System.out.print("Error: Species not supported yet.");
			// With no factory, any LandscapeUnits or Animals line in initialise throws a
			// NullPointerException.
			speciesFactory = null;
		}
	}
	
	/**
	 * Collects the data from the observers at the end of each day
	 */
	private void storeResults(){
		//Generate a list of everything that has to be observed
		Collection<Observable> observed = new HashSet<Observable>();
		// The world itself is observed along with every agent that is still in the map.
		observed.add(this);
		observed.addAll(this.agents.values());
		
		//Run every observer on the current observable
		for(Observer observer : this.observers){
			observer.observe(observed);
		}
	}

	/**
	 * Defines the weather for the current day. The weather state is dependent
	 * on the previous weather state, thus the information of the day before
	 * is required.
	 */
	private void selectWeather(){
			// Rain tomorrow depends only on whether it rained today:
			// World_rain_probability_after_rain or World_rain_probability_after_sun is the chance
			// of rain.
			if(this.rain){
				if(Config.getGenerator().nextDouble() < (Double)Config.getParameter("World_rain_probability_after_rain")){
					this.rain = true;
				}else{
					this.rain = false;
				}
			}
			else{
				if(Config.getGenerator().nextDouble() < (Double)Config.getParameter("World_rain_probability_after_sun")){
					this.rain = true;
				}else{
					this.rain = false;
				}
			}
	}
	
	/**
	 * Removes all dead agents from the map of agents.
	 */
	private void removeDeadAgents(){
		// Uses the entry iterator's remove, which a ConcurrentHashMap allows while iterating.
		Iterator<Map.Entry<Long, Agent>> iterator = this.agents.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<Long, Agent> entry = iterator.next();
			if(!entry.getValue().getAlive()){
				iterator.remove();
			}
		}
	}
			
	/**
	 * Sets up the simulation by placing the units on the LandscapeModel
	 * @param filename the initialisation file to read
	 */
	private void initialise(String filename){ 
		BufferedReader in = null;
		
		//opening the initialisation file; if the file is not found, then do nothing (defensive programming)
		try{
			in = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException e){
			e.printStackTrace();
			System.out.println("Initialisation file not found. Aborting reading.");
			return;
		}
		
		//the string read from the initialisation file
		String line = null;
		
		//a Scanner object for breaking the line into tokens
		Scanner myScanner = null;

		//a string for storing tokens from string line
		String word = null;
		
		//the current section of the initialisation file 
		String currentSection = null;
		
		
		// used by LandscapeUnits
		ArrayList<Long> landscapeBorderIds = null;
		ArrayList<Long> landscapeBorderLengthIds = null;
		HashMap<String, CropRotation> cropRotationMap = new HashMap<String, CropRotation>();
		
		//reading the initialisation file; the reader is closed at the end or on an error
		try (BufferedReader reader = in) {
			while((line = in.readLine()) != null){
				myScanner = new Scanner(line);
				if(myScanner.hasNext()){
					word = myScanner.next();

					if(!word.startsWith("#")){						// line is not a comment
						if(word.startsWith(":")) {					//change of section
							// Only the leading colon is removed; section names are then compared
							// without regard to case.
							word = word.replaceFirst(":", "");
							currentSection = word;
						} else {									//in-section lines
							// A line that is not a comment and comes before any ":section" header
							// leaves currentSection null and throws here.
							if (currentSection.compareToIgnoreCase("CropRotations") == 0){
								String name = word;
								ArrayList<String> list = new ArrayList<String>();
								while (myScanner.hasNext()){
									list.add(myScanner.next());
								}
								cropRotationMap.put(name, new CropRotation(name, list));
							} else if(currentSection.compareToIgnoreCase("LandscapeUnits") == 0){
								// Called on every LandscapeUnits line, so the CropRotations
								// section must come before this one for the rotations to be seen.
								CropRotation.initialise(cropRotationMap);
								LandscapeUnit lu = speciesFactory.createLandscapeUnit(Config.lineToMap(word, myScanner));
								lu.launchMe();
								this.landscapeUnits.add(lu);
							} else if(currentSection.compareToIgnoreCase("BorderDistances") == 0){
								// The first line of this section is a header of neighbour ids;
								// every later line starts with a unit id followed by one distance
								// per header id.
								if(landscapeBorderIds == null){
									landscapeBorderIds = new ArrayList<Long>();
									landscapeBorderIds.add(Long.valueOf(word));
									while(myScanner.hasNextLong()){
										landscapeBorderIds.add(myScanner.nextLong());
									}
								} else{
									// Units are looked up in the agent map, so each must have been
									// registered there (e.g. by launchMe) before this section is
									// read.
									LandscapeUnit land = (LandscapeUnit) this.agents.get(Long.valueOf(word));
									TreeMap<Double, ArrayList<LandscapeUnit>> borderDistances = new TreeMap<Double, ArrayList<LandscapeUnit>>();
									for(int i = 0;myScanner.hasNextDouble(); ++i){
										// Distances are rounded to whole units before keying, so
										// e.g. 12.4 and 11.6 both become key 12.0 and their units
										// share one list.
										double key = Math.round(myScanner.nextDouble());
										if(!borderDistances.containsKey(key)){
											ArrayList<LandscapeUnit> lands = new ArrayList<LandscapeUnit>();
											// The i-th number on a row is paired with the i-th id
											// of the header row; a row with more numbers than
											// header ids runs past the list and throws.
											lands.add((LandscapeUnit)this.agents.get(landscapeBorderIds.get(i)));
											borderDistances.put(key, lands);
										} else{
											(borderDistances.get(key)).add((LandscapeUnit)this.agents.get(landscapeBorderIds.get(i)));
										}
									}
									land.setBorderDistances(borderDistances);
								}
							} else if(currentSection.compareToIgnoreCase("BorderLengths") == 0){
								// Same layout as BorderDistances: a header of ids, then one row
								// per unit with one length per header id.
								if(landscapeBorderLengthIds == null){
									landscapeBorderLengthIds = new ArrayList<Long>();
									landscapeBorderLengthIds.add(Long.valueOf(word));
									while(myScanner.hasNextLong()){
										landscapeBorderLengthIds.add(myScanner.nextLong());
									}
								} else{
									LandscapeUnit land = (LandscapeUnit) this.agents.get(Long.valueOf(word));
									TreeMap<Double, ArrayList<LandscapeUnit>> borderLengths = new TreeMap<Double, ArrayList<LandscapeUnit>>();
									for(int i = 0;myScanner.hasNextDouble(); ++i){
										// Lengths are rounded like distances, so units with nearly
										// equal border lengths end up in the same bucket.
										double key = Math.round(myScanner.nextDouble());
										if(!borderLengths.containsKey(key)){
											ArrayList<LandscapeUnit> lands = new ArrayList<LandscapeUnit>();
											lands.add((LandscapeUnit)this.agents.get(landscapeBorderLengthIds.get(i)));
											borderLengths.put(key, lands);
										} else{
											(borderLengths.get(key)).add((LandscapeUnit)this.agents.get(landscapeBorderLengthIds.get(i)));
										}
									}
									land.setBorderLengths(borderLengths);
								}
							} else if(currentSection.compareToIgnoreCase("Territories") == 0){
								HashMap<String, Object> parameters = new HashMap<String, Object>();
								long landscapeID = Long.valueOf(word);
								SkylarkLandscapeUnit slu = null;
								for(LandscapeUnit l : this.getLandscapeUnits()){
									if(l.getId() == landscapeID){
										// If no unit has the given id, slu stays null and
										// addTerritory below throws.
										slu = (SkylarkLandscapeUnit)l;
										break;
									}
								}
								parameters.put("id", myScanner.nextInt());
								parameters.put("x", myScanner.nextDouble());
								parameters.put("y", myScanner.nextDouble());
								parameters.put("radiusesAndAreas", new HashMap<Double, HashMap<SkylarkLandscapeUnit, Double>>());
								while(myScanner.hasNextDouble()){
									double radius = myScanner.nextDouble();
									HashMap<SkylarkLandscapeUnit, Double> LUAreas = new HashMap<SkylarkLandscapeUnit, Double>();
									// After a radius, id/area pairs are read while the next token
									// is an integer; a following radius written with a decimal
									// point ends the inner loop. A radius written as a whole
									// number would be read as an id instead.
									while(myScanner.hasNextLong()){
										long luid = myScanner.nextLong();
										double area = myScanner.nextDouble();
										areaLoop:
										for(LandscapeUnit lu : this.getLandscapeUnits()){
											if(lu.getId() == luid){
												LUAreas.put((SkylarkLandscapeUnit)lu, area);
												break areaLoop;
											}
										}
									}
									
									((HashMap<Double, HashMap<SkylarkLandscapeUnit, Double>>)parameters.get("radiusesAndAreas")).put(radius, LUAreas);
								}
								slu.addTerritory(parameters);
							} else if(currentSection.compareToIgnoreCase("Animals") == 0){
								this.speciesFactory.createAnimal(Config.lineToMap(word, myScanner)).launchMe();
							} else if(currentSection.compareToIgnoreCase("AnimalsRandomised") == 0){
								// Adds World_numberOfAnimals animals for each line in this
								// section, with weight and sex left for the factory to decide.
								for(int i = 0; i < (Integer) Config.getParameter("World_numberOfAnimals"); i++){
									HashMap<String, Object> parameters = new HashMap<String, Object>();
									parameters.put("at_initialization", true);
									parameters.put("bodyweight", null);
									parameters.put("sex", null);
									this.speciesFactory.createAnimal(parameters).launchMe();
								}
							}else{
								System.out.println("Unrecognised line. Out of section or wrong section name: " + currentSection);
							}
						}
					}
				}
			}
		} catch (IOException e){
			e.printStackTrace();
			System.out.println("IOException during reading of initialisation file. Aborting.");
			return;
		}
	}
}
