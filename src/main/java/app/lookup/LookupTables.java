package app.lookup;

public interface LookupTables {
    public static final int[] flags = {0, 1, 0, 0, 0, 1, 1, 0, 1, 0};
    public static final int[] identity = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] modes = {0, 3, 1, 0, 1, 2, 3, 0, 2, 0};
    public static final int[] zeroPadding = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] offsetsA = {-55, -67, -55, -55, -55, -67, -67, -55, -67, -55};
    public static final int[] offsetsB = {-56, -56, -56, -56, -56, -56, -56, -56, -56, -56};
    public static final int[] zeroOffset = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] widths = {5, 8, 5, 5, 5, 8, 8, 5, 8, 5};
    public static final int[] fixed45 = {45, 45, 45, 45, 45, 45, 45, 45, 45, 45};
    public static final int[] sequenceJ = {36, 46, 33, 33, 41, 54, 45, 36, 48, 39};
    public static final int[] deltas = {-11, -10, -16, -17, -11, -15, -7, -14, -17, -16};
    public static final int[] steps = {14, 15, 14, 14, 14, 17, 15, 14, 17, 14};
    public static final int[] ratios = {24, 26, 25, 24, 25, 18, 26, 24, 18, 24};
    public static final int[] counts = {95, 88, 95, 95, 95, 80, 88, 95, 80, 95};
    public static final int[] fixed50 = {50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    public static final int[] fixed60 = {60, 60, 60, 60, 60, 60, 60, 60, 60, 60};
}
