/*
 * Converts a box given as center x, center y, width and height into corner form: left, top, right,
 * bottom. One method returns a new four-element list, the other overwrites the first four array
 * slots.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.utils;

import java.util.ArrayList;
import java.util.List;

public class BoxConverter {
    public static List<Float> toCornerList(float[] coords){
        List<Float> corners = new ArrayList<>();
        float cx = coords[0];
        float cy = coords[1];
        float w = coords[2];
        float h = coords[3];
        // Half extents; for (10, 20, 4, 6) the corners come out as (8, 17, 12, 23).
        float dw = w / 2f;
        float dh = h / 2f;

        corners.add(cx - dw);
        corners.add(cy - dh);
        corners.add(cx + dw);
        corners.add(cy + dh);
        return corners;
    }

    public static void toCornersInPlace(float[] coords) {
        // All four inputs are copied to locals first because writing slots 0 and 1 would otherwise
        // change the center used for slots 2 and 3.
        float cx = coords[0];
        float cy = coords[1];
        float w = coords[2];
        float h = coords[3];

        float dw = w / 2f;
        float dh = h / 2f;

        coords[0] = cx - dw;
        coords[1] = cy - dh;
        coords[2] = cx + dw;
        coords[3] = cy + dh;
    }
}
