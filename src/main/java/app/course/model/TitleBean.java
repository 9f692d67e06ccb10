/*
 * Holds one name, set by the constructor and read through getName.
 */
package app.course.model;

public class TitleBean {
    public String name;

    public TitleBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
