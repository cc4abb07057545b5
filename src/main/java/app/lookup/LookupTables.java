/*
 * Parallel ten-entry tables, all indexed by the same variant number 0 to 9, giving image choices
 * and pixel offsets for a figure's arm, head and shirt, plus its placement.
 */
package app.lookup;

public interface LookupTables {
    public static final int[] armImages = {0, 1, 0, 0, 0, 1, 1, 0, 1, 0};
    public static final int[] headImages = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] shirtImages = {0, 3, 1, 0, 1, 2, 3, 0, 2, 0};
    public static final int[] armFrame0X = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Variants 1, 5, 6 and 8 use arm image 1 and get the wider offset -67, with Y 8 instead of 5.
     */
    public static final int[] armFrame1X = {-55, -67, -55, -55, -55, -67, -67, -55, -67, -55};
    public static final int[] armFrame2X = {-56, -56, -56, -56, -56, -56, -56, -56, -56, -56};
    public static final int[] armFrame0Y = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] armFrame1Y = {5, 8, 5, 5, 5, 8, 8, 5, 8, 5};
    public static final int[] armFrame2Y = {45, 45, 45, 45, 45, 45, 45, 45, 45, 45};
    public static final int[] headX = {36, 46, 33, 33, 41, 54, 45, 36, 48, 39};
    public static final int[] headY = {-11, -10, -16, -17, -11, -15, -7, -14, -17, -16};
    public static final int[] shirtX = {14, 15, 14, 14, 14, 17, 15, 14, 17, 14};
    public static final int[] shirtY = {24, 26, 25, 24, 25, 18, 26, 24, 18, 24};
    /**
     * Variants 5 and 8 sit at 80, variants 1 and 6 at 88, the rest at 95.
     */
    public static final int[] figureX = {95, 88, 95, 95, 95, 80, 88, 95, 80, 95};
    public static final int[] figureY = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    public static final int[] figureZoomX = {60, 60, 60, 60, 60, 60, 60, 60, 60, 60};
}
