/* Stand-in for the Android port of JLaTeXMath's org.scilab.forge.jlatexmath.core.Insets
   (a vendored library that no registry serves): the empty border around a TeXIcon, in pixels. */
package org.scilab.forge.jlatexmath.core;

public class Insets {

    public int top;
    public int left;
    public int bottom;
    public int right;

    public Insets(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
