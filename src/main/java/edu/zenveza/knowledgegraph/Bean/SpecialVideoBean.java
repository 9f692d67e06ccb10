/*
 * Holds one video entry with its period, subject, name, ordering number, file address, type and a
 * second id in fromId, all reached through plain getters and setters. Every field is a String or a
 * primitive, so the whole object round-trips through Java serialization.
 */
package edu.zenveza.knowledgegraph.Bean;

import java.io.Serializable;

public class SpecialVideoBean implements Serializable {
    private String period;
    private String subject;
    private String name;
    private int orderNum;
    private String fileUrl;
    /**
     * id and fromId are longs, while type and orderNum are ints; each reads 0 until its setter
     * runs, so 0 cannot be told apart from unset.
     */
    private long id;
    private int type;
    private long fromId;
    private String video;

    public String getFileUrl() {
        return fileUrl;
    }

    public long getFromId() {
        return fromId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public String getPeriod() {
        return period;
    }

    public String getSubject() {
        return subject;
    }

    public int getType() {
        return type;
    }

    public String getVideo() {
        return video;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    /**
     * Wraps string fields in quotes and prints numeric ones bare, so a null string shows as 'null'
     * inside quotes.
     */
    @Override
    public String toString() {
        return "SpecialVideoBean{" +
                "period='" + period + '\'' +
                ", subject='" + subject + '\'' +
                ", name='" + name + '\'' +
                ", orderNum=" + orderNum +
                ", fileUrl='" + fileUrl + '\'' +
                ", id=" + id +
                ", type=" + type +
                ", fromId=" + fromId +
                ", video='" + video + '\'' +
                '}';
    }
}
