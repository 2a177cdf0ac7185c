package mygame.world;

/**
 * Packed long position keys for integer block coordinates.
 *
 * <p>Layout:
 * <pre>
 *  63                                     0
 *  [ x 26 bits ][ z 26 bits ][ y 12 bits ]
 * </pre>
 * x and z are 26-bit signed values in [-33,554,432, 33,554,431]; y is an
 * unsigned 12-bit value in 0..4095. With x high, z in the middle and y low,
 * every cell of one column forms a contiguous key range.
 */
public final class PosKey {

    private PosKey() {}

    /** Pack (x,y,z) into a long; x and z are truncated to 26 bits, y to 12. */
    public static long pack(int x, int y, int z) {
        // x takes bits 38 to 63, z bits 12 to 37 and y bits 0 to 11. Values out of range wrap: y
        // 4096 packs as 0.
        return ((long)(x & 0x3ffffff) << 38)
             | ((long)(z & 0x3ffffff) << 12)
             | (y & 0xfff);
    }

    public static int x(long key) {
        // The shift is arithmetic, so the mask is needed to drop copied sign bits before
        // re-extending.
        return signExtend26((int)(key >> 38) & 0x3ffffff);
    }

    public static int y(long key) {
        return (int)(key & 0xfffL);
    }

    public static int z(long key) {
        return signExtend26((int)(key >> 12) & 0x3ffffff);
    }

    private static int signExtend26(int v) {
        // Bit 25 is the sign. A set bit fills the upper six bits, so 0x3ffffff becomes -1.
        return (v & 0x2000000) != 0 ? v | 0xfc000000 : v;
    }
}
