/*
 * Holds the crop box as four enum constants, each keeping one mutable coordinate, so the box is
 * state shared by every user of the enum. adjustCoordinate moves one edge within the image while
 * keeping the minimum size against the opposite edge. offset shifts an edge, and getWidth and
 * getHeight read the current box.
 */
package lib.base.camera.cropper.edge;

/**
 * 裁剪框的四条边。每条边只记一个坐标（左右边为 x，上下边为 y），单位是 View 像素。
 */
public enum Edge {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    /**
     * 裁剪框的最小边长（像素），拖动时不会把框压得比这更小。
     */
    public static final int MIN_CROP_LENGTH_PX = 40;

    private float coordinate;

    /**
     * 布局时设置初始位置
     */
    public void initCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    public float getCoordinate() {
        return coordinate;
    }

    /**
     * 把这条边移到 (x, y) 所给的位置，限制在图片区域内，并且和对边至少相距 MIN_CROP_LENGTH_PX。
     */
    public void adjustCoordinate(float x, float y, float imageLeft, float imageTop, float imageRight, float imageBottom) {
        switch (this) {
            case LEFT:
                // Example: with RIGHT at 300 and x = 280, min gives 260, so the box stays 40 px
                // wide; the image's left side is the lower bound.
                coordinate = Math.max(imageLeft, Math.min(x, RIGHT.coordinate - MIN_CROP_LENGTH_PX));
                break;
            case TOP:
                coordinate = Math.max(imageTop, Math.min(y, BOTTOM.coordinate - MIN_CROP_LENGTH_PX));
                break;
            case RIGHT:
                coordinate = Math.min(imageRight, Math.max(x, LEFT.coordinate + MIN_CROP_LENGTH_PX));
                break;
            case BOTTOM:
                coordinate = Math.min(imageBottom, Math.max(y, TOP.coordinate + MIN_CROP_LENGTH_PX));
                break;
        }
    }

    /**
     * 整条边平移 distance
     */
    public void offset(float distance) {
        coordinate += distance;
    }

    /**
     * 裁剪框宽度
     */
    public static float getWidth() {
        return RIGHT.getCoordinate() - LEFT.getCoordinate();
    }

    /**
     * 裁剪框高度
     */
    public static float getHeight() {
        return BOTTOM.getCoordinate() - TOP.getCoordinate();
    }
}
