/** Placeholder: filled by the match issue. */
public interface BoardTables {
    public static final int[] segmentScores = {6, 13, 4, 18, 1, 20, 5, 12, 9, 14, 11, 8, 16, 7, 19, 3, 17, 2, 15, 10, 6};
    public static final int[] sectorFrames = segmentScores;
    public static final int[] slopeLimits = {158, 510, 1000, 1963, 6314};
    public static final int[] sectorSines = {0, 309, 588, 809, 951, 1000};
    public static final int[] zoneRadii = {3, 8, 47, 52, 75, 80};
    public static final int innerBullSq = 9, bullRadiusSq = 64, trebleInnerSq = 2209, trebleOuterSq = 2704, doubleInnerSq = 5625, outerRadiusSq = 6400;
    public static final int[] clockTargets = new int[21];
    public static final int[] sectorValues = {20, 19, 18, 17, 16, 15, 25};
    public static final int[] startCounts = {-60, -57, -54, -51, -48, -45, -75};
    public static final int[] cricketIcons = {5, 14, 3, 16, 12, 18, -1};
    public static final int[] iconOffsets = new int[98];
    public static final int[] iconModes = new int[98];
}
