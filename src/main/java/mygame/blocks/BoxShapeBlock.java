/*
 * Models a non-cube furnishing as an immutable, non-empty list of boxes that drives rendering,
 * overlap tests and the search for a surface to stand on. It drops the item named at construction
 * and shows its label on placement. It acts as a seat only when that item name is timberBench.
 */
package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.List;

import mygame.Main;
import mygame.items.Item;

/**
 * A furnishing whose geometry is a list of boxes rather than a full cube.
 */
public class BoxShapeBlock extends Block {
    private final List<ShapeBox> boxes;
    private final String itemName;
    private final String label;

    public BoxShapeBlock(String name, String itemName, String label, List<ShapeBox> boxes) {
        this(name, itemName, label, boxes, "Textures/Blocks/furnitureAtlas.png");
    }

    protected BoxShapeBlock(String name, String itemName, String label, List<ShapeBox> boxes, String atlas) {
        super(name, new int[]{0, 0}, new int[]{0, 0}, new int[]{0, 0}, atlas);
        // Empty geometry is rejected, and List.copyOf keeps later changes to the caller's list out
        // of the block.
        if (boxes.isEmpty()) throw new IllegalArgumentException("A furnishing must have geometry");
        this.boxes = List.copyOf(boxes);
        this.itemName = itemName;
        this.label = label;
    }

    public List<ShapeBox> boxes() { return boxes; }

    @Override public RenderShape getRenderShape() { return RenderShape.BOXES; }
    /**
     * Unlike the Block defaults, which tie both to isOccluding, this block neither occludes nor
     * blocks skylight but still blocks mob sight.
     */
    @Override public boolean isOccluding() { return false; }
    @Override public boolean blocksSight() { return true; }
    @Override public boolean blocksSky() { return false; }
    @Override public boolean isSolidObstacle() { return true; }
    @Override public boolean isDisplaceable() { return false; }
    @Override public float getBreakDuration() { return .75f; }
    @Override public Item createDrop() { return Item.getByName(itemName); }
    @Override public String placementLabel() { return label; }

    public boolean isSeat() {
        return "timberBench".equals(itemName);
    }

    /** Whether the seat faces Z; true for block names ending in X. */
    public boolean seatFacesZ() {
        return getName().endsWith("X");
    }

    @Override public boolean isInteractive() { return isSeat(); }

    @Override
    public boolean onInteract(Main app, Vector3f position) {
        // Returns false, so the use is not consumed, when the block is not a seat or there is no
        // player yet.
        if (!isSeat() || app.getPlayer() == null) return false;
        app.getPlayer().sitOnBench(position, this, app.getChunkManager());
        return true;
    }

    public boolean intersects(float minX, float minY, float minZ,
                              float maxX, float maxY, float maxZ) {
        // True as soon as any one box overlaps the given bounds.
        for (var box : boxes) {
            if (box.intersects(minX, minY, minZ, maxX, maxY, maxZ)) return true;
        }
        return false;
    }

    /**
     * Highest box top within (loY, hiY] that lies under the given footprint, or NaN if none.
     */
    public float supportTop(float minX, float minZ, float maxX, float maxZ, float loY, float hiY) {
        float best = Float.NaN;
        for (var b : boxes) {
            // A box counts when its top lies above loY, is at most hiY and sits under the
            // footprint. For tops 0.5 and 1.0 with loY 0.4 and hiY 0.9, only 0.5 qualifies and is
            // returned.
            if (b.y1() > loY && b.y1() <= hiY && b.under(minX, minZ, maxX, maxZ)
                    && (Float.isNaN(best) || b.y1() > best)) best = b.y1();
        }
        return best;
    }
}
