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

    public static void setPeriod(String value) {
        period = value;
    }

    /** The school stage ("primary", "middle", "high"): the period under the name the crop screens use. */
    public static String getSchoolStage() {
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

    /** The Chinese name of a subject code ("math" gives 数学); an unknown code is returned as it is. */
    public static String getSubjectName(String subject) {
        if (subject == null) {
            return "";
        }
        switch (subject) {
            case "math":
                return "数学";
            case "chinese":
                return "语文";
            case "english":
                return "英语";
            case "physics":
                return "物理";
            case "chemistry":
                return "化学";
            case "biology":
                return "生物";
            case "history":
                return "历史";
            case "geography":
                return "地理";
            case "politics":
                return "道德与法治";
            default:
                return subject;
        }
    }

    public static String getTextbookName() {
        return textbookName;
    }

    public static void setTextbookName(String value) {
        textbookName = value;
    }
}
