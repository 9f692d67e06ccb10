package com.ralvirix.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 测评（evaluation）: what the server answers for POST /evaluations and lists under
 * GET /evaluations items. score is -1 until the evaluation is graded; createdDate in ms;
 * duration as the screens set it (ms from the practice screen).
 */
public class EvaluationBean implements Serializable {
    private String id;
    private String userId;
    private int category;
    private int capacity;
    private boolean independent;
    private String subject;
    private String period;
    private String textbook;
    private String textbookVersion;
    private List<String> chapters;
    private List<String> kgPoints;
    private int score = -1;
    private long createdDate;
    private long duration;
    private String state;

    public String getId() { return id; }
    public String getUserId() { return userId; }
    public int getCategory() { return category; }
    public int getCapacity() { return capacity; }
    public void setCapacity(int capacity) { this.capacity = capacity; }
    public boolean isIndependent() { return independent; }
    public String getSubject() { return subject; }
    public String getPeriod() { return period; }
    public String getTextbook() { return textbook; }
    public String getTextbookVersion() { return textbookVersion; }
    public List<String> getChapters() { return chapters; }
    public List<String> getKgPoints() { return kgPoints; }
    public int getScore() { return score; }
    public long getCreatedDate() { return createdDate; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public String getState() { return state; }
}
