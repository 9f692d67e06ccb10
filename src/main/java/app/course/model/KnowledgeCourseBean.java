/*
 * Gson model keeping the "knowtype" string and the untyped "data" list; toString prints both under
 * the label SpecialCourseBean.
 */
package app.course.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeCourseBean {
    @SerializedName("knowtype")
    public String knowType;
    @SerializedName("data")
    public List<?> courseData;

    @Override
    public String toString() {
        return "SpecialCourseBean{" +
                "knowType='" + knowType + '\'' +
                ", courseData=" + courseData +
                '}';
    }
}
