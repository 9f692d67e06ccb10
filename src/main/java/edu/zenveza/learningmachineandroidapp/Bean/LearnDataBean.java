/*
 * Holds a float average and a list of per-date counts.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import java.util.List;

public class LearnDataBean {

    public float average;
    public List<Data> statistical;


    public static class Data {
        public String date;
        public int num;
    }
}
