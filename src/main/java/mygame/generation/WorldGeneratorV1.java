package mygame.generation;

import mygame.biomes.DesertBiome;
import mygame.biomes.ForestBiome;
import mygame.biomes.TerrainShaper;
import mygame.blocks.Blocks;
import mygame.objectGenerators.ColdmouthChamberGenerator;
import mygame.objectGenerators.FortGenerator;
import mygame.objectGenerators.GildedShrineGenerator;
import mygame.objectGenerators.RuinGenerator;
import mygame.objectGenerators.StoneTempleGenerator;
import mygame.objectGenerators.WrightSteadGenerator;
import mygame.world.ChunkData;

/**
 * The original surface generator: caves/deepstone, biome painting, and biome
 * features. Later generators build on it without changing this behavior.
 */
public final class WorldGeneratorV1 {

    /**
     * Every loop here indexes ChunkData with this bound, so it must not exceed ChunkData.CHUNK_SIZE.
     */
    public static final int CHUNK_SIZE = ChunkData.CHUNK_SIZE;
    public static final int SEA_HEIGHT = 12;
    public static final int DEEPSTONE_TOP = 4;

    private final CaveGenerator caveGenerator;
    private final ForestBiome forestBiome;
    private final DesertBiome desertBiome;
    private final TerrainShaper terrainShaper;

    // Surface structures.
    private final RuinGenerator ruinGenerator;
    private final GildedShrineGenerator shrineGenerator;
    private final WrightSteadGenerator steadGenerator;
    private final StoneTempleGenerator templeGenerator;
    private final FortGenerator fortGenerator;
    private final ColdmouthChamberGenerator chamberGenerator;

    public WorldGeneratorV1(long seed) {
        this(seed, false);
    }

    /**
     * @param objectTrees {@code true} spawns real growable objects (live growth,
     *                    vanilla destruction); {@code false} stamps inert tinted logs
     */
    public WorldGeneratorV1(long seed, boolean objectTrees) {
        // Every part gets the same seed, so each must derive its own distinct random streams.
        this.caveGenerator = new CaveGenerator(seed);
        this.forestBiome = new ForestBiome(seed, objectTrees);
        this.desertBiome = new DesertBiome(seed);
        this.terrainShaper = new TerrainShaper(seed);
        this.ruinGenerator = new RuinGenerator(seed);
        this.shrineGenerator = new GildedShrineGenerator(seed);
        this.steadGenerator = new WrightSteadGenerator(seed);
        this.templeGenerator = new StoneTempleGenerator(seed);
        this.fortGenerator = new FortGenerator(seed);
        this.chamberGenerator = new ColdmouthChamberGenerator(seed);
    }

    /** Generates all block/field data for the requested chunk. */
    public ChunkData generateChunkData(int chunkX, int chunkZ) {
        ChunkData data = new ChunkData();

        // Solid base: bedrock floor, deepstone above it.
        for (int x = 0; x < CHUNK_SIZE; x++) {
            for (int z = 0; z < CHUNK_SIZE; z++) {
                // Bedrock at y 0 and deepstone at y 1 to 4 meet the cave layer, which starts at y
                // 5, so no layer is left unset.
                data.setGen(x, 0, z, Blocks.BEDROCK);
                for (int y = 1; y <= DEEPSTONE_TOP; y++) {
                    data.setGen(x, y, z, Blocks.DEEPSTONE);
                }
            }
        }

        // Caves and ores fill the underground layer above the deepstone.
        caveGenerator.carveAndPopulateBlockArray(data, chunkX, chunkZ);

        // Terrain and biome: a single decision per column. Columns below sea
        // level are painted like desert and flooded up to sea level; the rest
        // are desert or forest depending on the terrain shaper.
        for (int x = 0; x < CHUNK_SIZE; x++) {
            for (int z = 0; z < CHUNK_SIZE; z++) {
                int worldX = chunkX * CHUNK_SIZE + x;
                int worldZ = chunkZ * CHUNK_SIZE + z;

                // Region is computed once and passed to both height and isDesert, so the two
                // decisions agree for the column.
                double region = terrainShaper.regionValue(worldX, worldZ);
                int height = terrainShaper.height(worldX, worldZ, region);

                boolean underwater = height < SEA_HEIGHT;
                // Sea floors never go below height 8, so water is at most SEA_HEIGHT - 8 = 4
                // blocks deep. Height 5 becomes 8.
                int groundHeight = underwater ? Math.max(height, 8) : height;

                if (underwater) {
                    desertBiome.paintColumn(data, x, z, worldX, worldZ, groundHeight);
                    // Sea level is an absolute world elevation, not one derived from
                    // the local base height.
                    for (int h = groundHeight; h < SEA_HEIGHT; h++) {
                        // With ground 8, h runs 8 to 11 and water fills y 57 to 60. The top is
                        // always 48 + SEA_HEIGHT.
                        data.setGen(x, 49 + h, z, Blocks.WATER);
                    }
                } else if (terrainShaper.isDesert(worldX, worldZ, region)) {
                    desertBiome.paintColumn(data, x, z, worldX, worldZ, groundHeight);
                } else {
                    forestBiome.paintColumn(data, x, z, worldX, worldZ, groundHeight);
                }
            }
        }

        // Biome features after terrain painting so trees know their surface.
        forestBiome.generateFeatures(data, chunkX, chunkZ);
        // Features run after every column is painted, so they read finished surfaces across the
        // whole chunk.
        desertBiome.generateFeatures(data, chunkX, chunkZ);

        // Surface structures.
        ruinGenerator.generate(data, chunkX, chunkZ);
        // Structures follow the biome features, so their writes land over any trees or plants
        // already placed.
        shrineGenerator.generate(data, chunkX, chunkZ);
        steadGenerator.generate(data, chunkX, chunkZ);
        templeGenerator.generate(data, chunkX, chunkZ);
        fortGenerator.generate(data, chunkX, chunkZ);
        chamberGenerator.generate(data, chunkX, chunkZ);

        // Vines after foliage.
        forestBiome.hangVines(data, chunkX, chunkZ);

        // Vines are hung last, after foliage and structures, so they attach to the final blocks.
        return data;
    }
}
