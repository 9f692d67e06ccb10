package app.res;

public final class LayoutIds {
    public static final int itemLayout = 2131558511;
}
