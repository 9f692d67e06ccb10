/*
 * Describes one special course with id, name, cover image, order, introduction, period, cover
 * type, label and title name, kept in private fields behind getters and setters. Gson maps JSON
 * keys through @SerializedName, and the class implements Serializable so whole objects can go
 * through Java serialization.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NewSpecialCourseBean implements Serializable {

    /**
     * id : 1
     * name : 团队专题课
     * orderNum : 3
     * introduction : 1
     * period : 初中
     * coverImgType : 3
     */
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    /**
     * The JSON key is coverImgUrl while the field and its accessors use coverImUrl; renaming the
     * field without touching the annotation keeps parsing intact.
     */
    @SerializedName("coverImgUrl")
    private String coverImUrl;

    @SerializedName("orderNum")
    private int orderNum;

    @SerializedName("introduction")
    private String introduction;

    @SerializedName("period")
    private String period;

    @SerializedName("coverImgType")
    private int coverImgType;
    @SerializedName("label")
    private String label;
    private String titleName;


    public String getCoverImUrl() {
        return coverImUrl;
    }

    public int getCoverImgType() {
        return coverImgType;
    }

    public long getId() {
        return id;
    }

    public String getIntroduction() {
        return introduction;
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

    public void setCoverImUrl(String coverImUrl) {
        this.coverImUrl = coverImUrl;
    }

    public void setCoverImgType(int coverImgType) {
        this.coverImgType = coverImgType;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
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

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Prints seven fields but leaves out label and titleName.
        return "NewSpecialCourseBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", coverImUrl='" + coverImUrl + '\'' +
                ", orderNum=" + orderNum +
                ", introduction='" + introduction + '\'' +
                ", period='" + period + '\'' +
                ", coverImgType=" + coverImgType +
                '}';
    }
}
