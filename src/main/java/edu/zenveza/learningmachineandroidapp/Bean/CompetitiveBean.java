/*
 * Holds a uri with its name, a grade number, a count and a double proportion.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

public class CompetitiveBean {
    public String uriname;
    public String uri;
    public int gradenum;
    public int num;
    public double proportion;
}
