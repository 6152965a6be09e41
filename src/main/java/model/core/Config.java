package model.core;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;

/**	Contains pertinent information to initialise the entire model.  Singleton Class.
 * The Config class reads input from the configuration file, and distributes it to
 * all the other classes.
 */
public class Config {
	private final Random mainGenerator;
	private static Config configuration = null;
	/**
	 * The parameter dictionary.
	 */
	private HashMap<String, Object> parameterList = new HashMap<String, Object>();

	/**
	 * Initialise the configuration file.  Can be called only once per model execution,and will
	 * do absolutely nothing if the configuration has already been initialised.
	 * @param configFile
	 * @return Returns true if the configuration was initialised, and false otherwise.
	 */
	public static boolean initialise(String configFile) {
		// The first call wins. Later calls leave the existing parameters and generator unchanged
		// and return false.
		if (configuration == null) {
			configuration = new Config(configFile);
			Calendar time = new GregorianCalendar();
			// startTime is the current time in milliseconds plus a five-digit draw from the main
			// generator, e.g. "1700000000000_00421". Runs that start in the same millisecond can
			// still get different keys.
			configuration.parameterList.put("startTime",
					time.getTimeInMillis() + "_"
							+ String.format("%05d",
									configuration.mainGenerator.nextInt(10000)));
			configuration.parameterList.put("configurationFile", configFile);
			return true;
		}
		return false;
	}

	/**
	 * This method returns the generator.  Whatever is allowed to have
	 * access to a generator may have access to a call to this method.
	 * @return Returns a reference to the random number generator.
	 */
	public static Random getGenerator() {
		// Throws NullPointerException if initialise has not been called yet.
		return configuration.mainGenerator;
	}

	/**
	 * Returns the configuration parameter parameter. Returns a reference only to
	 * the parameter.  Changes to this object MAY affect the initial
	 * conditions. :-o :-o :-o
	 * @param parameter
	 * @return If the parameter is not found on parameterList returns null.
	 */
	public static Object getParameter(String parameter) {
		// Both failure cases return null after printing. Callers that cast and unbox the result
		// will then throw NullPointerException.
		if (configuration != null) {
			if (configuration.parameterList.containsKey(parameter)) {
				return configuration.parameterList.get(parameter);
			} else {
				System.out.println("Error: Parameter " + parameter
						+ " not found on parameterList");
				return null;
			}
		} else {
			System.out.println("Error: Configuration not initialised.");
			return null;
		}
	}

	/**
	 * Returns a shallow copy of the HashMap. Altering the returned list will not affect the
 configuration.
	 * @return
	 */
	public static HashMap<String, Object> getParameterList() {
		HashMap<String, Object> copy = new HashMap<String, Object>();
		
		// The copy is shallow. Lists, maps and calendars inside it are the same objects as in the
		// configuration, so changing them changes the configuration too.
		copy.putAll(configuration.parameterList);
		
		return copy;
	}

	/**
	 * Checks whether it belongs to be the pesticide year.
	 * @param pesticide
	 * @param name
	 * @return
	 */
	public static boolean checkIfPesticideApplicationYear(String pesticide, String name) {
		// No year is treated as an application year until Config_burnin whole years have passed
		// since World_startDate.
		if (World.getDate().get(GregorianCalendar.YEAR) - 
				((GregorianCalendar) getParameter("World_startDate")).get(GregorianCalendar.YEAR)
				>= ((Integer)getParameter("Config_burnin")).intValue()) {
			// If a pesticide entry has no "year" key, it applies in every year after the burn-in.
			// If the pesticide or the name_pesticide map is missing, this throws instead.
			if (((HashMap<String,Integer>)
					((HashMap)getParameter(name+"_pesticide")).get(pesticide))
					.get("year") == null) return true;
			if (World.getDate().get(GregorianCalendar.YEAR) == 
				((HashMap<String,Integer>)
				((HashMap)getParameter(name+"_pesticide")).get(pesticide))
				.get("year")
				.intValue()) { return true; }
			else { return false; }
		} else { return false; }
	}
	
	/**
	 * Returns the length of the given day in time steps.
	 */
	public static int getDayLength(Calendar date) {
		// World_dayLength is indexed by day of year minus one, so it needs an entry for every day
		// that can occur, including day 366 in leap years.
		Double dayLength = ((ArrayList<Double>) getParameter("World_dayLength")).get(date.get(GregorianCalendar.DAY_OF_YEAR) - 1);
		// Day lengths are written as hours.minutes, not decimal hours, so 14.30 means 14 h 30 min:
		// 14*60 + 0.30*100 = 870 minutes. With a time factor of 10 that rounds to 87 time steps.
		double dayMinutes = Math.floor(dayLength) * 60 + (dayLength - Math.floor(dayLength)) * 100;
		return (int) Math.round(dayMinutes / (Integer)getParameter("Config_timeFactor")); //How long the day has is converted to minutes, 
					//and the time factor converts that to number of time steps in a day.
					//e.g., if it is 1, it will mean that in a day there are that many minutes.
	}
	
	/**
	 * Will get you the length of the real real day
	 */
	public static double getRealDayLength(Calendar date) {
		return ((ArrayList<Double>) getParameter("World_dayLength")).get(date.get(GregorianCalendar.DAY_OF_YEAR) - 1);
	}
	
	/**
	 * Will get you the longest real day
	 */
	public static double getLongestDayRealLength() {
		return Collections
				.max(((ArrayList<Double>) getParameter("World_dayLength")));
	}
	
	/**
	 * Will get you the longest day
	 */
	public static int getLongestDayLength() {
		double dayLength = Collections
				.max(((ArrayList<Double>) getParameter("World_dayLength")));
		// Same hours.minutes decoding as getDayLength, applied to the longest entry of
		// World_dayLength.
		double dayMinutes = Math.floor(dayLength) * 60 + (dayLength - Math.floor(dayLength)) * 100;
		return (int) Math.round(dayMinutes / (Integer)getParameter("Config_timeFactor"));
	}
	
	public static String getLogInfo() {
		// add to the description of the LG file some information about the
		// parameters from the configuration file
		String info = "\n configuration number: "
				+ (String) Config.getParameter("configurationName");
		info = info + "\n Run start time: " + Config.getParameter("startTime");
		info = info + "\n date: "
				+ Integer.toString(World.getDate().get(GregorianCalendar.YEAR))
				+ "-"
				// note that integer 0 is january therefore we need to 1 to see
				// what actual month it is
				+ Integer.toString(World.getDate().get(
						GregorianCalendar.MONTH) + 1)
				+ "-"
				+ Integer.toString(World.getDate().get(
						GregorianCalendar.DAY_OF_MONTH));
		return info;
	}
	
	/**
	 * This method returns the number of adult individuals that emigrate because of density dependence
	 */
	public static int getDensityDependentEmigration() {
		int adults = World.Instance().getNumberOfAdultsAndNests()[0] ;
		// Rounds up, so any positive fraction applied to at least one adult gives at least one
		// emigrant.
		return (int) Math.ceil( adults * (Double) Config.getParameter("Config_densityDependentMigration") );		
	}

	/**	Each Config is associated with a specific java.util.Random generator.  This JRG defines the 'local reality' of the model
	 * in this particular execution.  There can be only one call to the Config constructor.  Any subsequent calls will have absolutely no
	 * effect.
	 * @param fileName
	 */
	private Config(String fileName) {
		// The file is read before the generator is created. A missing or unreadable file still
		// produces a Config, holding only whatever parameters were read before the failure.
		readParameters(fileName);
		// A seed given in the file takes priority; otherwise one is drawn, so the seed is always
		// present and the generator always comes from it.
		if(parameterList.get("World_randomSeed") == null){
			parameterList.put("World_randomSeed", new Random().nextLong());
		}
		mainGenerator = new Random((Long) parameterList.get("World_randomSeed"));
	}

	/**	This method reads from the configuration file and initialises the attributes.
	 * @param filename
	 */
	@SuppressWarnings("unchecked")
	private void readParameters(String filename) {
		BufferedReader in = null;

		try {
			in = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out
					.println("Configuration file not found. Aborting reading.");
			return;
		}

		String line;
		double realValue = 0;
		int intValue = 0;
		long longValue = 0;
		Integer lineNumber = 0;

		try (BufferedReader reader = in) {
			while ((line = in.readLine()) != null) {
				Scanner myScanner = new Scanner(line);
				lineNumber++;
				if (myScanner.hasNext()) {
					String name = myScanner.next();
					// The line is skipped only when its first token starts with "#". Blank lines
					// and lines with a name but no type are also ignored without any message.
					if (!name.startsWith("#")) {
						if (myScanner.hasNext()) {
							String type = myScanner.next();
							if (type.equalsIgnoreCase("double")) {
								if (myScanner.hasNextDouble()) {
									realValue = myScanner.nextDouble();
									// A name that appears again overwrites the earlier value. The
									// "description" type is the only exception, because it merges
									// its entries.
									parameterList.put(name, realValue);
								} else {
									System.out
											.println("Error: missing double value.");
									System.out.println("Variable: " + name
											+ " line number: "
											+ lineNumber.toString() + ".");
								}
							} else if (type.equalsIgnoreCase("integer")) {
								if (myScanner.hasNextInt()) {
									intValue = myScanner.nextInt();
									parameterList.put(name, intValue);
								} else if (myScanner.hasNext()) {
									String value = myScanner.next();
									// The literal "null" stores the key with a null value.
									// containsKey then succeeds and getParameter returns null. Any
									// other non-numeric token is dropped without a message.
									if (value.equalsIgnoreCase("null"))
										parameterList.put(name, null);
								} else {
									System.out
											.println("Error: missing integer value.");
									System.out.println("Variable: " + name
											+ " line number: "
											+ lineNumber.toString() + ".");
								}
							} else if (type.equalsIgnoreCase("long")) {
								if (myScanner.hasNextLong()) {
									longValue = myScanner.nextLong();
									parameterList.put(name, longValue);
								} else if (myScanner.hasNext()) {
									String value = myScanner.next();
									if (value.equalsIgnoreCase("null"))
										parameterList.put(name, null);
								} else {
									System.out
											.println("Error: missing long value.");
									System.out.println("Variable: " + name
											+ " line number: "
											+ lineNumber.toString() + ".");
								}
							} else if (type.equalsIgnoreCase("string")) {
								if (myScanner.hasNext()) {
									parameterList
											.put(name, myScanner.next());
								} else {
									System.out
											.println("Error: missing string value.");
									System.out.println("Variable: " + name
											+ " line number: "
											+ lineNumber.toString() + ".");
								}
							} else if (type.equalsIgnoreCase("list_of_doubles")) {
								if (myScanner.hasNext()) {
									String listElements = myScanner.next();
									ArrayList<Double> doubleList = new ArrayList<Double>();
									Scanner listScanner = new Scanner(listElements)
										.useDelimiter(",");
									// Reading stops at the first element that is not a number.
									// "1.5,x,2" gives [1.5].
									while (listScanner.hasNextDouble()) {
										doubleList.add(new Double(listScanner
												.nextDouble()));
									}
									parameterList.put(name, doubleList);
								}
								
							} else if (type.equalsIgnoreCase("list_of_integers")) {
								if(myScanner.hasNext()) {
									String listElements = myScanner.next();
									ArrayList<Integer> integerList = new ArrayList<Integer>();
									Scanner listScanner = new Scanner(listElements)
										.useDelimiter(",");
									while (listScanner.hasNextInt()) {
										integerList.add(new Integer(listScanner.nextInt()));
									}
									parameterList.put(name, integerList);
								}
							} else if (type.equalsIgnoreCase("list_of_strings")) {
								if(myScanner.hasNext()) {
									String listElements = myScanner.next();
									ArrayList<String> stringList = new ArrayList<String>();
									Scanner listScanner = new Scanner(listElements)
										.useDelimiter(",");
									while(listScanner.hasNext()) {
										String element = listScanner.next();
										// The literal "null" becomes a null element, so the list
										// keeps its length.
										if(element.equalsIgnoreCase("null")) element = null;
										stringList.add(element);
									}
									parameterList.put(name, stringList);
								}
							} else if (type.equalsIgnoreCase("list_of_dates")) {
								if (myScanner.hasNext()) {
									String listElements = myScanner.next();
									ArrayList<GregorianCalendar> dateList = new ArrayList<GregorianCalendar>();
									Scanner listScanner = new Scanner(listElements)
										.useDelimiter(",");
									while (listScanner.hasNext()) {
										Scanner dateScanner = new Scanner(listScanner.next()).useDelimiter("-");
										ArrayList<Integer> integerList = new ArrayList<Integer>();
										if (dateScanner.hasNextInt()) {
											while(dateScanner.hasNextInt()) {
												integerList.add(new Integer(dateScanner.nextInt()));
											}
											// A two-part date is month-day and gets year 0 in the
											// GregorianCalendar. Parts with any other count are
											// skipped.
											if (integerList.size() == 3) {
												dateList.add(new GregorianCalendar(
														integerList.get(0),
														integerList.get(1) - 1,
														integerList.get(2)));	
											} else if (integerList.size() == 2) {
												// month-day without a year
												dateList.add(new GregorianCalendar(
														0,
														integerList.get(0) - 1,
														integerList.get(1)));
											}
										} else if (dateScanner.hasNext()) {
											String value = dateScanner.next();
											// A "null" element replaces the whole list with null.
											// A later parseable date then throws
											// NullPointerException when it is added.
											if (value.equalsIgnoreCase("null")) dateList = null;
										}
									}
									parameterList.put(name, dateList);
								}
							} else if (type.equalsIgnoreCase("boolean")) {
								if (myScanner.hasNext()) {
									String value = myScanner.next();
									if (value.compareToIgnoreCase("true") == 0)
										parameterList.put(name, true);
									else if (value.compareToIgnoreCase("false") == 0)
										parameterList.put(name, false);
									else {
										System.out
												.println("Error: Illegal value for boolean variable.");
										System.out.println("Variable: " + name
												+ " line number: "
												+ lineNumber.toString() + ".");
									}
								}							
							} else if (type.equalsIgnoreCase("date")) {
								if (myScanner.hasNext()) {
									String listElements = myScanner.next();
									ArrayList<Integer> integerList = new ArrayList<Integer>();
									Scanner listScanner = new Scanner(listElements)
											.useDelimiter("-");
									while (listScanner.hasNextInt()) {
										integerList.add(new Integer(listScanner.nextInt()));
									}
									// Fewer than three numeric parts makes the get calls throw
									// IndexOutOfBoundsException. That exception is not caught
									// here.
									parameterList.put(name, new GregorianCalendar(
											integerList.get(0),
											integerList.get(1) - 1,
											integerList.get(2)));
								}
							} else if (type.equalsIgnoreCase("distribution_of_integers")) {
								// The text is read as value,probability pairs. Each key is the
								// running sum of the probabilities, so "1,0.2,2,0.8" maps 0.2 to 1
								// and 1.0 to 2. Equal running sums overwrite each other.
								TreeMap<Double, Integer> cumulativeDistribution = 
										new TreeMap<Double, Integer>();
								double cumulativeProbability = 0.0;
								// next() here has no hasNext guard, so a line with no value throws
								// NoSuchElementException.
								Scanner newScanner = 
									new Scanner(myScanner.next())
										.useDelimiter(",");
								while (newScanner.hasNextInt()) {
									intValue = newScanner.nextInt();
									if (newScanner.hasNextDouble()) {
										cumulativeProbability += newScanner.nextDouble();
										cumulativeDistribution.put(new Double(cumulativeProbability), new Integer(intValue));
									}
									else {
										System.out
												.println("Error: Missing probability value in integer distribution.");
										System.out.println("Variable: " + name
												+ " line number: "
												+ lineNumber.toString() + ".");
										break;
									}
								}
								parameterList.put(name, cumulativeDistribution);
							} else if (type.equalsIgnoreCase("distribution_of_doubles")) {
								TreeMap<Double, Double> cumulativeDistribution = 
									new TreeMap<Double, Double>();
								double cumulativeProbability = 0.0;
								Scanner newScanner = 
									new Scanner(myScanner.next())
										.useDelimiter(",");
								while (newScanner.hasNextDouble()) {
									realValue = newScanner.nextDouble();
									if (newScanner.hasNextDouble()) {
										cumulativeProbability += newScanner.nextDouble();
										cumulativeDistribution.put(new Double(cumulativeProbability), new Double(realValue));
									} else { 
										System.out
											.println("Error: Missing probability value in integer distribution.");
										System.out.println("Variable: " + name
												+ " line number: "
												+ lineNumber.toString() + ".");
										break;
									}
								}
								parameterList.put(name, cumulativeDistribution);
							} else if (type.equalsIgnoreCase("description")) {
								if (myScanner.hasNext()) {
									String listElements = myScanner.next();
									HashMap<String,HashMap<String,Object>> descriptions = 
											new HashMap<String,HashMap<String,Object>>();
									// Repeated lines with the same name add entries to one map
									// keyed by the first comma field, rather than replacing it.
									if (parameterList.containsKey(name))
									{
										descriptions = (HashMap<String,HashMap<String,Object>>) parameterList
											.get(name);
									}
									Scanner listScanner = new Scanner(listElements).useDelimiter(",");
									String listName = listScanner.next();
									HashMap<String,Object> listContent 
										= new HashMap<String,Object>();
									if (listScanner.hasNext()) {
										// The rest of the comma-separated token is read as
										// key,type,value triples, e.g. "a,rate,double,0.5" gives
										// {rate=0.5} under "a".
										listContent = lineToMap(listScanner.next(), listScanner);
									}
									
									descriptions.put(listName, listContent);
									
									// A first field of "null" sets the whole parameter to null,
									// dropping any entries merged from earlier lines.
									if (listName.equalsIgnoreCase("null")) parameterList.put(name, null);
									else parameterList.put(name, descriptions);																
								}
							} else {
								// An unknown type is reported and the line skipped. Reading
								// continues with the next line.
								System.out.println("Error: Unrecognised parameter type.");
								System.out.println(type);
								System.out.println("Variable: " + name
										+ " line number: "
										+ lineNumber.toString() + ".");
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out
					.println("IOException during reading of configuration file. Aborting.");
			// An I/O error keeps the parameters read up to that point. The reader is closed on
			// either path.
			return;
		}
	}

	/**
	 * Reads alternating keys, types and values from the scanner into a map,
	 * starting with the given key.
	 * @param firstWord
	 * @param myScanner
	 * @return
	 */
	public static HashMap<String,Object> lineToMap(
			String firstWord, Scanner myScanner) {
		HashMap<String,Object> map 
			= new HashMap<String,Object>();
		String type;
		// The loop takes a type, then a value for the current key, then the next key. A key with
		// no recognised value adds no entry.
		while (myScanner.hasNext()) {																				
			type = myScanner.next();																									
			if (type.compareToIgnoreCase("double") == 0) {																	
				if (myScanner.hasNextDouble()) {																					
						map.put(firstWord, new Double(myScanner.nextDouble()));							
				}																										
			}																											
			else if (type.compareToIgnoreCase("integer") == 0) {														
				if (myScanner.hasNextInt()) {																		
						map.put(firstWord, new Integer(myScanner.nextInt()));				
				}																										
			}																											
			else if (type.compareToIgnoreCase("string") == 0) {																
				if (myScanner.hasNext()) {																					
						map.put(firstWord, myScanner.next());										
				}																										
			}																											
			else if (type.compareToIgnoreCase("list_of_doubles") == 0) {													
				if (myScanner.hasNext()) {																		
					String listElements = myScanner.next();												
					ArrayList<Double> doubleList = new ArrayList<Double>();										
					Scanner listScanner = new Scanner(listElements)														
							.useDelimiter(",");															
					while (listScanner.hasNextDouble()) {															
						doubleList.add(new Double(listScanner.nextDouble()));							
					}																									
					map.put(firstWord, doubleList);										
				}																										
			}																											
			else if (type.compareToIgnoreCase("list_of_integers") == 0) {												
				if(myScanner.hasNext()) {																		
					String listElements = myScanner.next();												
					ArrayList<Integer> integerList = new ArrayList<Integer>();									
					Scanner listScanner = new Scanner(listElements)														
							.useDelimiter(",");															
					while (listScanner.hasNextInt()) {															
						integerList.add(new Integer(listScanner.nextInt()));						
					}																									
					map.put(firstWord, integerList);										
				}																										
			}																											
			else if (type.compareToIgnoreCase("list_of_strings") == 0) {														
				if(myScanner.hasNext()) {																		
					String listElements = myScanner.next();												
					ArrayList<String> stringList = new ArrayList<String>();									
					Scanner listScanner = new Scanner(listElements)														
							.useDelimiter(",");															
					while(listScanner.hasNext()) {															
						// Unlike the top-level parser, "null" stays a plain string here.
						stringList.add(listScanner.next());							
					}																									
					map.put(firstWord, stringList);										
				}														
			}																											
			else if (type.compareToIgnoreCase("boolean") == 0) {														
				if (myScanner.hasNext()) {																		
					String value = myScanner.next();														
					if (value.compareToIgnoreCase("true") == 0)												
						map.put(firstWord, true);										
					else if (value.compareToIgnoreCase("false") == 0)										
						map.put(firstWord, false);										
					else {																								
						System.out.println("Error: Illegal value for boolean variable.");			
					}																									
				}																										
			}																											
			else {																										
				System.out.print(type);																					
				System.out.println("Unrecognised parameter type.");														
			}																											
			if (myScanner.hasNext()) {																						
				firstWord = myScanner.next();																		
			}																											
		}
		return map;
	}
}
