package mygame.world;

/**
 * Packs a chunk coordinate into one primitive key.
 */
public final class ChunkKey {
    private ChunkKey() {
    }

    public static long of(int chunkX, int chunkZ) {
        // Z is scrambled with an invertible 32-bit hash so neighbouring chunks spread out;
        // the high word keeps X exactly recoverable.
        int mixed = chunkZ;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        mixed ^= mixed >>> 16;
        // The mask stops a negative mixed value from sign-extending over X; without it, mixed = -1
        // would set every high bit.
        return ((long) chunkX << 32) | (mixed & 0xFFFFFFFFL);
    }

    public static int x(long key) {
        // The arithmetic shift and cast give back the exact X, negatives included.
        return (int) (key >> 32);
    }

    /** Undoes the hash applied to Z in {@link #of}. */
    public static int z(long key) {
        // Only the low 32 bits hold the hashed Z.
        int mixed = (int) key;
        mixed ^= mixed >>> 16;
        mixed *= 0x43021123;
        mixed ^= (mixed >>> 15) ^ (mixed >>> 30);
        mixed *= 0x1D69E2A5;
        return mixed ^ (mixed >>> 16);
    }
}
