/* Stand-in for iText 7's com.itextpdf.kernel.geom.Rectangle (points, origin at the bottom left). */
package com.itextpdf.kernel.geom;

public class Rectangle {

    protected float x;
    protected float y;
    protected float width;
    protected float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getTop() {
        return y + height;
    }
}
