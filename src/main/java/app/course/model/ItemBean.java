/*
 * Plain holder pairing a title text with a kind and a count.
 */
package app.course.model;

public class ItemBean {
    public String title; //内容
    public int kind;
    public int count;
}
