/**
 * The dartboard's tables. Slot k of the board lies k*18 degrees counter-clockwise from the right (y up):
 * slot 0 is the 6, slot 5 the 20, slot 10 the 11, slot 15 the 3. Zones: 0 bull, 1 outer bull, 2 inner single,
 * 3 treble, 4 outer single, 5 double. Radii in board pixels, a regulation board (170 mm to the double's wire)
 * scaled to 80 px; the centre is 98 px from the board image's corner.
 */
public interface BoardTables {
    /** Number of each slot; index 20 is the slot just below the right axis, the 6 again. */
    public static final int[] segmentScores = {6, 13, 4, 18, 1, 20, 5, 12, 9, 14, 11, 8, 16, 7, 19, 3, 17, 2, 15, 10, 6};
    /** 1000 * tan of the sector borders 9, 27, 45, 63, 81 degrees. */
    public static final int[] slopeLimits = {158, 510, 1000, 1963, 6314};
    /** 1000 * sin of 0, 18, 36, 54, 72, 90 degrees. */
    public static final int[] sectorSines = {0, 309, 588, 809, 951, 1000};
    /** Inner bull, outer bull, treble inner, treble outer, double inner, double outer (6.35, 15.9, 99, 107, 162, 170 mm). */
    public static final int[] zoneRadii = {3, 7, 47, 50, 76, 80};
    /**
     * Squares of zoneRadii, in the same order, so a distance can be checked as dx*dx + dy*dy
     * without a square root. A point 30 px right and 40 px up gives 900 + 1600 = 2500, which is
     * exactly trebleOuterSq. A radius changed in zoneRadii must be changed here too.
     */
    public static final int innerBullSq = 3 * 3, bullRadiusSq = 7 * 7, trebleInnerSq = 47 * 47, trebleOuterSq = 50 * 50,
            doubleInnerSq = 76 * 76, outerRadiusSq = 80 * 80;
    /** Slot of each number 1..20 (index 0: no number). */
    public static final int[] clockTargets = {-1, 4, 17, 15, 2, 6, 0, 13, 11, 8, 19, 10, 7, 1, 9, 18, 12, 16, 3, 14, 5};
    /** Cricket numbers, the bull last. */
    public static final int[] sectorValues = {20, 19, 18, 17, 16, 15, 25};
    /** Three marks to close each: minus three times its value. */
    public static final int[] startCounts = {-60, -57, -54, -51, -48, -45, -75};
    /** Slot to aim at for each cricket number, -1 for the bull. */
    public static final int[] cricketSlots = {5, 14, 3, 16, 12, 18, -1};
    /** First dart of a double-out checkout of 0..97: slot (checkoutSlots) and zone (checkoutZones). */
    public static final int[] checkoutSlots = {
        5, 4, 4, 4, 17, 4, 15, 15, 2, 4, // 0: T20 (no checkout), 1: S1, 2: D1, 3: S1, 4: D2, 5: S1, 6: D3, 7: S3, 8: D4, 9: S1
        6, 15, 0, 6, 13, 13, 11, 4, 8, 15, // 10: D5, 11: S3, 12: D6, 13: S5, 14: D7, 15: S7, 16: D8, 17: S1, 18: D9, 19: S3
        19, 6, 10, 13, 7, 8, 1, 10, 9, 1, // 20: D10, 21: S5, 22: D11, 23: S7, 24: D12, 25: S9, 26: D13, 27: S11, 28: D14, 29: S13
        18, 18, 12, 4, 16, 15, 3, 6, 14, 13, // 30: D15, 31: S15, 32: D16, 33: S1, 34: D17, 35: S3, 36: D18, 37: S5, 38: D19, 39: S7
        5, 8, 19, 10, 7, 1, 0, 18, 12, 16, // 40: D20, 41: S9, 42: S10, 43: S11, 44: S12, 45: S13, 46: S6, 47: S15, 48: S16, 49: S17
        0, 14, 5, 1, 9, 18, 12, 16, 3, 14, // 50: bull, 51: S19, 52: S20, 53: S13, 54: S14, 55: S15, 56: S16, 57: S17, 58: S18, 59: S19
        5, 18, 19, 1, 12, 14, 9, 16, 5, 14, // 60: S20, 61: T15, 62: T10, 63: T13, 64: T16, 65: T19, 66: T14, 67: T17, 68: T20, 69: T19
        3, 1, 12, 14, 9, 16, 5, 14, 3, 14, // 70: T18, 71: T13, 72: T16, 73: T19, 74: T14, 75: T17, 76: T20, 77: T19, 78: T18, 79: T19
        5, 14, 9, 16, 5, 18, 3, 16, 5, 14, // 80: T20, 81: T19, 82: T14, 83: T17, 84: T20, 85: T15, 86: T18, 87: T17, 88: T20, 89: T19
        5, 16, 5, 14, 3, 14, 5, 14};     // 90: T20, 91: T17, 92: T20, 93: T19, 94: T18, 95: T19, 96: T20, 97: T19
    /**
     * Pairs index for index with checkoutSlots, so both arrays must keep 98 entries. The zone
     * codes are those of the interface comment. For example, 40 gives slot 5 with zone 5, which is
     * D20. Odd scores up to 39 start with an odd single that leaves an even double, so 9 is S1
     * leaving D4. Score 50 uses zone 0, the bull, whatever its slot entry holds.
     */
    public static final int[] checkoutZones = {
        3, 4, 5, 4, 5, 4, 5, 4, 5, 4, // 0..9
        5, 4, 5, 4, 5, 4, 5, 4, 5, 4, // 10..19
        5, 4, 5, 4, 5, 4, 5, 4, 5, 4, // 20..29
        5, 4, 5, 4, 5, 4, 5, 4, 5, 4, // 30..39
        5, 4, 4, 4, 4, 4, 4, 4, 4, 4, // 40..49
        0, 4, 4, 4, 4, 4, 4, 4, 4, 4, // 50..59
        4, 3, 3, 3, 3, 3, 3, 3, 3, 3, // 60..69
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, // 70..79
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, // 80..89
        3, 3, 3, 3, 3, 3, 3, 3};      // 90..97
}
