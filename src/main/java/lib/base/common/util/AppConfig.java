package lib.base.common.util;

import android.content.Context;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.ComUserInfo;

/**
 * Process-wide state shared by the screens.
 */
public final class AppConfig {

    /** Set by the home screen once a signed-in user is known. */
    public static volatile boolean loggedIn;

    /** The signed-in user as the user screens cache it; loaded lazily from AppInfo. */
    public static volatile ComUserInfo userInfo;
    /** userStatus[0].status of the stored user (1 student, 2 teacher, 3 parent; 0 when absent). */
    public static volatile int userStatus;
    public static volatile String cachedLabel;
    public static volatile String cachedValue;

    /** The student a teacher account works for; "" while none is chosen. */
    public static volatile String studentName = "";
    public static volatile String studentGrade = "";
    public static volatile String studentUserId = "";

    /** The camera is mounted upside down: previews and photos are turned by 180°. */
    public static volatile boolean reverseMounted;
    /** What the camera shot is for: "subTypeSolve", "subTypeCorrect" or "subTypeAnalysis". */
    public static volatile String processType = "";

    /** The knowledge-graph pages drop and reload their mastery data when they come back. */
    public static volatile boolean needRefresh;
    /** Set once a correction round has finished. */
    public static volatile Boolean correctFinished = Boolean.FALSE;
    /** QuizSessionCache keys carry a "0" suffix. */
    public static volatile boolean altKeyMode;

    public static volatile boolean isErrorBookEnabled;
    public static volatile boolean isCameraFlow;
    public static volatile boolean singlePage;
    public static volatile boolean primaryRotateEnabled;
    public static volatile boolean hideRotateButton;
    /** A correction screen is running. */
    public static volatile boolean isRunning;

    /** Formulas are rendered and typed as LaTeX (formula keyboard) rather than as plain text. */
    private static volatile boolean latexMode = true;

    private AppConfig() {
    }

    /** Back to the start state; App.onCreate calls it. */
    public static void init() {
        loggedIn = false;
        userInfo = null;
        userStatus = 0;
        cachedLabel = null;
        cachedValue = null;
        studentName = "";
        studentGrade = "";
        studentUserId = "";
        reverseMounted = false;
        processType = "";
        needRefresh = false;
        correctFinished = Boolean.FALSE;
        altKeyMode = false;
        isErrorBookEnabled = false;
        isCameraFlow = false;
        // One photo per correction: the crop page goes on to it (false sends it back for a next page).
        singlePage = true;
        primaryRotateEnabled = false;
        hideRotateButton = false;
        isRunning = false;
        latexMode = true;
    }

    public static boolean isLatexMode() {
        return latexMode;
    }

    /** A student has been chosen (see studentName / studentUserId). */
    public static boolean isStudentSelected() {
        return !isEmpty(studentName) || !isEmpty(studentUserId);
    }

    /** The signed-in user acts in a role over other users: a teacher (userStatus 2). */
    public static boolean hasRole() {
        return userStatus == 2;
    }

    /**
     * The press (publisher) name of the current subject's textbook, stored under
     * "press_&lt;subject&gt;" in the "discipline" preferences; "" when none is stored.
     */
    public static String getPressName(Context context) {
        return context.getSharedPreferences("discipline", Context.MODE_PRIVATE)
                .getString("press_" + Discipline.getSubject(), "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
