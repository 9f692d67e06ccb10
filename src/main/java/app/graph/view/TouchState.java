/*
 * Keeps touch handling as int state codes in static mutable fields, so the whole process has a
 * single current gesture, selected node, last touch point, pair of finger positions and zoom
 * range.
 */
package app.graph.view;

/** Gesture state shared by GraphView instances. */
final class TouchState {
    static final int IDLE = 0;
    static final int NODE_PRESSED = 1;
    static final int CANVAS_PRESSED = 2;
    static final int NODE_DRAGGING = 3;
    static final int CANVAS_DRAGGING = 4;
    static final int PINCH_START = 5;
    static final int ZOOMING_IN = 6;
    static final int ZOOMING_OUT = 7;

    static int current = IDLE;
    static int selectedNodeId = -1;
    static double[] lastTouch = new double[2];
    static double[][] fingerPositions = new double[2][2];
    static double zoomStep = 0.1;
    static double maxZoom = 3;
    static double minZoom = 0.5;

    private TouchState() {
    }
}
