package mygame.blocks;

/**
 * Slope geometry for the two roof courses, slats and thatch. A course is a
 * block pair (low phase / high phase); each pair rises along the first
 * lateral face where its partner phase sits.
 */
public final class RoofSlope {
    private RoofSlope() {}

    /** Bit offset of the 3-bit rise-face field in a slope's block bits. */
    public static final int SHIFT = 19;

    /** Lateral faces a slope can rise along. */
    public static final int[] LATERAL = {0, 1, 4, 5};

    /** Rise per block of a course. */
    public static final float RISE = 0.5f;

    /** Rise-face bits for {@code riseFace} in a slope's block bits (0 = none). */
    public static int bits(int riseFace) {
        // Stores the face plus one, so that 0 can mean none; for example, face 5 becomes 6 << 19.
        return riseFace < 0 ? 0 : (riseFace + 1) << SHIFT;
    }

    /** The rise face encoded in a slope's block bits, or -1 if none. */
    public static int faceAt(int links) {
        // The unsigned shift keeps a set sign bit out of the field, and the mask of 7 isolates its
        // three bits.
        int v = (links >>> SHIFT) & 7;
        return v == 0 ? -1 : v - 1;
    }

    public static boolean isCourse(Block b) { return partner(b) != null; }

    public static boolean isHigh(Block b) {
        return b == Blocks.SLAT_COURSE_HIGH || b == Blocks.THATCH_COURSE_HIGH;
    }

    /** The other phase of the same course, or null for non-course blocks. */
    public static Block partner(Block b) {
        if (b == Blocks.SLAT_COURSE_LOW)   return Blocks.SLAT_COURSE_HIGH;
        if (b == Blocks.SLAT_COURSE_HIGH)  return Blocks.SLAT_COURSE_LOW;
        if (b == Blocks.THATCH_COURSE_LOW)  return Blocks.THATCH_COURSE_HIGH;
        if (b == Blocks.THATCH_COURSE_HIGH) return Blocks.THATCH_COURSE_LOW;
        return null;
    }

    /** Face-neighbour lookup for {@link #riseFace(Block, Peek)}. */
    public interface Peek { Block at(int dx, int dy, int dz); }

    /** The rise face for a pair: the first lateral face that has the
     *  partner phase next to it. -1 = none found, or not a course block. */
    public static int riseFace(Block self, Peek peek) {
        Block want = partner(self);
        if (want == null) return -1;
        boolean hi = isHigh(self);
        // LATERAL order decides which face wins when partners sit on more than one side.
        for (int f : LATERAL) {
            int dx = stepX(f), dz = stepZ(f);
            if (hi) {
                // For face 1, a high block matches a low partner at (+1, +1, 0) or at (-1, 0, 0).
                if (peek.at(dx, 1, dz) == want
                        || peek.at(-dx, 0, -dz) == want) return f;
            } else {
                // For face 1, a low block matches a high partner at (+1, 0, 0) or at (-1, -1, 0).
                if (peek.at(dx, 0, dz) == want
                        || peek.at(-dx, -1, -dz) == want) return f;
            }
        }
        return -1;
    }

    /**
     * Faces 0 and 1 step -x and +x; faces 4 and 5 step along z, and every other face steps 0 here.
     */
    public static int stepX(int f) { return f == 1 ? 1
            : f == 0 ? -1 : 0; }

    public static int stepZ(int f) { return f == 5 ? 1
            : f == 4 ? -1 : 0; }

    /** Cross-section of a course block in (s, y), cell-local. */
    public static float[][] profile(boolean high) {
        float base = high ? RISE : 0f;
        // The fourth point repeats the first, so the shape is a triangle stored as four points,
        // and its closing edge has zero length.
        return new float[][] {
            {0f, base}, {1f, base},
            {1f, base + RISE}, {0f, base},
        };
    }

    /** A position in the rise-face frame (s along the rise, d across it,
     *  y unchanged) → cell-local coordinates. */
    public static void toCell(int riseFace, float s, float y, float d, float[] out) {
        // Faces 0 and 4 use 1 - s so that s always grows toward the rise face; any face other than
        // 0, 1 or 5 falls into the default branch.
        switch (riseFace) {
            case 0: out[0] = 1f - s; out[2] = d; break;
            case 1: out[0] = s;      out[2] = d; break;
            case 5: out[2] = s;      out[0] = d; break;
            default: out[2] = 1f - s; out[0] = d; break;
        }
        out[1] = y;
    }

    /** A direction in the rise-face frame → cell-local coordinates. */
    public static void dirToCell(int riseFace, float ds, float dy, float dd, float[] out) {
        switch (riseFace) {
            // Directions have no origin, so these only flip the sign, with no 1 - offset.
            case 0: out[0] = -ds; out[2] =  dd; break;
            case 1: out[0] =  ds; out[2] =  dd; break;
            case 5: out[2] =  ds; out[0] =  dd; break;
            default: out[2] = -ds; out[0] =  dd; break;
        }
        out[1] = dy;
    }

    /** Outward unit normals of the profile's four edges; a degenerate
     *  edge gets an upward normal. */
    public static float[][] edgeNormals(float[][] prof) {
        float[][] n = new float[4][2];
        for (int e = 0; e < 4; e++) {
            float dx = prof[(e + 1) % 4][0] - prof[e][0];
            float dy = prof[(e + 1) % 4][1] - prof[e][1];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // This case catches the profile's zero-length closing edge.
            if (len < 1e-6f) { n[e][0] = 0f; n[e][1] = 1f; }
            else { n[e][0] = dy / len; n[e][1] = -dx / len; }
        }
        return n;
    }
}
