/* Stand-in for iText 7's com.itextpdf.layout.borders.SolidBorder. */
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;

public class SolidBorder extends Border {

    public SolidBorder(float width) {
        super(new DeviceRgb(0, 0, 0), width);
    }

    public SolidBorder(Color color, float width) {
        super(color, width);
    }
}
