package mygame.world;

import com.jme3.math.Vector3f;

import mygame.blocks.BoxShapeBlock;

/** Sitting: feet centered on the seat, facing perpendicular to its long axis. */
public final class BenchSeating {

    /** Eye height of a seated body, in block units. */
    public static final float EYE_HEIGHT = 1.22f;

    private BenchSeating() {}

    /** Where a sitter's feet are and which way they look. */
    public record Pose(Vector3f feet, Vector3f facing) {
        /**
         * atan2(x, z): facing +Z gives yaw 0 and facing +X gives pi/2.
         */
        public float yaw() { return (float) Math.atan2(facing.x, facing.z); }
    }

    /** Deterministic bench pose: center the feet on the cell, facing out across the short
     *  axis toward whichever side the approach comes from. */
    public static Pose pose(Vector3f cell, BoxShapeBlock bench, Vector3f approach) {
        // Feet sit 0.005 above the cell floor, the same gap stepTargetY leaves above a support
        // top.
        Vector3f feet = new Vector3f(
                (float) Math.floor(cell.x) + 0.5f, (float) Math.floor(cell.y) + 0.005f,
                (float) Math.floor(cell.z) + 0.5f);
        // Facing is a unit vector along the seat's short axis. An approach exactly level with the
        // feet on that axis faces +1.
        Vector3f facing = bench.seatFacesZ()
                ? new Vector3f(0f, 0f, approach.z < feet.z ? -1f : 1f)
                : new Vector3f(approach.x < feet.x ? -1f : 1f, 0f, 0f);
        return new Pose(feet, facing);
    }

    /** True if the surrounding chunks are loaded and the space above the seat, from half a
     *  block up to the seated head height, is free. */
    public static boolean hasSeatRoom(BodyCollision.ColumnSource world, Pose pose) {
        Vector3f p = pose.feet();
        if (!loaded(world, p.x, p.z)) return false;
        // The 0.58-wide box starts half a block above the feet, so nothing in the lower half of
        // the seat cell counts against the room.
        return !BodyCollision.boxColliding(world,
                p.x - 0.29f, p.y + 0.5f, p.z - 0.29f, p.x + 0.29f, p.y + 1.46f, p.z + 0.29f);
    }

    /** Valid dismount target for the sitter, or {@code null} if none is found. Candidates
     *  span all eight neighbours, straight ones before diagonals, then the original spot. */
    public static Vector3f exit(BodyCollision.ColumnSource world,
                                Pose pose, Vector3f original) {
        Vector3f p = pose.feet();
        Vector3f f = pose.facing();
        float d = 1.05f;
        // With facing (0, 1) these are (0,1), (0,-1), (1,0), (-1,0) and then the diagonals.
        // Diagonals have length sqrt 2, so they land about 1.48 away at d = 1.05.
        float[][] offsets = {
                {f.x, f.z}, {-f.x, -f.z}, {f.z, -f.x}, {-f.z, f.x},
                {f.x + f.z, f.z - f.x}, {f.x - f.z, f.z + f.x},
                {-f.x + f.z, -f.z - f.x}, {-f.x - f.z, -f.z + f.x}};
        for (float[] o : offsets) {
            Vector3f candidate = standing(world, p.x + o[0] * d, p.y, p.z + o[1] * d);
            if (candidate != null) return candidate;
        }
        // Nothing nearby — fall back to where they stood before sitting, if close and still free.
        if (original != null && original.distanceSquared(p) < 9f) {
            return standing(world, original.x, original.y, original.z);
        }
        return null;
    }

    private static Vector3f standing(BodyCollision.ColumnSource world, float x, float y, float z) {
        if (!loaded(world, x, z)) return null;
        float r = 0.29f;
        // Support is searched from 1.1 below to 0.65 above the seat feet. The 1.8-tall body box is
        // then shrunk by 0.01 at both ends.
        float top = BodyCollision.highestSupportTop(world, x - r, z - r, x + r, z + r,
                y - 1.1f, y + 0.65f);
        if (Float.isNaN(top)) return null;
        float feet = BodyCollision.stepTargetY(top);
        return BodyCollision.boxColliding(world, x - r, feet + 0.01f, z - r,
                x + r, feet + 1.8f - 0.01f, z + r) ? null : new Vector3f(x, feet, z);
    }

    private static boolean loaded(BodyCollision.ColumnSource world, float x, float z) {
        // The 0.3 margin is a little wider than the 0.29 body radius, so every chunk the footprint
        // could touch must be loaded.
        for (int bx = (int) Math.floor(x - 0.3f); bx <= (int) Math.floor(x + 0.3f); bx++) {
            for (int bz = (int) Math.floor(z - 0.3f); bz <= (int) Math.floor(z + 0.3f); bz++) {
                if (world.chunkAt(Math.floorDiv(bx, ChunkData.CHUNK_SIZE),
                        Math.floorDiv(bz, ChunkData.CHUNK_SIZE)) == null) return false;
            }
        }
        return true;
    }
}
