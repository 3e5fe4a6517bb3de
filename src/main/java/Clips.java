// Id tables and tone sequences in Nokia tone format (Sound.FORMAT_TONE).
interface Clips {

    /**
     * Interface fields are implicitly static and final, but only the array reference is fixed: any
     * code can still overwrite elements, and each implementing class, such as GameScreen, reads
     * these tables by simple name. The element type is short, unlike the byte tables below.
     */
    public static final short frameIds[] = {
            117, 112, 113, 114
    };

    /**
     * Six entries, the same count as targetIds, and both hold 11 at index 4.
     */
    public static final byte sourceIds[] = {
            20, 21, 50, 51,
            11, 22
    };
    /**
     * Six entries, the same count as sourceIds. The shared value 11 sits at the same index in both
     * tables.
     */
    public static final byte targetIds[] = {
            17, 18, 52, 53,
            11, 19
    };

    /**
     * Six entries, written as two groups of three. Its last entry is the same 11 found in
     * sourceIds and targetIds.
     */
    public static final byte rowIds[] = {
            23, 24, 55,
            25, 26, 11
    };

    // Sound 0
    public static final byte[] VS = {
            2, 74, 58, 64, 4, 0, 11, 32, -126, 117, 73, 54, 0, 0
    };

    // Sound 1
    public static final byte[] VC = {
            2, 74, 58, 64, 4, 0, 41, 28, -77, 21, 33, 66, -11, 33, 66, -43, 33, 66, -83, 33, 2, -120, 81, 90, -112,
            97, 8, 36, -43, 8, 33, 6, -104, 0
    };

    // Sound 2
    public static final byte[] VM = {
            2, 74, 58, 64, 4, 0, 19, 30, -125, 20, 32, -62, 20, 49, 66, 12, 33, 67, 20, 0
    };

    // Sound 4, played when a level starts
    public static final byte[] VL = {
            2, 74, 58, 64, 4, 0, 39, 32, -126, 80, 33, 2, -48, 47, 2, -48, 33, 3, 48, 32, -62, 16, 45, 2, 16, 51, 2,
            16, 73, 24, 16, -127, 38, -128, 0
    };

    // Sound 5, played when a new game starts
    public static final byte[] VO = {
            2, 74, 58, 64, 4, 1, 9, 28, -94, -19, 32, -62, 16, 44, -62, -19, 32, -62, 16, 45, 18, -20, 33, 2, -20,
            33, 2, -20, 32, 66, 8, 73, 72, 16, 97, 8, 23, -87, 4, 16, -127, -102, 16, -127, 10, 40, -91, 8, 48, -123,
            10, 80, -125, 8, 80, -109, 8, 16, -126, 10, 64, -125, 8, 64, -67, 72, 32, -124, 10, 80, -124, 8, 80, -67,
            72, 48, -51, 72, 48, -69, 8, 16, -126, 11, -64, -125, 8, 64, -68, 8, 32, -124, 10, -44, -124, 10, 84, -125,
            10, 84, -125, 9, 68, -127, 8, 32, -123, 10, 48, -125, 11, -80, -126, 10, 48, -69, 8, 64, -69, 8, 64, -93,
            11, -80, -124, 12, -80, -124, 11, -79, 36, -104, -125, -107, 73, 42, -96, -53, 11, -96, -126, 8, 48, -67,
            72, 64, -85, 11, -95, 36, -102, 64, -124, 40, 66, -118, 37, 66, 16, 33, 66, 84, 33, 2, 20, 73, -70, 16,
            -127, 10, 23, -95, 4, 23, -87, 8, 25, -127, 6, 25, -127, 8, 25, -87, 122, 16, -127, 10, 27, -127, 6, 25,
            -127, 6, 23, 96, 0
    };

    // Sound 6
    public static final byte[] VI = {
            2, 74, 58, 64, 4, 0, 31, 28, -126, -16, 32, 66, -16, 32, 66, -16, 32, -126, 12, 33, 2, -16, 32, 66, -16,
            32, 66, -16, 0
    };

    // Sound 3
    public static final byte[] VF = {
            2, 74, 58, 64, 4, 0, 39, 32, -126, 49, 33, 2, 49, 73, 22, -96, -52, 82, 82, 38, 98, -125, 113, 73, 56,
            -101, -118, -120, -112, 0
    };
}
