package mygame.world;

import mygame.blocks.Block;

/**
 * Pure bite geometry: how a face-targeted block is eaten, slices at a time, and when
 * that eating destroys it. Touches no engine or chunk state.
 *
 * <p>Each bite insets the hit face by whole slices. The two faces of one axis together may
 * be eaten up to {@link #maxEaten(Block)} slices; a bite that would go past that destroys
 * the block. The number of slices per bite grows with the tool's tier advantage.
 */
public final class BiteMining {

    /** Upper bound on a block's bite slices per axis. */
    public static final int MAX_BITE_AXIS = 6;

    /** Tier advantage at which a bite reaches the full {@link ChunkData#WEAR_SLICES}. */
    public static final int MAX_TIER_ADVANTAGE = 5;

    // shape attachments and bite bounds

    /** True if {@code neighbor} prevents biting through {@code face}: anything that is not
     *  a plain uncut cube does, except ground cover beside a side face. */
    public static boolean attachmentBlocksBite(Block neighbor, int face) {
        if (neighbor == null) {
            return false;
        }
        // Side faces are the X and Z faces (0, 1, 4, 5). The Y faces never get the ground-cover
        // exemption.
        boolean side = face == 0 || face == 1 || face == 4 || face == 5;
        if (side && neighbor.isGroundCover()) {
            return false; // ground cover never blocks a side bite
        }
        return neighbor.getRenderShape() != Block.RenderShape.CUBE
                || neighbor.getShapeShell() != 0;
    }

    /** The most slices that may be eaten along one axis without destroying the block. */
    public static int maxEaten(Block block) {
        // For example, 6 bite slices allow 5 eaten slices, and the 6th destroys the block.
        return bitesFor(block) - 1;
    }

    /** The block's bite slices per axis, clamped to 1..{@link #MAX_BITE_AXIS}; a missing
     *  block counts as the maximum. */
    public static int bitesFor(Block block) {
        int axis = block == null ? MAX_BITE_AXIS : block.getBiteAxisSlices();
        // A value of zero or less becomes 1, so maxEaten is 0 and any bite destroys the block.
        return Math.max(1, Math.min(MAX_BITE_AXIS, axis));
    }

    private BiteMining() {
    }

    // Maps a hit face normal to 0 to 5, -1 for anything that is not an axis-aligned face.
    public static int faceFromNormal(float nx, float ny, float nz) {
        // Exact comparison: only a normal with a component of exactly 1 or -1 maps to a face.
        if (nx == 1f) {
            return ChunkData.FACE_POS_X;
        }
        if (nx == -1f) {
            return ChunkData.FACE_NEG_X;
        }
        if (ny == 1f) {
            return ChunkData.FACE_POS_Y;
        }
        if (ny == -1f) {
            return ChunkData.FACE_NEG_Y;
        }
        if (nz == 1f) {
            return ChunkData.FACE_POS_Z;
        }
        if (nz == -1f) {
            return ChunkData.FACE_NEG_Z;
        }
        return -1;
    }

    // true if this block can be bitten from a face at all
    public static boolean canBite(Block block, int face) {
        return block != null
                && face >= 0
                && block.isBiteable()
                && block.getBreakDuration() >= 0f
                && block.getRenderShape() == Block.RenderShape.CUBE; // additive shapes are not bitten
    }

    // per-bite interval: the break duration spread over the block's bites, never below this floor
    public static final float MIN_BITE_INTERVAL = 0.12f;

    public static float biteInterval(Block block) {
        // The block must not be null. For example, 1.2 s over 6 bites gives 0.2 s; 0.6 s over 6
        // gives 0.1 s, which is raised to 0.12 s.
        return Math.max(MIN_BITE_INTERVAL, block.getBreakDuration() / bitesFor(block));
    }

    // How many whole slices a bite shrinks by, growing with the mining tool's tier
    // advantage: 1 at equal tier, then 2, 3, 5 and 7, reaching 8 slices at five
    // tiers above.
    private static final int[] SLICES_BY_ADVANTAGE = {1, 2, 3, 5, 7, ChunkData.WEAR_SLICES};

    public static int slicesPerBite(int toolTier, int requiredTier) {
        // A tool below the required tier clamps to 0 (1 slice), and anything past 5 tiers clamps
        // to the full WEAR_SLICES.
        int advantage = Math.max(0, Math.min(MAX_TIER_ADVANTAGE, toolTier - requiredTier));
        return SLICES_BY_ADVANTAGE[advantage];
    }

    // true if this bite would eat the axis past its limit and so destroy the block
    public static boolean wouldDestroy(Block block, int shell, int face, int slices) {
        // Faces pair as 0/1, 2/3 and 4/5, so face ^ 1 is the opposite face on the same axis.
        int opposite = ChunkData.faceOf(shell, face ^ 1);
        int after = ChunkData.faceOf(shell, face) + slices;
        // For example, with maxEaten 5, opposite 2, face 1 and slices 3: 4 + 2 = 6 > 5, so the
        // bite destroys the block.
        return after + opposite > maxEaten(block);
    }

    // The face's inset after the bite, capped so the axis total stays within maxEaten.
    public static int biteTarget(Block block, int shell, int face, int slices) {
        // Room never goes negative, and negative slices count as 0, so the target never drops
        // below the current inset unless it already exceeds room.
        int room = Math.max(0, maxEaten(block) - ChunkData.faceOf(shell, face ^ 1));
        return Math.min(room, ChunkData.faceOf(shell, face) + Math.max(0, slices));
    }

    public static float axisProgress(Block block, int shell, int face, float subProgress) {
        int eaten = ChunkData.faceOf(shell, face) + ChunkData.faceOf(shell, face ^ 1);
        // Progress is a fraction of bitesFor. For example, 2 eaten plus 0.5 sub-progress over 6
        // bites gives about 0.42.
        float done = eaten + Math.max(0f, Math.min(1f, subProgress));
        return Math.max(0f, Math.min(1f, done / bitesFor(block)));
    }

}
