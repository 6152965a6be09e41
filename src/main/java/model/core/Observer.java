/*
 * Writes simulation state into a PostgreSQL database over one JDBC connection and one shared
 * Statement, and also offers static summary statistics over lists of numbers. observe asks each
 * Observable for a Signature, and storeSignature walks that signature and its nested ones depth
 * first. It creates a table the first time its name is seen and queues one INSERT per signature on
 * the shared statement's batch, which observe then sends in one call. The createdTables set
 * remembers table names across calls, so the existence check runs once per name for each Observer.
 * storeConfiguration and storeInitialisation record the run's configuration and initialisation
 * files, and shutdown closes the statement and then the connection, after which neither can be
 * used.
 */
package model.core;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Observer {
    private Connection connection;
    /**
     * Table names that storeSignature has already handled for this Observer; Set.add returning
     * true marks the first sighting, which is the only time the database is asked whether the
     * table exists.
     */
    private HashSet<String> createdTables = new HashSet<String>();
    /**
     * Shared by observe, storeSignature, executeBatch, addBatch, executeStatement and the table
     * creation in storeConfiguration and storeInitialisation, so SQL queued by one caller is sent
     * by whichever caller next runs executeBatch.
     */
    private Statement statement;
    public Observer(String databaseName){
        try {
            // A missing driver is only printed, and the constructor goes on to try the connection
            // regardless.
            Class.forName("org.postgresql.Driver");
        } catch(ClassNotFoundException e){
            e.printStackTrace();
        }
        
        try {            
            // The URL names only a database, so the driver connects with its default host and
            // port.
            connection = DriverManager.getConnection("jdbc:postgresql:" + databaseName);
            statement = connection.createStatement();
        } catch(SQLException e){
            Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, e);
            // an observer without its database could store nothing
            throw new IllegalStateException("No connection to the database " + databaseName, e);
        }
              
    }
    
    /**
     * Gathers the signature trees of all observed objects into the shared batch and sends them
     * with one executeBatch call. An SQLException is logged together with the exception chained to
     * it through getNextException, and nothing is rethrown to the caller.
     */
    public void observe(Collection<Observable> observed){
        try {            
            for(Observable o : observed){
                // A null signature is ignored inside storeSignature, so an observable can return
                // null to be left out of this round.
                storeSignature(o.getSignature(), statement);
            }
            statement.executeBatch();
        } catch(SQLException e){
            Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, e);
            Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, e.getNextException());
        }
    }
    
    /**
     * Closes the statement before its connection; any later call that uses either one gets an
     * SQLException.
     */
    public void shutdown(){
        try {
            statement.close();
            connection.close();
        } catch(SQLException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Looks the table name up in the database metadata and creates the table from the signature's
     * column types and key only when no match is found. executeUpdate runs the CREATE at once
     * rather than batching it, so the table already exists when the queued INSERTs are sent.
     */
    public void ensureTableExists(Signature firstSignature, Statement statement) throws SQLException{
        // The name is used as a metadata pattern, in which _ and % match any character or run of
        // characters.
        ResultSet tables = getTables(firstSignature.getTableName());
        boolean exists = tables.next();
        tables.close();
        if(!exists){
            statement.executeUpdate(generateCreateTableStatement(firstSignature));
        }
    }
    
    /**
     * The parent's INSERT is queued before those of its internal objects, so within one batch a
     * resource row comes before its pesticide rows; a null signature adds nothing.
     */
    public void storeSignature(Signature signature, Statement statement) throws SQLException{
        if(signature != null){
            // add returns false for a name already seen, so the lookup and CREATE happen at most
            // once per table name for this Observer.
            if(createdTables.add(signature.getTableName())){
                ensureTableExists(signature, statement);
            }
                // Only queued here; the row reaches the database when executeBatch runs on the
                // same statement.
                statement.addBatch(generateUpdate(signature));
                for(Signature subSignature : signature.getInternalObjects()){
                    storeSignature(subSignature, statement);
                }
        }
    }
    
    /**
     * Builds an INSERT whose column list and value list both follow the TreeMap's key order, so
     * the n-th column pairs with the n-th value. Values are pasted in as ready SQL literals, which
     * is why text values carry their own quotes; e.g. fields a with value 1 and b with value 'x'
     * on table t give INSERT INTO t (a, b) VALUES (1, 'x');
     */
    public String generateUpdate(Signature signature){
        String update = "INSERT INTO " + signature.getTableName() + " (";
        for(String fieldName : signature.getPrimitiveFields().navigableKeySet()){
            update+=fieldName+", ";
        }
        // Cuts the trailing comma and space; the Signature constructor always adds five fields, so
        // there is always one to cut.
        update = update.substring(0, update.length() - 2);
        update+=") VALUES (";
        for(String fieldName : signature.getPrimitiveFields().navigableKeySet()){
            update+=signature.getPrimitiveFields().get(fieldName)[1]+", ";
        }
        update = update.substring(0, update.length() - 2);
        update+=");";
        return update;
    }
    
    /**
     * Declares each column with the type text from index 0 of its entry and ends with the PRIMARY
     * KEY clause; for a Resource the clause is PRIMARY KEY (startTime, configurationFile, date,
     * id).
     */
    public String generateCreateTableStatement(Signature signature){
        String createTableStatement = "CREATE TABLE IF NOT EXISTS " + signature.getTableName() + " (";
        for(String fieldName : signature.getPrimitiveFields().navigableKeySet()){
            createTableStatement += fieldName + " " + signature.getPrimitiveFields().get(fieldName)[0] + ", ";
        }
        // No separator is added here because the last column already left a trailing comma and
        // space.
        createTableStatement += signature.getPrimaryKey();
        createTableStatement += ");";
        return createTableStatement;
    }
    
    /**
     * Copies the parameters of Config from a file into a database table.
     * @param filename 
     */
    public void storeConfiguration(String filename){
        // Makes sure a four-column text table exists; an error here is only logged and the file is
        // still read.
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            ResultSet tables = metaData.getTables(null, null, (String)Config.getParameter("Observer_configurationTableName"), null);
            boolean exists = tables.next();
            tables.close();
            if(!exists)
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + (String)Config.getParameter("Observer_configurationTableName") + " (starttime text, parameter text, type text, value text);");
        } catch(SQLException e){
            Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, e);
        }
        // Opened outside the try-with-resources so that a missing file can print a message and
        // return before any row is inserted.
        BufferedReader in = null;
        try{
            in = new BufferedReader(new FileReader(filename));
        } catch(FileNotFoundException e){
            e.printStackTrace();
            System.out.println("Configuration file not found. Aborting reading.");
            return;
        } 
        // reader is the same object as in, so the file is closed when this block ends, even if an
        // exception is thrown.
        try (BufferedReader reader = in) {
            String line;
            while((line = in.readLine()) != null){
                // Lines starting with # are skipped, and the hasNext check below skips blank or
                // whitespace-only lines.
                if(!line.startsWith("#")){
                    Scanner myScanner = new Scanner(line);
                    if(myScanner.hasNext()){
                        List<String> values = new ArrayList<String>();
                        // Each row starts with the run's start time, followed by the
                        // whitespace-separated tokens of the line, so a line p int 5 becomes the
                        // values startTime, p, int, 5.
                        values.add(String.valueOf(Config.getParameter("startTime")));
                        while(myScanner.hasNext()){
                            values.add(myScanner.next());
                        }
                        // One ? placeholder per value, e.g. four values give VALUES (?, ?, ?, ?),
                        // and each value is then bound as a string.
                        String update = "INSERT INTO " + (String)Config.getParameter("Observer_configurationTableName") + " VALUES (";
                        for(int i = 0; i < values.size(); i++){
                            update += (i == 0 ? "?" : ", ?");
                        }
                        update += ");";
                        executeParameterised(update, values.toArray(new String[values.size()]));
                    }
                }
            }
            // Deletes any World_randomSeed row taken from the file for this start time and inserts
            // the seed held in Config, so the table ends with exactly one seed row for the run.
            executeParameterised("DELETE FROM " + (String)Config.getParameter("Observer_configurationTableName") + " WHERE starttime = ? AND parameter = 'World_randomSeed';", String.valueOf(Config.getParameter("startTime")));
            // The seed is read from Config as a Long and written as decimal text with the type
            // long.
            executeParameterised("INSERT INTO " + (String)Config.getParameter("Observer_configurationTableName") + " VALUES (?, 'World_randomSeed', 'long', ?);", String.valueOf(Config.getParameter("startTime")), Long.toString(((Long)Config.getParameter("World_randomSeed")).longValue()));
        } catch(IOException e){
            e.printStackTrace();
            System.out.println("IOException during reading of configuration file. Aborting.");
        } catch(SQLException e) {
            Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, e);
        }
    }
    
    /**
     * Prepares sql, binds each value as a string to placeholders 1 to n in order, and runs the
     * update; the number of values must match the number of ? marks. The finally block closes the
     * prepared statement whether or not the update throws.
     */
    private void executeParameterised(String sql, String... values) throws SQLException{
        PreparedStatement prepared = connection.prepareStatement(sql);
        try {
            for(int i = 0; i < values.length; i++){
                prepared.setString(i + 1, values[i]);
            }
            prepared.executeUpdate();
        } finally {
            prepared.close();
        }
    }
    
    /**
     * Stores the initialisation string file as a large object in the database.
     */
    public void storeInitialisation(){
        // Creates the initialisation table on first use, then stores the file named by
        // World_initialisationFilename only if no row with that name exists yet. The file content
        // goes in as a large object, and the row keeps its oid.
        try{
            DatabaseMetaData metaData = connection.getMetaData();
            ResultSet tables = metaData.getTables(null, null, (String)Config.getParameter("Observer_initialisationTableName"), null);
            boolean exists = tables.next();
            tables.close();
            if(!exists){
                statement.executeUpdate("CREATE TABLE " + (String)Config.getParameter("Observer_initialisationTableName") + " (name text PRIMARY KEY, file oid);");
            }
            ResultSet result = statement.executeQuery("SELECT name FROM " + (String)Config.getParameter("Observer_initialisationTableName") + " WHERE name = '" + (String)Config.getParameter("World_initialisationFilename") + "';");
            boolean archived = result.next();
            result.close();
             if(!archived){
                // The path is made absolute and normalised because lo_import reads the file on the
                // database server, not in this process.
                statement.executeUpdate("INSERT INTO " + (String)Config.getParameter("Observer_initialisationTableName") + " VALUES ('" + (String)Config.getParameter("World_initialisationFilename") + "', lo_import('" + Paths.get((String)Config.getParameter("World_initialisationFilename")).toAbsolutePath().normalize() + "'));");
            }
        } catch(SQLException e){
            Logger.getLogger(Observer.class.getName()).log(Level.SEVERE, null, e);
        }
        
    }
    
    /**
     * Executes the postgres batch of the statement member.
     * @throws SQLException 
     */
    public void executeBatch() throws SQLException{
        // Sends everything queued on the shared statement, including rows queued by storeSignature
        // or addBatch outside observe.
        this.statement.executeBatch();
    }
    
    /**
     * Adds a string to the postgres batch of the statement member.
     * @param batch
     * @throws SQLException 
     */
    public void addBatch(String batch) throws SQLException{
        this.statement.addBatch(batch);
    }
    
    /**
     * Matches the name in any catalog and schema; the caller must close the returned ResultSet, as
     * ensureTableExists does.
     */
    public ResultSet getTables(String name) throws SQLException{
        DatabaseMetaData metaData = connection.getMetaData();
        return metaData.getTables(null, null, name, null);
    }
    
    /**
     * Executes a single statement.
     * @param s
     * @throws SQLException 
     */
    public void executeStatement(String s) throws SQLException{
        this.statement.execute(s);
    }
    
    /**
     * Formats a value as SQL literal text for a Signature field; a null value becomes the bare
     * word null, so the column receives SQL NULL.
     */
    public static String prepareUpdate(Double x){
        String up;
        if (x != null){
            up = Double.toString(x.doubleValue());
        } else{
            up = "null";
        }
        return up;
    }
    
    public static String prepareUpdate(Integer x){
        String up;
        if (x != null){
            up = Integer.toString(x.intValue());
        } else{
            up = "null";
        }
        return up;
    }
    
    public static String prepareUpdate(Boolean x){
        String up;
        if (x != null){
            up = Boolean.toString(x.booleanValue());
        } else{
            up = "null";
        }
        return up;
    }
    
    /**
     * Builds a quoted PostgreSQL array literal, e.g. 1.0 and 2.5 give '{1.0,2.5}'. An empty list
     * gives '{}', because the last comma is cut only when at least one element was written.
     */
    public static String prepareUpdate(ArrayList<Double> x){
        String up = "'{";
        for(double d: x){
            up += String.valueOf(d) + ",";
        }
        if (up.equalsIgnoreCase("'{")){
            up += "}'";
        } else {
            up = up.substring(0,up.length() - 1) + "}'";
        }
        return up;
    }
    
    /**
     * Same format as the list version, with the elements in the set's sorted order.
     */
    public static String prepareUpdate(SortedSet<Double> x){
        String up = "'{";
        for(double d: x){
            up += String.valueOf(d) + ",";
        }
        if (up.equalsIgnoreCase("'{")){
            up += "}'";
        } else {
            up = up.substring(0,up.length() - 1) + "}'";
        }
        return up;
    }
    
    /**
     * Arithmetic mean that returns null for an empty list instead of dividing by zero.
     */
    public static Double avg(ArrayList<Double> list){
        if (list.size() > 0){
        double tot =0.0;
        for (Double d: list){
            tot+=d;
        }
        return (tot/new Double(list.size()));
        } else {
            return null;
        }
    }
    
    /**
     * Adds Integer and Double elements; elements of any other type add nothing but still count in
     * the divisor, so [2, 4.0, "x"] gives 6 / 3 = 2.0.
     */
    public static Double avg(List list){
        if(list.size()>0){
            double tot = 0.0;
            Iterator it = list.iterator();
            while(it.hasNext()){
                Object x = it.next();
                try {
                    int i = ((Integer) x);
                    tot += i;
                } catch (ClassCastException e2){
                    try{
                        double d = ((Double) x);
                        tot += d;
                    } catch (ClassCastException e){} 
                }
            }
        return (tot/new Double(list.size()));
        } else {
            return null;
        }
    }
    
    /**
     * Starts from the first element and keeps the smaller value; an empty list gives null.
     */
    public static Double min(List<Double> list){
        if (list.size() > 0){
            double m = list.get(0);
            for (Double d : list){
                m = Math.min(m, d);
            }
            return m;
        } else {
            return null;
        }
    }
    
    public static Integer min_i(List<Integer> list){
        if (list.size() > 0){
            int m = list.get(0);
            for (Integer i : list){
                m = Math.min(m, i);
            }
            return m;
        } else {
            return null;
        }
    }
    
    /**
     * Starts from the first element and keeps the larger value; an empty list gives null.
     */
    public static Double max(List<Double> list){
        if (list.size() > 0){
            double m = list.get(0);
            for (Double d : list){
                m = Math.max(m, d);
            }
            return m;
        } else {
            return null;
        }
    }
    
    public static Integer max_i(List<Integer> list){
        if (list.size() > 0){
            int m = list.get(0);
            for (Integer i : list){
                m = Math.max(m, i);
            }
            return m;
        } else {
            return null;
        }
    }
    
    public static double sqr(double x){
        return x * x;
    }
    
    /**
     * Population variance, dividing by n rather than n - 1; e.g. [1, 3] has mean 2 and gives (1 +
     * 1) / 2 = 1.0.
     */
    public static Double variance(ArrayList<Double> list){
        if(list.size() > 0){
            Double avg = avg(list);
            double sumsq = 0.0;
            for (Double d : list){
                sumsq += sqr(avg-d);
            }
            return (sumsq/(new Double(list.size())));
        } else {
            return null;
        }
    }
    
    /**
     * Square root of the population variance, so [1, 3] gives 1.0.
     */
    public static Double sdev(ArrayList<Double> list){
        if(list.size() > 0){
            return Math.sqrt(variance(list));
        } else {
            return null;
        }
    }

    /**
     * Standard error as sdev / sqrt(n), so [1, 3] gives 1.0 / sqrt(2), about 0.707.
     */
    public static Double serr(ArrayList<Double> list){
        if(list.size() > 0){
            return sdev(list)/Math.sqrt(new Double(list.size()));
        } else{
            return null;
        }
    }
    
    /**
     * Sorts the caller's list in place, then takes index round(perc * n / 100), clamped to the
     * last element. With n = 10, perc 50 gives index 5, the sixth smallest, and perc 100 gives 10,
     * which is clamped to 9.
     */
    public static Double percentile(List<Double> list, double perc){
        if(list.size() > 0){
            Collections.sort(list);
            int index = (int) Math.round(((perc*new Double(list.size()))/100.0));
            if (index>= list.size()){
                return list.get(list.size() -1);
            } else {
                return list.get(index);
            }
        } else{
            return null;
        }
    }
    
    /**
     * Integer form of percentile, with the same index rule and the same in-place sort of the
     * caller's list.
     */
    public static Integer percentile_i(List<Integer> list, double perc){
        if(list.size() > 0){
            Collections.sort(list);
            int index = (int) Math.round(((perc*new Double(list.size()))/100.0));
            if (index>= list.size()){
                return list.get(list.size() -1);
            } else {
                return list.get(index);
            }
        } else{
            return null;
        }
    }
    
    /**
     * Share of elements numerically equal to value, since i is unboxed for the comparison; [0.0,
     * 1.0, 0.0, 2.0] with value 0.0 gives 2 / 4 = 0.5.
     */
    public static Double proportionOfValues(ArrayList<Double> list, double value){
        if (list.size() > 0){
            double n = 0.0;
            for (Double i : list){
                if (i == value){
                    n++;
                }
            } return (n/ new Double(list.size()));
        } else {
            return null;
        }
    }
    
    /**
     * Divides in floating point so that 1 and 2 give 0.5; y = 0 gives null.
     */
    public static Double ratio(int x, int y){
        if (y != 0){
            return new Double(x) / new Double(y);
        } else {
            return null;
        }
    }

    /**
     * Lists of up to 1000 elements come back unchanged. A longer list becomes a new list of 1000
     * elements at distinct random indices from Config's generator, in the index set's iteration
     * order rather than list order.
     */
    public static ArrayList<Double> prepareResult(ArrayList<Double> list) {
        if (list.size() > 1000){
            ArrayList<Double> newList = new  ArrayList<Double>();
            HashSet<Integer> indices = new HashSet<Integer>();
            // Repeated draws land in the set only once, so more than 1000 draws may be needed.
            while(indices.size() < 1000){
                indices.add(Config.getGenerator().nextInt(list.size()));
            }
            for(int i : indices){
                newList.add(list.get(i));
            }
            return newList;
        } else {
            return list;
        }
    }
}
