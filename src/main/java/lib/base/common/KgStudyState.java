/*
 * Keeps one flag per knowledge point for this device in a private preferences file, keyed by
 * ruleUri. A null ruleUri reads as not studied and is never written.
 */
package lib.base.common;

import android.content.Context;

/** Knowledge points the user marked as studied ("完成") on this device. */
public final class KgStudyState {

    private static final String PREFS = "kg_study_state";

    private KgStudyState() {
    }

    public static boolean isStudied(Context context, String ruleUri) {
        if (ruleUri == null) {
            return false;
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ruleUri, false);
    }

    public static void markStudied(Context context, String ruleUri) {
        if (ruleUri == null) {
            return;
        }
        // apply writes in the background, but later reads in this process already see true.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ruleUri, true).apply();
    }
}
