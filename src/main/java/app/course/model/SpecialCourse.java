/*
 * Serializable Gson model of a course whose private fields are filled by name mapping and read
 * through getters. introduction and coverImgType have no getter, and getCoverImageUrl returns the
 * value mapped from "coverImgUrl".
 */
package app.course.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SpecialCourse implements Serializable {
    //专属课程id
    @SerializedName("id")
    private long id;
    //专属课程名称
    @SerializedName("name")
    private String name;
    //封面地址
    @SerializedName("coverImgUrl")
    private String coverImUrl;
    @SerializedName("orderNum")
    private int orderNum;
    //内容简介
    @SerializedName("introduction")
    private String introduction;
    @SerializedName("period")
    private String period;
    @SerializedName("coverImgType")
    private int coverImgType;

    public String getCoverImageUrl() {
        return coverImUrl;
    }


    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Though declared between the getters, label is mapped from "label" like the other fields,
     * since field position does not affect Gson.
     */
    @SerializedName("label")
    private String label;

    public String getName() {
        return name;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public String getPeriod() {
        return period;
    }

    /**
     * Printed under the label NewSpecialCourseBean; the label field is left out.
     */
    @Override
    public String toString() {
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
