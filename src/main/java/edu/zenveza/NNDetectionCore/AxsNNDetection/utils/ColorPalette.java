package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorPalette {
    private static k.d.b.f_2 BLUE = new k.d.b.f_2(0, 0, 255);
    private static k.d.b.f_2 GREEN = new k.d.b.f_2(0, 255, 0);
    private static k.d.b.f_2 RED = new k.d.b.f_2(255, 0, 0);
    private static k.d.b.f_2 CYAN = new k.d.b.f_2(0, 255, 255);
    private static k.d.b.f_2 ORANGE = new k.d.b.f_2(0, 165, 255);
    private static k.d.b.f_2 PURPLE = new k.d.b.f_2(128, 0, 128);
    private static k.d.b.f_2 PINK = new k.d.b.f_2(255, 192, 203);
    private static k.d.b.f_2 YELLOW = new k.d.b.f_2(255, 255, 0);
    private static k.d.b.f_2 MAGENTA = new k.d.b.f_2(255, 0, 255);
    private static k.d.b.f_2 BROWN = new k.d.b.f_2(42, 42, 165);
    private static k.d.b.f_2 GREEN_ALT = new k.d.b.f_2(0, 255, 0);
    private static k.d.b.f_2 OLIVE = new k.d.b.f_2(128, 128, 0);
    private static k.d.b.f_2 SILVER = new k.d.b.f_2(192, 192, 192);
    private static k.d.b.f_2 GOLD = new k.d.b.f_2(0, 215, 255);
    private static k.d.b.f_2 INDIGO = new k.d.b.f_2(130, 0, 75);
    private static k.d.b.f_2 NAVY = new k.d.b.f_2(0, 0, 128);
    private static k.d.b.f_2 TEAL = new k.d.b.f_2(0, 128, 128);
    private static k.d.b.f_2 MAROON = new k.d.b.f_2(128, 0, 0);
    private static k.d.b.f_2 YELLOW_ALT = new k.d.b.f_2(255, 255, 0);
    private static k.d.b.f_2 GRAY = new k.d.b.f_2(128, 128, 128);

    // Group the color list

    private static List<k.d.b.f_2> PALETTE = new ArrayList<>(Arrays.asList(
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
     * index is read only for DetectionLabel.FullModel. There it must be -1 or 0 to 19, because
     * PALETTE has 20 entries and any other value throws IndexOutOfBoundsException. A null label,
     * an unknown label, and FullModel with -1 all get BLUE. Entries 0 and 7 hold the same values,
     * as do 10 and 15.
     */
    public static k.d.b.f_2 colorForLabel(String label, int index){
        if(label == null) return BLUE;

        if(label.equals(DetectionLabel.PageMode)) return BLUE;

        if(label.equals(DetectionLabel.TopicModel)) return GREEN;

        if(label.equals(DetectionLabel.FullModel)){
            if(index != -1) return PALETTE.get(index);
        }

        return BLUE;
    }
}
