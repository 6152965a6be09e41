package model.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class observes the effects of pesticides on the population
 */
public class EffectObserver extends Observer {

	double populationSize;	
	ArrayList<String> results;
	
	// Method constructor. The resulting method calls the method for the initialisation of the tables
	public EffectObserver(String databaseName) {
		super(databaseName);
		populationSize = 0.0;	
		results = (ArrayList<String>) Config.getParameter("Observer_resultTypes");
		makeTable();
	}
	
	// METHODS APPLIED EVERY DAY THAT THE OBSERVER SAVES RESULTS	
	@Override
	public void observe(Collection<Observable> observed) {
		// In debug mode the general observer also records its results
		if(results.contains("debug")) super.observe(observed);		
				
		// This has to be done once a year, choose a specific day only
		if(World.getDate().get(GregorianCalendar.DAY_OF_YEAR)==((Integer) Config.getParameter("EffectObserver_annualSaveDay")).intValue()){
			double popSizeNow = 0.0;
			double firstyearSizeNow = 0.0;
			for (Observable o : observed) {
				try {
					// Observed objects that are not Animals fail the cast and are skipped, so they
					// count toward neither total.
					Animal a = (Animal) o;
					popSizeNow = popSizeNow + 1.0;
					// Animals laid less than 365 days ago count as first-year individuals. The
					// remainder count as adults.
					if(a.getDaysSinceLaying() < 365)
						firstyearSizeNow = firstyearSizeNow + 1.0;
				} catch (Exception e) {
					
				}
			}

			// The first count is only stored. No row is written, because there is no earlier
			// size to divide by; a run that starts after the save day stores its first count in
			// its second year.
			if(World.getDate().get(GregorianCalendar.YEAR) > 
			((GregorianCalendar) Config.getParameter("World_startDate")).get(GregorianCalendar.YEAR) && this.populationSize > 0) {
				// don't save a result in the first year of observation

				try {
					String update = "INSERT INTO pesticide_effects (starttime, " +     
							"year, " +   											
							"pesticide, " + 																	
							"species, " + 																		
							"effect, " +     																								
							"effect_length, " +																									
							"popsize_change, " +		
							"adults_survival, " +
							"juveniles_peradults, " +
							"proportion_juveniles) " +      											
							"VALUES (" + "'" +  Config.getParameter("startTime") + "', " +       					
							World.getDate().get(GregorianCalendar.YEAR) + ", " + 	
							"'" + ((ArrayList<String>) Config.getParameter("Pesticides")).get(0) + "'" + ", " +		
							"'" + (String) Config.getParameter("World_speciesName") + "'" + ", " +			
							"'" + ((ArrayList<String>) Config.getParameter("Animal_pesticidesEffects")).get(0)+"'"+ ", " + 	
							((Integer) Config.getParameter("Animal_pesticideEffectLength")) + ", " +   
							prepareUpdate(new Double(popSizeNow/this.populationSize)) + ", " +							
							prepareUpdate((popSizeNow-firstyearSizeNow)/this.populationSize) + ", " +
							prepareUpdate(firstyearSizeNow/this.populationSize) + ", " +
							prepareUpdate(firstyearSizeNow/popSizeNow)+ ");";
					addBatch(update);
					executeBatch();
				} catch (SQLException ex) {
					Logger.getLogger(SpecificObserver.class.getName()).log(Level.SEVERE, null, ex);
				}
			} 
			// the population size gets updated
			
			this.populationSize = popSizeNow;
		}
	}
	
	// METHOD TO CREAT THE TABLES
	public void makeTable(){
		try {
			// The key (starttime, year) allows one row per run per year. startTime differs from
			// run to run.
			executeStatement("CREATE TABLE IF NOT EXISTS pesticide_effects (" +
					"starttime text, "
					+ "year integer, "
					+ "pesticide text, "
					+ "species text, "
					+ "effect text, "
					+ "effect_length integer, "
					+ "popsize_change double precision, "
					+ "adults_survival double precision, "
					+ "juveniles_peradults double precision, "
					+ "proportion_juveniles double precision, "
					+ "PRIMARY KEY (starttime, year));");
		} catch (SQLException e) {
			e.printStackTrace();
			if (e.getNextException() != null) {
				(e.getNextException()).printStackTrace();
			}
		}
	}
}
