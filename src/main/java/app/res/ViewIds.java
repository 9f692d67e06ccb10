package app.res;

import edu.zenveza.learningmachineandroidapp.R;

public final class ViewIds {
    public static final int floatView = R.id.floatView;
    public static final int problemTypeInput = R.id.problemTypeInput;
    public static final int detailsInput = R.id.detailsInput;
    public static final int cancelButton = R.id.cancelButton;
    public static final int submitButton = R.id.submitButton;
    public static final int screenshotImage = R.id.screenshotImage;
    public static final int tipText = R.id.tipText;
    public static final int tipCloseButton = R.id.tipCloseButton;
    public static final int progress_bar = R.id.progress_bar;
    public static final int iv_close = R.id.iv_close;
}
