/*
 * Carries a list of strings that Gson reads from the JSON key app_white_list.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppWhiteList {
    @SerializedName("app_white_list")
    public List<String> whiteList;
}
