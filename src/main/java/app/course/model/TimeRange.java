/*
 * Holds a start and an end time as long values.
 */
package app.course.model;

public class TimeRange {
    public long startTime;
    public long endTime;
}
