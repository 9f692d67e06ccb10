package com.ralvirix.common.CommonData;

import android.content.Context;

/** The subject, school period and textbook version the app currently studies. */
public final class Discipline {

    static final String PREFS = "discipline";

    private static volatile String subject = "math";
    private static volatile String period = "middle";
    private static volatile String version = "";
    private static volatile String textbookName = "";

    private Discipline() {
    }

    public static String getSubject() {
        return subject;
    }

    public static void setSubject(String value) {
        subject = value;
    }

    public static String getPeriod() {
        return period;
    }

    public static String getVersion() {
        return version;
    }

    /** Makes the version current and stores it for the current subject. */
    public static void saveVersion(Context context, String value) {
        version = value;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("version_" + subject, value).apply();
    }

    public static String getTextbookName() {
        return textbookName;
    }

    public static void setTextbookName(String value) {
        textbookName = value;
    }
}
