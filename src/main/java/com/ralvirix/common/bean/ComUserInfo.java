package com.ralvirix.common.bean;

import com.google.gson.annotations.SerializedName;

/** The signed-in user as Gson reads it from the stored user JSON. */
public class ComUserInfo {
    /** The display name: the user JSON's "nickname" (or "name"). */
    @SerializedName(value = "name", alternate = {"nickname"})
    public String name;
    public String userId;
    /** The user's identity status, copied from userStatus[0].status by MineActivity. */
    public int charactar;
}
