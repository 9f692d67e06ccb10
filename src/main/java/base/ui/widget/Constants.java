package base.ui.widget;

/** Shared log tag. */
public final class Constants {
    public static final String TAG = "StudyApp";

    private Constants() {
    }
}
