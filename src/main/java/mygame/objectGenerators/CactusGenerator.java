package mygame.objectGenerators;

import java.util.Random;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.SandBlock;
import mygame.world.ChunkData;

/**
 * Places single cactus stacks on sand. Each stack is 2–5 blocks tall; some
 * grow one arm to the side.
 */
public class CactusGenerator {

    private final long seed;

    public CactusGenerator(long seed) {
        this.seed = seed;
    }

    /**
     * Tries {@code maxCount} random columns in this chunk and grows a cactus on
     * each one topped with sand. A per-chunk RNG keeps placement deterministic
     * for the same seed.
     */
    public void generate(ChunkData chunkData, int chunkX, int chunkZ, int maxCount) {
        // Mixing both chunk coordinates into the seed gives each chunk its own stream. Rebuilding
        // a chunk repeats its cacti, whatever order chunks are built in.
        Random rand = new Random(seed + chunkX * 341873128712L + chunkZ * 132897987541L + 1592642247L);
        for (int i = 0; i < maxCount; i++) {
            int localX = rand.nextInt(ChunkData.CHUNK_SIZE);
            int localZ = rand.nextInt(ChunkData.CHUNK_SIZE);
            int highestY = chunkData.getHighestGroundYAt(localX, localZ);
            if (highestY < 1) continue;

            Block ground = chunkData.getBlock(localX, highestY, localZ);
            if (!(ground instanceof SandBlock)) continue;

            // place draws from the same rand, including the arm roll on every stack. Any change to
            // its draws shifts every later column in this chunk.
            place(chunkData, localX, highestY + 1, localZ, rand);
        }
    }

    /** Grows one upright stack of 2–5 with an optional single arm. */
    private void place(ChunkData chunkData, int x, int y, int z, Random rand) {
        int height = 2 + rand.nextInt(4);
        for (int i = 0; i < height; i++) {
            // Nothing is written at y 256 or above, so a stack near the top is cut short.
            if (y + i >= ChunkData.HEIGHT) break;
            chunkData.setGen(x, y + i, z, Blocks.CACTUS);
        }

        // An arm: 30% of stacks taller than two get one block beside the stack,
        // at a random height above its base, if that spot is inside the chunk.
        if (rand.nextFloat() < 0.30f && height > 2) {
            // armY runs from y+1 to y+height−1, so the arm sits beside a stack block above the
            // base. Height 5 gives y+1 to y+4.
            int armY = y + 1 + rand.nextInt(height - 1);
            int dir = rand.nextInt(4);
            int ax = x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
            int az = z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
            // An arm that would cross the chunk edge is dropped, not carried into the neighbour.
            if (ax >= 0 && ax < ChunkData.CHUNK_SIZE && az >= 0 && az < ChunkData.CHUNK_SIZE && armY < ChunkData.HEIGHT) {
                chunkData.setGen(ax, armY, az, Blocks.CACTUS);
            }
        }
    }
}
