package app.core.upload;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvirix.common.CommonData.Discipline;

/** The stored discipline choices: the school period, a textbook version per subject, a textbook per period. */
public final class DisciplineSettings {

    private DisciplineSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("discipline", Context.MODE_PRIVATE);
    }

    /**
     * Restores the stored school period (setting "period": "primary", "middle" or "high"; "middle"
     * when unset) and the stored version of the current subject at startup.
     */
    public static void init(Context context) {
        Discipline.setPeriod(prefs(context).getString("period", "middle"));
        Discipline.saveVersion(context, load(context));
    }

    /** The stored textbook version of the current subject. */
    public static String load(Context context) {
        return prefs(context).getString("version_" + Discipline.getSubject(), "");
    }

    /** The stored textbook of a school period. */
    public static String loadFor(Context context, String period) {
        return prefs(context).getString("textbook_" + period, "");
    }

    /** Makes the textbook current when the subject is the current one. */
    public static void save(String subject, String textbookName) {
        if (subject.equals(Discipline.getSubject())) {
            Discipline.setTextbookName(textbookName);
        }
    }
}
