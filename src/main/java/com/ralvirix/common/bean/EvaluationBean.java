package com.ralvirix.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One evaluation (a test) as the server keeps it: who took it, in which subject, period and
 * textbook, when (createdDate, epoch ms), how long (duration, ms), how many questions (capacity)
 * and its score (-1 until the correction is done), with the knowledge points and chapters it
 * covers.
 */
public class EvaluationBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String userId;
    private String subject;
    private String period;
    private String textbookVersion;
    private String textbook;
    private long createdDate;
    private long duration;
    private int capacity;
    private int score = -1;
    private List<String> kgPoints;
    private List<String> chapters;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getSubject() {
        return subject;
    }

    public String getPeriod() {
        return period;
    }

    public String getTextbookVersion() {
        return textbookVersion;
    }

    public String getTextbook() {
        return textbook;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getScore() {
        return score;
    }

    public List<String> getKgPoints() {
        return kgPoints;
    }

    public List<String> getChapters() {
        return chapters;
    }
}
