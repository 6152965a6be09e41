/*
 * A checked exception that carries only a message string.
 */
package model.core;

public class SkyPigException extends Exception{
    public SkyPigException(String string){
        super(string);
    }
}
