package com.shared.common.util;

/** The class, student and grade picked on the identity and grade screens. */
public final class GradeSelection {

    /** The text of the chosen grade button, e.g. "八年级上册"; "" while none is chosen. */
    public static String selectedGrade = "";
    public static String className = "";
    public static String classId = "";
    public static String userId = "";
    public static String userName = "";

    private GradeSelection() {
    }
}
