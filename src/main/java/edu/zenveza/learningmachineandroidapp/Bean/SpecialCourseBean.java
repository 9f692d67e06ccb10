/*
 * Holds a knowledge type and a list of named course links, with JSON keys mapped by
 * @SerializedName.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpecialCourseBean {
    @SerializedName("knowtype")
    public String knowType;

    @SerializedName("data")
    public List<CourseData> courseData;

    @Override
    public String toString() {
        // courseData prints through the list's own toString, which calls CourseData.toString for
        // each entry; a null list prints as null.
        return "SpecialCourseBean{" +
                "knowType='" + knowType + '\'' +
                ", courseData=" + courseData +
                '}';
    }

    public static class CourseData{
        @SerializedName("url")
        public String url;

        @SerializedName("name")
        public String name;

        @Override
        public String toString() {
            return "CourseData{" +
                    "name='" + name + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
