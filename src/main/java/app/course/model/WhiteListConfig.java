/*
 * Gson model mapping the "app_white_list" JSON array to a string list.
 */
package app.course.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WhiteListConfig {
    @SerializedName("app_white_list")
    public List<String> whiteList;
}
