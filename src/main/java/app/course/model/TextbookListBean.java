/*
 * Gson model pairing a "resourceversion" string with a "data" list of TextbookBean; toString
 * prints both under the label SubjectBooksBean.
 */
package app.course.model;

import com.google.gson.annotations.SerializedName;

import edu.zenveza.shared.bean.TextbookBean;

import java.util.List;

public class TextbookListBean {
    @SerializedName("resourceversion")
    public String version;
    @SerializedName("data")
    public List<TextbookBean> data;

    @Override
    public String toString() {
        return "SubjectBooksBean{" +
                "data=" + data +
                ", version='" + version + '\'' +
                '}';
    }
}
