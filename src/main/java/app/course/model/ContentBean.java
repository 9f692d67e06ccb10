/*
 * Serializable holder of three texts: title, summary and detail.
 */
package app.course.model;

import java.io.Serializable;

public class ContentBean implements Serializable {
    public String title;
    public String summary;
    public String detail;
}
