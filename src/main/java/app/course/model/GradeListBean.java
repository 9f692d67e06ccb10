/*
 * Gson model of a grade label list: the "data" array fills grades and the top-level "typename"
 * fills gradeName. Each GradeInfo maps "labelname" to name and "typename" to type, while id and
 * selected keep their field names.
 */
package app.course.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 描述了课程项中使用年级的可选列表及选中项
 * (read from the label JSON of /labels/data: {typename, data:[{id, labelname, typename}]})
 */
public class GradeListBean {
    //年级下拉列表
    @SerializedName("data")
    public List<GradeInfo> grades;
    //当前年级
    @SerializedName("typename")
    public String gradeName;

    public static class GradeInfo {
        public String id;//年级id
        @SerializedName("labelname")
        public String name;//年级名
        public boolean selected;//是否是当前选中年级
        @SerializedName("typename")
        public String type;

        /**
         * Gson calls this no-argument constructor when it builds entries, so any field absent from
         * the JSON keeps its default.
         */
        public GradeInfo() {
        }

        public GradeInfo(String name) {
            // Builds a local entry with the fixed id "id_grade" and type "grade" around the given
            // name.
            this("id_grade", name, "grade");
        }

        public GradeInfo(String id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

}
