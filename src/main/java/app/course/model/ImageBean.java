/*
 * Image plus captions and colors; title, subtitle and colors start empty rather than null.
 */
package app.course.model;

import android.graphics.Bitmap;

public class ImageBean {
    public Bitmap bitmap;
    public String title = "";
    public String subtitle = "";
    public int[] colors = {};
}
