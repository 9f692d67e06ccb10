/* Stand-in for the Android port of JLaTeXMath's org.scilab.forge.jlatexmath.core.AjLatexMath
   (a vendored library that no registry serves): holds the context (for the display density) and
   the colour that formulas are drawn in. */
package org.scilab.forge.jlatexmath.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public final class AjLatexMath {

    private static Context sContext;
    private static volatile int sColor = Color.BLACK;

    private AjLatexMath() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The colour of formulas built from now on (a \textcolor inside a formula wins). */
    public static void setColor(int color) {
        sColor = color;
    }

    public static int getColor() {
        return sColor;
    }

    /** The line spacing, in pixels, of text of the given size (in sp, as TeXIconBuilder takes it). */
    public static float getLeading(float textSize) {
        return newPaint(textSize).getFontSpacing();
    }

    /** A paint for text of the given size in sp. */
    static Paint newPaint(float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size * displayMetrics().scaledDensity);
        return paint;
    }

    private static DisplayMetrics displayMetrics() {
        return sContext != null ? sContext.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }
}
