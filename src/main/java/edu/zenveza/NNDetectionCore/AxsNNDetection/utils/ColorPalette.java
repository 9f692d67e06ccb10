/*
 * Maps a detection label, plus an optional class index, to an OpenCV Scalar color. Two label
 * constants each get a fixed color, a third picks from a 20-entry palette by index, and anything
 * else, including null, falls back to BLUE.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Scalar;

public class ColorPalette {
    /**
     * Colors are built once when the class loads; the palette list below reuses these same
     * objects, so for example palette index 14 returns the BLUE instance.
     */
    private static Scalar BLUE = new Scalar(0, 0, 255);
    private static Scalar GREEN = new Scalar(0, 255, 0);
    private static Scalar RED = new Scalar(255, 0, 0);
    private static Scalar CYAN = new Scalar(0, 255, 255);
    private static Scalar ORANGE = new Scalar(0, 165, 255);
    private static Scalar PURPLE = new Scalar(128, 0, 128);
    private static Scalar PINK = new Scalar(255, 192, 203);
    private static Scalar YELLOW = new Scalar(255, 255, 0);
    private static Scalar MAGENTA = new Scalar(255, 0, 255);
    private static Scalar BROWN = new Scalar(42, 42, 165);
    private static Scalar GREEN_ALT = new Scalar(0, 255, 0);
    private static Scalar OLIVE = new Scalar(128, 128, 0);
    private static Scalar SILVER = new Scalar(192, 192, 192);
    private static Scalar GOLD = new Scalar(0, 215, 255);
    private static Scalar INDIGO = new Scalar(130, 0, 75);
    private static Scalar NAVY = new Scalar(0, 0, 128);
    private static Scalar TEAL = new Scalar(0, 128, 128);
    private static Scalar MAROON = new Scalar(128, 0, 0);
    private static Scalar YELLOW_ALT = new Scalar(255, 255, 0);
    private static Scalar GRAY = new Scalar(128, 128, 128);

    // Group the color list

    private static List<Scalar> PALETTE = new ArrayList<>(Arrays.asList(
            YELLOW_ALT,
            GRAY,
            RED,
            CYAN,
            ORANGE,
            PURPLE,
            PINK,
            YELLOW,
            MAGENTA,
            BROWN,
            GREEN_ALT,
            OLIVE,
            SILVER,
            GOLD,
            BLUE,
            GREEN,
            INDIGO,
            NAVY,
            TEAL,
            MAROON
    ));
    /**
     * Checks run in order and the first match wins. For the FullModel label, index must lie
     * between 0 and 19 or the list lookup throws IndexOutOfBoundsException, while -1 means no
     * index and yields BLUE. For the other two labels index is ignored.
     */
    public static Scalar colorForLabel(String label, int index){
        if(label == null) return BLUE;

        if(label.equals(DetectionLabel.PageMode)) return BLUE;

        if(label.equals(DetectionLabel.TopicModel)) return GREEN;

        if(label.equals(DetectionLabel.FullModel)){
            if(index != -1) return PALETTE.get(index);
        }

        return BLUE;
    }
}
