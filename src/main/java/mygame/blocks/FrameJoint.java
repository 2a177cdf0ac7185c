package mygame.blocks;

import mygame.world.ChunkData;

/**
 * Joints between frame sticks: which connector kind a stick owes toward a
 * neighbour, and the box that connector occupies.
 */
public final class FrameJoint {

    /**
     * Only static helpers; never instantiated.
     */
    private FrameJoint() {}

    /** No joint on this face. */
    public static final int NONE = 0;
    /** The stub spans the host's full height. */
    public static final int FULL = 1;
    /** The stub sits in the top quarter of the block. */
    public static final int TOP = 2;
    /** The stub sits in the bottom quarter of the block. */
    public static final int BOTTOM = 3;

    /** Bit position of face 0's 2-bit joint code; each further face adds two bits. */
    public static final int SHIFT = 7;

    /**
     * The inset value band() reads as a stick raised off the bottom or lowered from the top.
     */
    private static final int   HUG   = 6;
    private static final float SLICE = 0.125f; // 1/8

    /** Face f's 2-bit joint code, shifted into place. */
    public static int bits(int face, int kind) { return kind << (SHIFT + 2 * face); }

    /** The 2-bit joint code stored for face f. */
    public static int kindAt(int connectors, int face) {
        // Inverse of bits(); the unsigned shift and 2-bit mask give a value from 0 to 3.
        return (connectors >>> (SHIFT + 2 * face)) & 0x3;
    }

    /** The joint kind the host owes toward its neighbour on {@code face}: the
     *  host must be inset on that face, the neighbour flush on the opposite
     *  one, the neighbour must be a stick across that axis and both must be
     *  centred; the kind then follows the neighbour's vertical band. */
    public static int kindOf(Block host, Block neighbour, int face) {
        // Face 3 never carries a joint; canOwe() skips it too.
        if (host == null || neighbour == null || face > 5 || face == 3) return NONE;
        // face ^ 1 is the opposite face: 0 and 1, 2 and 3, 4 and 5 pair up.
        if (inset(host, face) == 0 || inset(neighbour, face ^ 1) != 0) return NONE;
        if (!isStick(neighbour, face)) return NONE;
        if (!centred(host, face) || !centred(neighbour, face)) return NONE;
        // band() returns 0 to 3, the same values as NONE, FULL, TOP and BOTTOM.
        return band(neighbour);
    }

    /** Lower edge of a stub of this kind, clipped to the host's shell. */
    public static float y0(int kind, Block host) {
        // A TOP stub starts at 0.75 and never below the shell's bottom bound on face 2.
        float lo = kind == TOP ? 0.75f : 0f;
        return Math.max(lo, ChunkData.faceLo(host.getShapeShell(), 2));
    }

    /** Upper edge of a stub of this kind, clipped to the host's shell. */
    public static float y1(int kind, Block host) {
        // A BOTTOM stub ends at 0.25 and never above the shell's top bound on face 3.
        float hi = kind == BOTTOM ? 0.25f : 1f;
        return Math.min(hi, ChunkData.faceHi(host.getShapeShell(), 3));
    }

    /** Whether a joint of this kind on {@code face} leaves a non-empty stub. */
    public static boolean any(int kind, Block host, int face) {
        if (kind == NONE) return false;
        // A face-2 stub runs from 0 up to the shell, so only a gap under the shell matters and the
        // kind is ignored.
        if (face == 2) return ChunkData.faceLo(host.getShapeShell(), 2) > 0.0001f;
        return y1(kind, host) - y0(kind, host) > 0.0001f;
    }

    /**
     * True when the shell is inset on any face a joint can use, i.e. every face but 3.
     */
    public static boolean canOwe(Block host) {
        if (host == null) return false;
        for (int f = 0; f <= 5; f++) {
            if (f == 3) continue;
            if (inset(host, f) != 0) return true;
        }
        return false;
    }

    /** Fill {@code out} = {minX,minY,minZ,maxX,maxY,maxZ} with the stub running
     *  from the block edge on {@code face} to the host's shell. */
    public static void stubBox(Block b, int face, int kind, float[] out) {
        int shell = b.getShapeShell();
        float y0 = y0(kind, b);
        float y1 = y1(kind, b);
        // Stubs are centred, a quarter of a block wide, from 0.375 to 0.625.
        float cLow = 0.375f;
        float cHigh = 0.625f;
        switch (face) {
            case 0: set(out, 0f, y0, cLow, ChunkData.faceLo(shell, 0), y1, cHigh); return;
            case 1: set(out, ChunkData.faceHi(shell, 1), y0, cLow, 1f, y1, cHigh); return;
            case 2: set(out, cLow, 0f, cLow, cHigh, ChunkData.faceLo(shell, 2), cHigh); return;
            case 4: set(out, cLow, y0, 0f, cHigh, y1, ChunkData.faceLo(shell, 4)); return;
            // Any face other than 0, 1, 2 or 4 takes the face-5 box, so callers pass only faces
            // that kindOf() accepts.
            default: set(out, cLow, y0, ChunkData.faceHi(shell, 5), cHigh, y1, 1f); return;
        }
    }

    /**
     * o must hold at least six values.
     */
    private static void set(float[] o, float a0, float a1, float a2, float b0, float b1, float b2) {
        o[0] = a0; o[1] = a1; o[2] = a2; o[3] = b0; o[4] = b1; o[5] = b2;
    }

    private static int inset(Block b, int face) {
        // Each face has a 4-bit inset at bit face*4, so face 5 uses bits 20 to 23.
        return (b.getShapeShell() >>> (face * 4)) & 0xF;
    }

    private static boolean centred(Block b, int face) {
        if (face == 2) {
            return inset(b, 0) == inset(b, 1) && inset(b, 4) == inset(b, 5);
        }
        // Faces 0 and 1 are checked against the 4/5 insets and faces 4 and 5 against the 0/1
        // insets; face 2 needs both pairs equal.
        int cross = face <= 1 ? 4 : 0;
        return inset(b, cross) == inset(b, cross ^ 1);
    }

    /** True when the block is inset across the axis of {@code face}. */
    private static boolean isStick(Block b, int face) {
        if (face == 2) {
            return inset(b, 0) != 0 || inset(b, 1) != 0 || inset(b, 4) != 0 || inset(b, 5) != 0;
        }
        int cross = face <= 1 ? 4 : 0;
        return inset(b, cross) != 0 || inset(b, cross ^ 1) != 0;
    }

    private static int band(Block b) {
        int shell = b.getShapeShell();
        // lo is face 2's inset and hi is face 3's.
        int lo = (shell >>> 8) & 15, hi = (shell >>> 12) & 15;
        if (lo == 0 && hi == 0) return FULL; // full height
        if (lo == HUG && hi == 0) return TOP; // raised off the bottom
        if (lo == 0 && hi == HUG) return BOTTOM; // lowered from the top
        return NONE;                           // anything else owes nothing
    }
}
