package mygame.blocks;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

import mygame.Main;
import mygame.fire.FireManager;
import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

/**
 * A firelay built up in stages: the first three pieces laid are kindling,
 * the next six are sticks. A complete firelay can be lit, which replaces it
 * with the burning variant.
 */
public class FirelayBlock extends CampfireBlock {

    /** Kindling pieces that go in before any stick. */
    public static final int KINDLING_NEEDED = 3;
    /** Sticks laid on top of the kindling. */
    public static final int STICKS_NEEDED = 6;

    /** Pieces laid so far; 9 for a complete or burning firelay. */
    private final int stage;
    /**
     * Set only by burning(); when true the block drops nothing and hands interaction to the
     * campfire behaviour.
     */
    private final boolean lit;

    /**
     * Every unlit stage goes through here, so only burning() can make a lit firelay.
     */
    private FirelayBlock(String name, int stage) {
        this(name, stage, false);
    }

    private FirelayBlock(String name, int stage, boolean lit) {
        super(name,
                new int[]{1, 1}, new int[]{0, 1},
                new int[]{0, 0}, "Textures/Blocks/firelayAtlas.png");
        this.stage = stage;
        this.lit = lit;
    }

    /**
     * Builds a fresh instance named by its stage, e.g. stage 4 gives "firelay4"; grow() takes its
     * blocks from Blocks.firelay instead.
     */
    public static FirelayBlock stage(int stage) { return new FirelayBlock("firelay" + stage, stage); }
    /**
     * Stage 9 makes kindling() 3 and sticks() 6, so a burning firelay counts as complete.
     */
    public static FirelayBlock burning() { return new FirelayBlock("firelayLit", 9, true); }

    /** True for the burning variant. */
    public boolean isLit() { return lit; }

    /**
     * Together these always add up to stage for stage >= 0, e.g. stage 5 gives 3 kindling and 2
     * sticks.
     */
    public int kindling() { return Math.min(KINDLING_NEEDED, stage); }
    public int sticks() { return Math.max(0, stage - KINDLING_NEEDED); }

    /** True once all kindling and sticks are laid. */
    public boolean isReadyToLight() { return stage >= KINDLING_NEEDED + STICKS_NEEDED; }

    /** Burn time of the laid fuel; a kindling counts double a stick. */
    public float fuelSeconds() {
        // Kindling gives 30 s each and a stick 15 s, so a full firelay gives 3*30 + 6*15 = 180 s.
        return kindling() * 15.0f * 2.0f
                + sticks() * 15.0f;
    }

    @Override public Block.RenderShape getRenderShape() { return Block.RenderShape.FIRELAY; }

    /** Lower shape while only kindling is laid, taller once sticks are on. */
    @Override public int getShapeShell() {
        // The last argument drops from 7 to 3 as soon as the first stick is laid, from stage 4 on.
        return ChunkData.withFace(0, 3, sticks() > 0 ? 3 : 7);
    }

    @Override public boolean isSolidObstacle() { return false; }
    @Override public boolean isOccluding() { return false; }

    @Override public float getBreakDuration() { return 0.25f; }

    /** Single-drop fallback: one kindling. */
    @Override public Item createDrop() { return Items.KINDLING; }

    /** The laid kindling and sticks; a burning firelay drops nothing. */
    @Override public List<Item> createDrops() {
        // Immutable empty list; unlit firelays return a fresh mutable list.
        if (lit) return List.of();
        // Sized to stage, because kindling plus sticks equals stage.
        List<Item> out = new ArrayList<>(stage);
        for (int i = 0; i < kindling(); i++) out.add(Items.KINDLING);
        for (int i = 0; i < sticks(); i++) out.add(Items.STICK);
        return out;
    }

    @Override public boolean isInteractive() { return true; }

    @Override
    public boolean onInteract(Main app, Vector3f blockPos) {
        if (lit) return super.onInteract(app, blockPos);
        // grow() uses both the player and the chunk manager, so without either nothing is handled.
        if (app.getPlayer() == null || app.getChunkManager() == null) return false;
        Item item = app.getPlayer().getSelectedItem();
        // No selected item gives an empty name, which matches neither branch and falls through to
        // false.
        String name = item == null ? "" : item.getName();
        // Floor, not a cast, so negative coordinates land in the containing block, e.g. -0.5 gives
        // -1.
        int x = (int) Math.floor(blockPos.x);
        int y = (int) Math.floor(blockPos.y);
        int z = (int) Math.floor(blockPos.z);
        if ("kindling".equals(name)) {
            // A fourth kindling is not consumed; the hint alone still counts as handled.
            if (kindling() >= KINDLING_NEEDED) {
                if (app.getLoreManager() != null) app.getLoreManager().speakFirelayWantsSticksHint();
                return true;
            }
            grow(app, x, y, z);
            return true;
        }
        if ("stick".equals(name)) {
            // Sticks are refused until all three kindling are in.
            if (kindling() < KINDLING_NEEDED) {
                if (app.getLoreManager() != null) app.getLoreManager().speakFirelayTinderFirstHint();
                return true;
            }
            // No tenth piece; lighting goes through light(), not through this interaction.
            if (isReadyToLight()) {
                if (app.getLoreManager() != null) app.getLoreManager().speakFirelayReadyHint();
                return true;
            }
            grow(app, x, y, z);
            return true;
        }
        return false;
    }

    private void grow(Main app, int x, int y, int z) {
        // The item is consumed before the block is replaced. This instance never changes; growth
        // always swaps in the next stage's block.
        app.getPlayer().consumeSelectedItem(1);
        app.getChunkManager().placeBlockAt(new Vector3f(x, y, z), Blocks.firelay(stage + 1));
        app.playSfx("block_place", new Vector3f(x, y, z), 0.4f);
        if (app.getLoreManager() != null) app.getLoreManager().speakFirelayBuiltHint();
    }

    /** Replaces the block with the burning firelay, fuels the fire there and
     *  records a lit campfire for the trials. */
    public static void light(Main app, int x, int y, int z, float fuelSeconds) {
        // The burning block is placed before the fuel goes in, and the trial counts only if the
        // fire manager then reports a fire at this cell.
        app.getChunkManager().placeBlockAt(new Vector3f(x, y, z), Blocks.FIRELAY_LIT);
        app.getFireManager().addFuel(x, y, z, fuelSeconds, true);
        // The sound plays at the block centre, offset by half a block on each axis.
        app.playSfx("fire_crackle", new Vector3f(x + 0.5f, y + 0.5f, z + 0.5f), 0.7f);
        if (app.getTrialsProgress() != null && app.getFireManager().isLit(x, y, z))
            app.getTrialsProgress().recordHearthLit(FireManager.FireType.CAMPFIRE);
    }
}
