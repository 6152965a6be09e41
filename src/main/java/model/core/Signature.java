/*
 * Describes one database row for an Observable: a table name, columns mapped to their type and SQL
 * literal value, the names of the primary key columns, and nested signatures whose rows are stored
 * with it. Every signature starts with date, configuration and signatory columns and a key made of
 * startTime, configurationFile and date. Observer turns a signature into CREATE TABLE and INSERT
 * text.
 */
package model.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TreeMap;

public class Signature {
    
    private String tableName;
    private TreeMap<String, String[]> primitiveFields; // index 0 holds the type and 1 holds the value as a string.
    /**
     * Nested signatures, which Observer stores right after this one in the set's iteration order.
     */
    private HashSet<Signature> internalObjects;
    private ArrayList<String> primaryKeys;
    
    /**
     * The table name is the Config parameter for the class's simple name plus _tableName, or else
     * default followed by the class name, e.g. defaultresource for a Resource. Both are
     * lower-cased, the form PostgreSQL gives unquoted names, so Observer's metadata lookup finds
     * the table it created.
     */
    public Signature(Observable signatory){
        if(Config.getParameter(signatory.getClass().getSimpleName() + "_tableName") != null){
            this.tableName = Config.getParameter(signatory.getClass().getSimpleName() + "_tableName").toString().toLowerCase();
        } else {
            this.tableName = "default" + signatory.getClass().getSimpleName().toLowerCase();
        }
        Calendar date = World.getDate();
        this.primitiveFields = new TreeMap<String, String[]>();
        this.internalObjects = new HashSet<Signature>();
        this.primaryKeys = new ArrayList<String>();
        // Calendar months count from 0, hence the +1; the parts are not zero-padded, so the third
        // month is written as 3.
        this.addPrimitiveField("date", "date", "'" + Integer.toString(date.get(Calendar.YEAR)) + "-" + Integer.toString(date.get(Calendar.MONTH)+1) + "-" + Integer.toString(date.get(Calendar.DAY_OF_MONTH)) + "'");
        this.addPrimitiveField("configurationName", "text", "'" + (String) Config.getParameter("configurationName") + "'");
        this.addPrimitiveField("startTime", "text", "'" + (String) Config.getParameter("startTime") + "'");
        this.addPrimitiveField("configurationFile", "text", "'" + (String) Config.getParameter("configurationFile") + "'");
        this.addPrimitiveField("Signatory", "text", "'" + signatory.getClass().getSimpleName() + "'");
        this.addPrimaryKey("startTime");
        this.addPrimaryKey("configurationFile");
        this.addPrimaryKey("date");
    }

    public TreeMap<String, String[]> getPrimitiveFields() {
            return primitiveFields;
    }
    
     /**
      * Returns the value text of a column named nan, or a fixed message when there is no such
      * column.
      */
     public String getNaNField(){
        if(primitiveFields.containsKey("nan")){
            return primitiveFields.get("nan")[1];
        } else {
            return "No nan fields.";
        }
     }
     
    /**
     * A field that was never added makes this throw NullPointerException.
     */
    public String getPrimitiveField(String field){
        return primitiveFields.get(field)[1];
    }

    /**
     * Adding a key that already exists replaces both its type and its value.
     */
    public void addPrimitiveField(String key, String type, String value){
        String[] typeAndValue = new String[2];
        typeAndValue[0] = type;
        typeAndValue[1] = value;
        this.primitiveFields.put(key, typeAndValue);
    }
    
    public HashSet<Signature> getInternalObjects(){
        return this.internalObjects;
    }
    
    public void addInternalObject(Signature subSignature){
        this.internalObjects.add(subSignature);
    }

    public String getTableName() {
        return tableName;
    }
    
    public void addPrimaryKey(String key){
        primaryKeys.add(key);
    }
    
    public void setTableName(String newname){
        tableName = newname;
    }
    
    /**
     * Builds the PRIMARY KEY clause from the collected key names.
     */
    public String getPrimaryKey(){
        // Keys keep the order they were added, e.g. PRIMARY KEY (startTime, configurationFile,
        // date, id) for a Resource; the three keys from the constructor mean the list is never
        // empty.
        String keys = "PRIMARY KEY (";
        for(String key : primaryKeys){
            keys += key + ", ";
        }
        keys = keys.substring(0, keys.length() - 2);
        keys += ")";
        return keys;
    }
}
