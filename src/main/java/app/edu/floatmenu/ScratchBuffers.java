package app.edu.floatmenu;

/**
 * Global mutable statics. maxRows and maxColumns are 4 and 3, independent of the 2x2 array sizes.
 */
public class ScratchBuffers
{
    public static double[][] matrix = new double[2][2];

    public static double[] vector = new double[2];

    public static int cursor = 0;

    public static int offset = 0;

    public static int maxRows, maxColumns;

    static {
        maxRows = 4;
        maxColumns = 3;
    }

}
