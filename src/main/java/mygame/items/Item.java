package mygame.items;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.WaterBlock;
import mygame.world.BodyCollision;
import mygame.world.PlacementContext;

/** Represents a generic inventory item. */
public abstract class Item {

    /** Central name-to-instance registry populated as subclasses are constructed. */
    private static final Map<String, Item> REGISTRY = new HashMap<>();

    /**
     * Serves as the registry key and the stacking key, and forms the icon and model paths.
     */
    private final String name;

    /** The block this item places, or {@code null} if you can't build with it directly. */
    private final Block associatedBlock;

    public Item(String name, Block associatedBlock) {
        this.name = name;
        this.associatedBlock = associatedBlock;
        // Every construction registers by name; a later item with the same name replaces the
        // earlier one in lookups.
        REGISTRY.put(name, this);
    }

    public Item(String name) {
        this(name, null);
    }

    public String getName() {
        return name;
    }

    public Block getAssociatedBlock() {
        return associatedBlock;
    }

    /** Two items stack together when they share a name. */
    public boolean canStackWith(Item other) {
        // Compares names only, so separate instances sharing a name stack; null never stacks.
        return other != null && this.name.equals(other.name);
    }

    /** True if this item can be placed as a block. */
    public boolean hasBlock() {
        return associatedBlock != null;
    }

    /**
     * The block this item places when aimed at {@code faceNormal}. The default answer is the
     * associated block; subclasses may override to pick by face.
     *
     * @param faceNormal the outward face normal returned by the hit test
     * @return the block to place, or {@code null} if none
     */
    public Block blockForFace(Vector3f faceNormal) {
        return associatedBlock;
    }

    /**
     * Every pose this item can place from this context. The default is the single block for the
     * aimed face, or an empty list when there is none.
     */
    public List<Block> ring(PlacementContext ctx) {
        Block b = blockForFace(ctx.faceNormal);
        // An empty ring makes blockFor return null.
        return b == null ? List.of() : List.of(b);
    }

    /** How many poses the ring holds ({@link #blockFor} picks one of them). */
    public int previewPoses(PlacementContext ctx) {
        return ring(ctx).size();
    }

    /**
     * The pose picked when no manual turn is set — an index into {@link #ring}.
     */
    public int autoPose(PlacementContext ctx) {
        // Index 0 is the ring's first pose; blockFor wraps whatever is returned here.
        return 0;
    }

    /**
     * The piece picked for a placement: the manual pick if a turn set one, else the auto pose,
     * wrapped into the ring. Null when the ring is empty.
     */
    public final Block blockFor(PlacementContext ctx) {
        List<Block> ring = ring(ctx);
        if (ring.isEmpty()) return null;
        // Turn 0 means no manual pick and turn n picks pose n - 1; both wrap, so with 4 poses turn
        // 6 picks index 1 and an auto pose of -1 picks 3.
        int i = ctx.turn == 0
                ? Math.floorMod(autoPose(ctx), ring.size())
                : Math.floorMod(ctx.turn - 1, ring.size()); // floored: keeps the index in range
        return ring.get(i);
    }

    /**
     * The cell this placement fills, written into {@code out} — default: the adjacent cell the
     * context targets.
     */
    public int[] targetCell(PlacementContext ctx, int[] out) {
        // Fills and returns the caller's array, which needs at least three slots; no new array is
        // made.
        out[0] = ctx.placeX(); out[1] = ctx.placeY(); out[2] = ctx.placeZ();
        return out;
    }

    /** True if this item places a block. */
    public boolean placesBlock() {
        // The same test as hasBlock.
        return associatedBlock != null;
    }

    /** Asset path to this item's drop icon. */
    public String getDropPath() {
        // Built from the raw name, so renaming an item moves its icon and model paths too.
        return "Textures/Icons/" + name + "_drop.png";
    }

    /**
     * The 3D model this item shows in the hand. Defaults to {@code Models/held/<name>.glb}.
     */
    public String getHeldModelPath() {
        return "Models/held/" + name + ".glb";
    }

    /** The 3D model shown when this item lies on the ground. Defaults to
     *  {@code Models/ground/<name>.glb}. */
    public String getGroundModelPath() {
        return "Models/ground/" + name + ".glb";
    }

    /** True when this item is an axe. */
    public boolean isAxe() {
        return false;
    }

    /**
     * The model shown in the hand when this item has no held model of its own. Items with a
     * block fall back to the log block model; otherwise {@code null}.
     */
    public String getHeldFallbackModelPath() {
        return hasBlock() ? "Models/held/logBlock.glb" : null;
    }

    /** Tint applied to {@link #getHeldFallbackModelPath()}; defaults to untinted. */
    public ColorRGBA getHeldFallbackTint() {
        return ColorRGBA.White;
    }

    /** Pre-placement test for a world cell. Defaults to allow. */
    public boolean canPlaceAt(BodyCollision.ColumnSource world, int x, int y, int z) {
        // Allows every cell unless a subclass overrides it.
        return true;
    }

    /** Convenience overload reading the floored block cell; false when no world is bound. */
    public boolean canPlaceAt(Main app, Vector3f pos) {
        // A null app or a missing chunk manager refuses placement rather than allowing it.
        ChunkManager world = app == null ? null : app.getChunkManager();
        return world != null
                && canPlaceAt(world, (int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
    }

    /**
     * Placement test with a vertical offset; by default the offset is ignored.
     */
    public boolean canPlaceAt(Main app, Vector3f pos, float yOffset) {
        // Subclasses that care about height override this; the default drops yOffset.
        return canPlaceAt(app, pos);
    }

    /** Hook to explain a refused placement. Default is a no-op. */
    public void explainRefusal(Main app, Vector3f pos) {}

    /** Hook fired after this item's block lands in the world. Default is a no-op. */
    public void onPlaced(Main app, Vector3f pos) {}

    /**
     * True when the cell at {@code pos} holds {@link WaterBlock}.
     */
    protected static boolean cellHoldsWater(Main app, Vector3f pos) {
        // False when no chunk manager is bound.
        return app.getChunkManager() != null
                && app.getChunkManager().getBlockAt(pos) instanceof WaterBlock;
    }

    /**
     * Uses this item without a target block.
     *
     * @param app the {@link Main} instance
     * @return {@code true} if the use was handled
     */
    public boolean useInAir(Main app) {
        return false;
    }

    /**
     * Uses this item on the block at {@code blockPos}. Default no-op.
     *
     * @param app      the {@link Main} instance
     * @param blockPos the block cell being used on
     * @return {@code true} if the use was handled
     */
    public boolean useOnBlock(Main app, Vector3f blockPos) {
        return false;
    }

    /** The held-hand size used by tools and bulky goods. */
    public static final float HAND_SIZE_LARGE = 1.3f;

    /** Retired item names mapped to their successors, so old names still resolve. */
    private static final Map<String, String> LEGACY_NAMES = Map.of(
            "woodWall", "woodPlank",
            "woodRoof", "woodSlat");

    /** Lookup by name, falling back to a retired name's successor; null when unknown. */
    public static Item getByName(String name) {
        Item item = REGISTRY.get(name);
        // A registered name wins over a legacy mapping, so "woodWall" resolves to woodPlank only
        // while no item is named woodWall; unknown names yield null.
        return item != null ? item : REGISTRY.get(LEGACY_NAMES.getOrDefault(name, name));
    }

    /** All registered items (read-only view). */
    public static Collection<Item> allRegistered() {
        // The view reflects later registrations, and callers cannot modify it through it.
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    // ---- FOOD & DRINK ----------------------------------------------------------------------------

    /** True if this item can be eaten to restore hunger. Default false for non-food items. */
    public boolean isFood() { return false; }

    /** Hunger restored when eaten. Only meaningful when {@link #isFood()} is true. */
    public float getFoodValue() { return 0f; }

    /** True if this item can be drunk. Default false. */
    public boolean isDrink() { return false; }

    /**
     * Keeping class of an item. Food defaults to {@link KeepClass#FRESH}, everything else to
     * {@link KeepClass#NONE}.
     */
    public enum KeepClass { DRY, CURED, ROOT, FRESH, NONE }
    /**
     * A subclass that overrides only isFood gets FRESH; to get another class it must override this
     * too.
     */
    public KeepClass getKeepClass() { return isFood() ? KeepClass.FRESH : KeepClass.NONE; }

    /** The name shown to the player: the camelCase id split into words, first letter upper-cased.
     *  Persisted data keys on {@link #getName()}. */
    public String getDisplayName() {
        // Puts a space at each lower-to-upper boundary, so "flintAxe" becomes "Flint Axe" and
        // "logBlock" becomes "Log Block".
        String pretty = name.replaceAll("([a-z])([A-Z])", "$1 $2");
        return Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1);
    }

    /**
     * One short line describing where this item comes from or how to use it; null by default.
     */
    public String provenanceLine() { return null; }

    // ---- GEAR STATS ------------------------------------------------------------------------------

    /** Multiplier on mining speed when this item is the selected tool. 1 = neutral. */
    public float getMiningSpeedMultiplier() { return 1f; }

    /** Maximum durability; {@code 0} makes the item indestructible. */
    public int getMaxDurability() { return 0; }

    /** True for items without durability; items with durability do not stack. */
    public boolean isStackable() { return getMaxDurability() == 0; }

    /** Harvest-tier rank; 0 = bare materials, higher = better gear. */
    public int getToolTier() { return 0; }

    /** Flat addition to melee attack damage. */
    public float getMeleeDamageBonus() { return 0f; }

    /** Incoming-damage reduction as a fraction (0.15 = 15% less). */
    public float getArmorReduction() { return 0f; }

    /** Which {@link ArmorPiece} slot this item fills, or {@code null} if not armor. */
    public ArmorPiece getArmorPiece() { return null; }

    /** Held-hand size multiplier; 1 is the reference size. */
    public float handSize() { return 1f; }

    /** Item-specific grip-point offset in the hand; null = the generic grip point. */
    public Vector3f heldGripPoint() { return null; }

    /** Item-specific hand rotation; null = no extra rotation. */
    public Quaternion heldRotation() { return null; }

    /**
     * Shared held rotation tilting tools forward about the X axis. Items opt in by returning this
     * from {@code heldRotation()}.
     */
    public static final Quaternion TOOL_FORWARD = new Quaternion().fromAngles(0.38f, 0f, 0f);
}
