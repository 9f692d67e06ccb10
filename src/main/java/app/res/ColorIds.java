package app.res;

public final class ColorIds {
    public static final int colorSelected = 2131100512;
    public static final int colorUnselected = 2131100528;
}
