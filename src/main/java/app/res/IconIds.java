/*
 * Maps the practice-result drawables to short names: ok, okAndError for the half result, and
 * error.
 */
package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class IconIds {
    public static final int ok = R.drawable.practice_result_ok;
    public static final int okAndError = R.drawable.practice_result_half;
    public static final int error = R.drawable.practice_result_error;
}
