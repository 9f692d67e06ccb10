/*
 * Holds three string lists with their counts: current, last and cross.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import java.util.List;

public class WrongQuestionsBean {


    public List<String> corssany;
    public int crossnum;
    public List<String> currany;
    public int currnum;
    public List<String> lastany;
    public int lastnum;
}
