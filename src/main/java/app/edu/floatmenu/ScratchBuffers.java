package app.edu.floatmenu;

/**
 * Global mutable statics. The graph views keep their shared touch state here: touchState holds
 * idleState, pressedState (3) or draggingState (4), and lastTouch the last touch point.
 */
public class ScratchBuffers
{
    public static double[][] matrix = new double[2][2];

    public static double[] lastTouch = new double[2];

    public static int idleState = 0;

    public static int touchState = 0;

    public static int draggingState, pressedState;

    static {
        draggingState = 4;
        pressedState = 3;
    }

}
