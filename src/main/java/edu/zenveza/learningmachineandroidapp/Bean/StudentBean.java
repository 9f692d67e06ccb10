/*
 * Holds basic student fields; studentSex is an Integer preset to 0.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

public class StudentBean {
    public String studentId;
    public String studentName;
    public String studentBrief;
    public String phone;
    public Integer studentSex = 0;
}
