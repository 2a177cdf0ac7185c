package mygame.blocks;

/**
 * One box of a shape cell, in cell-local units (0..1 on each axis), with a
 * material index of 0 or 1.
 */
public record ShapeBox(float x0, float y0, float z0,
                       float x1, float y1, float z1, int material) {

    public ShapeBox {
        // Written negated so that NaN coordinates fail too; each axis also needs a positive
        // extent, so flat boxes are rejected.
        if (!(x0 >= 0 && y0 >= 0 && z0 >= 0 && x1 <= 1 && y1 <= 1 && z1 <= 1
                && x0 < x1 && y0 < y1 && z0 < z1
                && material >= 0 && material <= 1)) {
            throw new IllegalArgumentException("Invalid cell-local shape box");
        }
    }

    /** Rotates the box 90° about the vertical axis. */
    public ShapeBox turn() {
        // Maps (x, z) to (1 - z, x): a box spanning x 0..0.25 and z 0..1 becomes x 0..1 and z
        // 0..0.25.
        return new ShapeBox(1 - z1, y0, x0, 1 - z0, y1, x1, material);
    }

    /** Does this box meet an axis-aligned box, given in cell-local coords? */
    public boolean intersects(float ox0, float oy0, float oz0,
                              float ox1, float oy1, float oz1) {
        // Strict comparisons, so boxes that only touch at a face do not count as meeting.
        return ox1 > x0 && ox0 < x1 && oy1 > y0 && oy0 < y1
                && oz1 > z0 && oz0 < z1;
    }

    /** Does this box overlap an axis-aligned box in plan alone? */
    public boolean under(float ox0, float oz0, float ox1, float oz1) {
        return ox1 > x0 && ox0 < x1 && oz1 > z0 && oz0 < z1;
    }

}
