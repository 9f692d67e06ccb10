/*
 * Holds a stem image as a Bitmap and as Base64 strings; the defaults are empty, not null.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import android.graphics.Bitmap;

//错题录入题干类
public class ErrorBookStemBean {
    public Bitmap imgBitmap;
    public String imgBase64 = "";
    public String imgNoTraceBase64 = "";
    public int[] stemLoc = new int[0];
}
