package mygame.creatures;

/**
 * Contact test between the player and a mob's box footprint. The box is given
 * in the mob's local, yaw-rotated frame; callers supply the mob's position and
 * the sine and cosine of its yaw.
 */
public record MobContact(float centerX, float centerZ,
                         float halfX, float halfZ,
                         float lowY, float highY) {

    /** Depenetration margin, metres. */
    public static final float MARGIN = 0.1f;

    /**
     * Signed clearance between the player and the mob box (negative on
     * overlap). Horizontally this is the distance to the rotated box with a
     * 0.3m player radius and the margin folded in; vertically it is the gap
     * between the 1.8m player column and the box's height span. The larger of
     * the two is returned.
     */
    public float clearance(float mobX, float mobY, float mobZ, float sin, float cos,
                           float playerX, float playerY, float playerZ) {
        float offsetX = playerX - mobX;
        float offsetZ = playerZ - mobZ;
        // Rotates the player offset into the mob's yaw frame, then shifts it to the box centre.
        float xc = cos * offsetX - sin * offsetZ - centerX;
        float zc = sin * offsetX + cos * offsetZ - centerZ;
        float ox = Math.max(0, Math.abs(xc) - halfX);
        float oz = Math.max(0, Math.abs(zc) - halfZ);
        // The root term is the distance outside the box. The min term is the negative depth inside
        // it. Example: player at the centre of a box with halfX 1, halfZ 0.5 gives −0.5 − 0.3 −
        // 0.1 = −0.9.
        float horizontal = (float) Math.sqrt(ox * ox + oz * oz)
                + Math.min(0, Math.max(Math.abs(xc) - halfX, Math.abs(zc) - halfZ)) - 0.3f - MARGIN;
        // Positive only when the 1.8 m column lies wholly above or below the box.
        float vertical = Math.max(mobY + lowY - (playerY + 1.8f), playerY - (mobY + highY));
        // Taking the larger value means contact only when both the horizontal and vertical
        // clearances are negative.
        return Math.max(horizontal, vertical);
    }

    /**
     * Whether a move is blocked. Only movement that worsens an existing overlap
     * blocks; moves that keep or reduce the overlap stay allowed.
     */
    public static boolean blocks(float before, float after) {
        // The tolerances absorb float noise. A move blocks only if it ends overlapped and deeper
        // by more than 1e-5.
        return after < -0.0001f && after < before - 0.00001f;
    }
}
