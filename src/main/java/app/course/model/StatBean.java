package app.course.model;

/**
 * Counts start at zero. Nothing checks that right plus wrong equals total.
 */
public class StatBean {
    public int total = 0;//总题数
    public int right = 0;//做对
    public int wrong = 0;//做错
}
