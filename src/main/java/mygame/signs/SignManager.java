package mygame.signs;

import com.jme3.math.Vector3f;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.SignBlock;

/**
 * Glue between the world and the signs feature: placing records, opening the
 * editor, applying the edit, and keeping the floating text current.
 *
 * Sign state lives in {@link SignStore}; the text is drawn by {@link SignFx} from the stored records.
 */
public class SignManager {

    /** Reconcile the drawn text every Nth frame. */
    private static final int SYNC_INTERVAL_FRAMES = 20;

    private final Main main;
    private final ChunkManager chunks;
    private final SignStore store;

    /** Lazy—needs {@code getAssetManager()} and a live {@code rootNode}. */
    private SignFx fx;

    /** Frame counter for the text sync cadence. */
    private int frame = 0;

    public SignManager(Main main, ChunkManager chunks, SignStore store) {
        this.main = main;
        this.chunks = chunks;
        this.store = store;
    }

    public SignStore getStore() {
        return store;
    }

    public void update(float tpf) {
        // Sign text syncs on a timer rather than every frame.
        if (++frame % SYNC_INTERVAL_FRAMES == 0) {
            syncText();
        }
    }

    /** Record a freshly placed sign so chunk-gen reconstructs its panel on revisit. */
    public void onSignPlaced(Vector3f pos, Vector3f viewerDirection) {
        SignRecord r = new SignRecord();
        // Floor, not a cast, so negative coordinates map to their own cell: -0.3 becomes -1, not
        // 0.
        r.x = (int) Math.floor(pos.x);
        r.y = (int) Math.floor(pos.y);
        r.z = (int) Math.floor(pos.z);
        r.text = "";
        // Mount on an adjacent solid face, else turn toward the viewer as a ground post.
        int mounted = faceOf(r);
        // A wall mount wins. Only a sign with no solid full-height neighbour faces the player.
        r.facing = mounted != -1 ? mounted : facingToward(viewerDirection);
        store.put(r);
        chunks.placeBlockAt(pos, SignBlock.forFacing(r.facing));
    }

    /**
     * The face this sign is mounted against, from its solid horizontal neighbours
     * in the live world, or {@code -1} if none.
     */
    private int faceOf(SignRecord r) {
        return SignBlock.pickFace(
                occluding(r.x - 1, r.y, r.z),
                occluding(r.x + 1, r.y, r.z),
                occluding(r.x, r.y, r.z - 1),
                occluding(r.x, r.y, r.z + 1));
    }

    /**
     * Whether a cell holds an occluding block sitting at full height, solid enough
     * to mount a sign on.
     */
    private boolean occluding(int x, int y, int z) {
        Block b = chunks.getBlockAt(x, y, z);
        // A raised block (nonzero placement offset) does not count as a mount, even if it
        // occludes.
        return b != null && b.isOccluding() && chunks.placementOffset(x, y, z) == 0f;
    }

    /**
     * The face a panel turns its text toward, from the placing view direction.
     * Picks whichever horizontal axis the player is facing most squarely, then
     * points the face back at them. 0 = toward {@code -z}.
     */
    static int facingToward(Vector3f viewDir) {
        if (viewDir == null) {
            return 0;
        }
        // Negated because the text should face back toward the player. Looking along +x gives x =
        // -1, so the facing is 3. Looking along +z gives 0. Equal components fall to the z axis.
        float x = -viewDir.x;
        float z = -viewDir.z;
        if (Math.abs(x) > Math.abs(z)) {
            return x > 0f ? 1 : 3;
        }
        return z > 0f ? 2 : 0;
    }

    /** Open the editor on the sign at {@code pos}, creating a blank record if needed. */
    public void openForEditing(Vector3f pos) {
        int x = (int) Math.floor(pos.x);
        int y = (int) Math.floor(pos.y);
        int z = (int) Math.floor(pos.z);
        Block hit = chunks.getBlockAt(x, y, z);
        if (!(hit instanceof SignBlock sign)) {
            return;
        }
        SignRecord r = store.get(x, y, z);
        if (r == null) {
            r = new SignRecord();
            r.x = x;
            r.y = y;
            r.z = z;
            r.text = "";
            // Take the facing from the placed block.
            r.facing = sign.facing();
            store.put(r);
        }
        // The record is created even when there is no editor to open.
        if (main.signUI != null) {
            main.signUI.open(x, y, z, r.text);
        }
    }

    /** Persist an edited line and refresh the floating text. */
    public void write(int x, int y, int z, String text) {
        SignRecord r = store.get(x, y, z);
        // Only positions that already have a record accept text. Unknown cells are ignored.
        if (r == null) {
            return;
        }
        // Stores exactly what the renderer will draw. Anything past four lines or wrapped away is
        // lost here.
        r.text = SignText.normalise(text);
        // Syncs at once instead of waiting up to 20 frames for the timer.
        syncText();
    }

    /** Saved text at {@code (x,y,z)} ("" if none)—used to repaint the editor on reopen. */
    public String textAt(int x, int y, int z) {
        SignRecord r = store.get(x, y, z);
        return r == null ? "" : r.text;
    }

    /** Probe readout for the debug log. */
    public String probeText(Vector3f pos) {
        SignRecord r = store.get(
                (int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
        if (r == null || r.text == null || r.text.isBlank()) {
            return "sign  ·  blank";
        }
        String first = SignText.layout(r.text).get(0);
        return "sign  ·  \"" + first + "\"";
    }

    /** Rebuild/remove the floating text node of every stored sign. */
    private void syncText() {
        if (fx == null) {
            // Built on first use, once {@code getAssetManager()} and {@code rootNode} are live.
            if (main.getAssetManager() == null || main.getRootNode() == null) {
                return;
            }
            // The chunk manager serves as the block source for placement heights.
            fx = new SignFx(main.getAssetManager(), main.getRootNode(), chunks);
        }
        // Pass each sign's mount face so its text lands on the panel it fills.
        fx.sync(store.allSorted(), main.getPlayer() == null ? null : main.getPlayer().getPosition(),
                this::faceOf);
    }

    public void clear() {
        if (fx != null) {
            fx.clear();
        }
    }
}
