/*
 * Fills the underground band of a chunk from y 5 up to MAX_DEPTH. A seeded 3D noise field decides
 * which cells become air, and the rest become rock with depth-weighted copper and coal.
 * Random-walk veins then swap some of that rock for iron, quartz, nickel and, in some chunks,
 * silver. Noise is sampled on a coarse lattice and interpolated per cell, and every random source
 * derives from the world seed and chunk coordinates, so a chunk always regenerates identically.
 */
package mygame.generation;

import java.util.Random;

import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.util.OpenSimplexNoise;
import mygame.world.ChunkData;

public class CaveGenerator {
	public static final int MAX_DEPTH = 48;
	private static final double CARVE_THRESHOLD = 0.36;
	private static final double SCALE_XZ = 0.01;
	private static final double SCALE_Y = SCALE_XZ * 4;
	private static final int OCTAVES = 3;
	private static final double LACUNARITY = 2.0;
	private static final double PERSISTENCE = 0.5;
	private final OpenSimplexNoise noise;
	private final long worldSeed;
	private static final int LATTICE_XZ = 4;
	private static final int LATTICE_Y = 2;

	public CaveGenerator(long worldSeed) {
		this.worldSeed = worldSeed;
		this.noise = new OpenSimplexNoise(worldSeed);
	}


	/**
	 * Sums three octaves, halving amplitude and doubling frequency each time, then divides by the
	 * total amplitude of 1.75 to keep the result in the noise's own range. The y coordinate is
	 * scaled by SCALE_Y / SCALE_XZ, so vertical frequency is four times the horizontal one.
	 */
	private double fbm(double wx, double wy, double wz) {
		double freq = SCALE_XZ;
		double amp = 1.0;
		double sum = 0.0;
		double max = 0.0;

		for (int o = 0; o < OCTAVES; o++) {
			sum += noise.eval(wx * freq, wy * SCALE_Y * freq / SCALE_XZ, wz * freq) * amp;
			max += amp;
			amp *= PERSISTENCE;
			freq *= LACUNARITY;
		}

		return sum / max;
	}


	public void carveAndPopulateBlockArray(ChunkData data, int chunkX, int chunkZ) {
		final int size = ChunkData.CHUNK_SIZE;
		int baseX = chunkX * size;
		int baseZ = chunkZ * size;
		Random rand = new Random(worldSeed ^ (chunkX * 341873128712L + chunkZ * 132897987541L));

		// Each horizontal axis gets one node every LATTICE_XZ blocks plus a closing node.
		// Vertically there are 24 + 2 nodes, so y = 48 (iy 24) can still read iy + 1 = 25.
		int nx = size / LATTICE_XZ + 1, ny = MAX_DEPTH / LATTICE_Y + 2;
		double[][][] lattice = new double[nx][ny][nx];

		for (int ix = 0; ix < nx; ix++) {
			for (int iz = 0; iz < nx; iz++) {
				for (int iy = 0; iy < ny; iy++) {
					lattice[ix][iy][iz] = fbm(
							baseX + ix * LATTICE_XZ, iy * LATTICE_Y, baseZ + iz * LATTICE_XZ);
				}
			}
		}

		// Trilinearly interpolate between lattice nodes and carve where noise exceeds threshold.
		for (int lx = 0; lx < size; lx++) {
			int ix = lx / LATTICE_XZ;
			// The bit mask equals the remainder only because LATTICE_XZ and LATTICE_Y are powers
			// of two; for example, lx 6 gives ix 1 and fx 0.5.
			double fx = (lx & (LATTICE_XZ - 1)) / (double) LATTICE_XZ;
			for (int lz = 0; lz < size; lz++) {
				int iz = lz / LATTICE_XZ;
				double fz = (lz & (LATTICE_XZ - 1)) / (double) LATTICE_XZ;
				for (int y = 5; y <= MAX_DEPTH; y++) {
					int iy = y / LATTICE_Y;
					double fy = (y & (LATTICE_Y - 1)) / (double) LATTICE_Y;

					double c000 = lattice[ix][iy][iz], c100 = lattice[ix + 1][iy][iz];
					double c010 = lattice[ix][iy + 1][iz], c110 = lattice[ix + 1][iy + 1][iz];
					double c001 = lattice[ix][iy][iz + 1], c101 = lattice[ix + 1][iy][iz + 1];
					double c011 = lattice[ix][iy + 1][iz + 1], c111 = lattice[ix + 1][iy + 1][iz + 1];

					double x00 = c000 + (c100 - c000) * fx;
					double x10 = c010 + (c110 - c010) * fx;
					double x01 = c001 + (c101 - c001) * fx;
					double x11 = c011 + (c111 - c011) * fx;
					double y0 = x00 + (x10 - x00) * fy;
					double y1 = x01 + (x11 - x01) * fy;
					double n = y0 + (y1 - y0) * fz;

					if (n > CARVE_THRESHOLD) {
						data.setGen(lx, y, lz, null); // air
						continue;
					}

					// Depth-weighted rock fill: ore chances grow with depth.
					// Deepstone below y = 5 is placed by WorldGeneratorV1.
					double depthFactor = 1.0 - y / (double) MAX_DEPTH;
					// At y 5, depthFactor is about 0.896, giving copper about 0.0092 and coal
					// about 0.046; at y 48 they fall to 0.002 and 0.01.
					double copperChance = 0.002 + 0.008 * depthFactor;
					double coalChance = 0.01 + 0.04 * depthFactor;

					// Only uncarved cells draw from rand, so the ore layout also depends on where
					// caves were carved.
					double r = rand.nextDouble();

					// Every uncarved cell is assigned explicitly, so no void holes remain.
					if (r < copperChance) {
						data.setGen(lx, y, lz, Blocks.COPPER_ORE);
					} else if (r < copperChance + coalChance) {
						data.setGen(lx, y, lz, Blocks.COAL_ORE);
					} else {
						data.setGen(lx, y, lz, Blocks.ROCK);
					}
				}
			}
		}

		// Metal and quartz veins wander through the remaining rock; silver appears only in some chunks.
		placeVeins(data, chunkX, chunkZ, Blocks.IRON_ORE, 3, 5, 18, 6, 10, 437194257L);
		placeVeins(data, chunkX, chunkZ, Blocks.QUARTZ_ORE, 2, 5, 14, 5, 8, 169310753L);
		placeVeins(data, chunkX, chunkZ, Blocks.NICKEL_ORE, 1, 5, 11, 5, 8, 1371595034L);
		// The roll uses the same seed as the silver veins themselves, so whether a chunk has
		// silver is fixed by the world seed and chunk coordinates.
		Random silverRoll = veinRandom(chunkX, chunkZ, 1360980497L);
		if (silverRoll.nextFloat() < 0.42f) {
			placeVeins(data, chunkX, chunkZ, Blocks.SILVER_ORE, 1, 5, 8, 4, 6, 1360980497L);
		}
	}

	private Random veinRandom(int chunkX, int chunkZ, long salt) {
		return new Random(worldSeed ^ (chunkX * 341873128712L + chunkZ * 132897987541L) ^ salt);
	}

	/**
	 * Each vein is a random walk from a random cell, with x moving twice as often as z or y, and y
	 * clamped to minY..maxY. Steps outside the chunk are skipped, but the walk continues and can
	 * re-enter. Only ROCK is replaced, so later calls never overwrite earlier veins or caves.
	 */
	private void placeVeins(ChunkData data, int chunkX, int chunkZ, Block ore,
			int veinCount, int minY, int maxY, int minLength, int maxLength, long salt) {
		Random rand = veinRandom(chunkX, chunkZ, salt);
		for (int vein = 0; vein < veinCount; vein++) {
			int x = rand.nextInt(ChunkData.CHUNK_SIZE);
			int y = minY + rand.nextInt(maxY - minY + 1);
			int z = rand.nextInt(ChunkData.CHUNK_SIZE);
			int length = minLength + rand.nextInt(maxLength - minLength + 1);
			for (int step = 0; step < length; step++) {
				if (x >= 0 && x < ChunkData.CHUNK_SIZE && z >= 0 && z < ChunkData.CHUNK_SIZE
						&& y >= minY && y <= maxY) {
					Block existing = data.getBlock(x, y, z);
					// Ores stand in for rock — never carve a vein into a cave opening.
					if (existing == Blocks.ROCK) {
						data.setGen(x, y, z, ore);
					}
				}
				switch (rand.nextInt(8)) {
					case 0, 1 -> x++;
					case 2, 3 -> x--;
					case 4 -> z++;
					case 5 -> z--;
					case 6 -> y = Math.min(maxY, y + 1);
					default -> y = Math.max(minY, y - 1);
				}
			}
		}
	}

}
