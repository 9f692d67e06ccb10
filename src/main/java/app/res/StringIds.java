package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class StringIds {
    public static final int tipMessage = R.string.tip_message;
}
