package mygame.objectGenerators;

import mygame.world.ChunkData;

/**
 * Chunk-local footprint helpers shared by the site generators.
 */
final class Footprint {

    private static final int SIZE = ChunkData.CHUNK_SIZE;

    private Footprint() {}

    /** World coordinate → chunk-local coordinate, given the chunk it falls in. */
    static int local(int chunkCoord, int world) {
        // The result may be negative or ≥ 16 when the point lies in another chunk. For example,
        // chunk −1 and world −3 give 13.
        return world - chunkCoord * SIZE;
    }

    /**
     * True when a square of the given half-extent centered on local (lx, lz)
     * overlaps this chunk.
     */
    static boolean touches(int lx, int lz, int halfExtent) {
        // The bounds are inclusive: lx = −5 with half-extent 5 still touches column 0.
        return lx + halfExtent >= 0 && lx - halfExtent < SIZE
                && lz + halfExtent >= 0 && lz - halfExtent < SIZE;
    }
}
