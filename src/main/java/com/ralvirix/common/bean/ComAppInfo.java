package com.ralvirix.common.bean;

/** The installed package's version, filled in by App. */
public class ComAppInfo {
    public static String versionName;
    public static int versionCode;
}
