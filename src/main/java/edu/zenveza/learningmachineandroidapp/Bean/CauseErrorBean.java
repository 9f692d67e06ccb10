/*
 * Holds one error reason with its description, current and last counts, change and share string.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

public class CauseErrorBean {

    public String errorreason;
    public String description;
    public int currentnum;
    public int lastnum;
    public int increase;
    public String proportion;
}
