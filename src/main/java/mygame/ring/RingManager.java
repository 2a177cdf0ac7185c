package mygame.ring;

import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

import mygame.ChunkManager;
import mygame.Main;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.blocks.HeadstoneBlock;
import mygame.items.Item;
import mygame.objectGenerators.SacrificialRingGenerator;
import mygame.world.ChunkData;

/**
 * The Sacrificial Ring's headstones: offering a beast's head to the stone cut
 * for that beast mounts it, and the mounted heads are drawn by {@link TrophyFx}.
 */
public class RingManager {

    /** How often, in frames, the props are brought in step with the stones. */
    private static final int SYNC_INTERVAL_FRAMES = 20;

    private final Main main;
    private final ChunkManager chunks;

    /** Built on first use, once the asset manager and root node exist. */
    private TrophyFx fx;
    private int frame;

    static {
        Blocks.init();
    }

    public RingManager(Main main, ChunkManager chunks) {
        this.main = main;
        this.chunks = chunks;
    }

    // ---- Offering --------------------------------------------------------

    /**
     * A right click on the block the player was looking at: mount what is held, if it
     * fits this stone. Returns a sentence when the stone refuses, null otherwise
     * (mounted, or not a headstone at all).
     */
    public String offer(Vector3f blockPos) {
        // Use floor, not an int cast, because a cast rounds toward zero. A look at x = -0.5 must
        // hit block -1, not block 0.
        int x = (int) Math.floor(blockPos.x);
        int y = (int) Math.floor(blockPos.y);
        int z = (int) Math.floor(blockPos.z);
        Block looked = chunks.getBlockAt(x, y, z);
        // Only headstones take offerings.
        if (!(looked instanceof HeadstoneBlock stone)) {
            return null;
        }
        var player = main.getPlayer();
        if (player == null) {
            return null;
        }
        var held = player.getSelectedItem();
        String refusal = judge(stone, held);
        if (refusal != null) {
            return refusal;
        }
        // The fed form is looked up before the head is taken from the inventory. If the beast has
        // no fed stone, the player keeps the head and nothing changes.
        HeadstoneBlock fed = HeadstoneBlock.of(stone.getBeast(), true);
        if (fed == null) {
            return null;
        }
        player.getInventory().removeItem(held.getName(), 1);
        // Swap every block of this beast's stone, in this column and its two x
        // neighbours, for its fed form.
        for (int[] cell : cellsOf(stone, x, z)) {
            // Each column is three blocks tall from its base. Only blocks of this same beast are
            // swapped, so a stone next to it for another beast is left alone.
            for (int cy = cell[1]; cy < cell[1] + 3; cy++) {
                if (chunks.getBlockAt(cell[0], cy, cell[2]) instanceof HeadstoneBlock h
                        && h.getBeast() == stone.getBeast()) {
                    chunks.placeBlockAt(new Vector3f(cell[0], cy, cell[2]), fed);
                }
            }
        }
        main.playSfx("ui_click", new Vector3f(x, y, z), 0.7f);
        // Sync now, so the head shows at once instead of after up to SYNC_INTERVAL_FRAMES frames.
        syncProps();
        return null;
    }

    /**
     * Whether this stone takes the held item: null when it does, otherwise the
     * sentence the stone answers with.
     */
    static String judge(HeadstoneBlock stone, Item held) {
        // This check comes first, so a fed stone refuses even its own beast's head.
        if (stone.isFed()) {
            return "its head is back on it already";
        }
        // Empty hands and any item that is not a beast's head both get the same generic refusal.
        Beast offered = held == null ? null : Beast.byHead(held.getName());
        if (offered == null) {
            return "the marks on this stone want a beast's head";
        }
        if (offered != stone.getBeast()) {
            // The head stays in the hand, and the answer names which beast this stone is for.
            return "not this stone: this one is cut for " + stone.getBeast().spoken;
        }
        return null;
    }

    /** The base of every column of this stone: the looked-at column plus its x neighbours holding the same beast. */
    private List<int[]> cellsOf(HeadstoneBlock stone, int x, int z) {
        // Holds between zero and three columns, each as {x, base y, z}.
        List<int[]> out = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            Integer base = baseOf(x + dx, z, stone.getBeast());
            if (base != null) {
                out.add(new int[] { x + dx, base, z });
            }
        }
        return out;
    }

    // ---- Presence --------------------------------------------------------

    /** Keep the heads' meshes in step with the stones, on an interval rather than every frame. */
    public void update(float tpf) {
        // The counter is incremented before the test, so the first sync runs on frame 20, then on
        // 40, 60, and so on.
        if (++frame % SYNC_INTERVAL_FRAMES != 0) {
            return;
        }
        syncProps();
    }

    /** What is actually standing on the ground right now, read straight off the world. */
    public record Mount(Beast beast, int x, int y, int z, boolean fed) {
    }

    public List<Mount> mounts() {
        List<Mount> out = new ArrayList<>();
        for (SacrificialRingGenerator.Headstone def : SacrificialRingGenerator.HEADSTONES) {
            // The ring is laid out around (0, -3).
            int wx = def.dx();
            int wz = -3 + def.dz();
            // A stone whose blocks are all gone yields no Mount, so its props are dropped at the
            // next sync.
            Integer y = baseOf(wx, wz, def.beast());
            if (y == null) {
                continue;
            }
            if (chunks.getBlockAt(wx, y, wz) instanceof HeadstoneBlock h) {
                out.add(new Mount(def.beast(), wx, y, wz, h.isFed()));
            }
        }
        return out;
    }

    /** How many stones have their head mounted. */
    public int mountedHeads() {
        int n = 0;
        for (Mount m : mounts()) {
            if (m.fed()) {
                n++;
            }
        }
        return n;
    }

    private void syncProps() {
        // The fx is built lazily. While the asset manager or root node is missing, the sync is
        // skipped and tried again at the next interval.
        if (fx == null) {
            if (main.getAssetManager() == null || main.getRootNode() == null) {
                return;
            }
            fx = new TrophyFx(main.getAssetManager(), main.getRootNode());
        }
        fx.sync(mounts());
    }

    /** Take every prop back off the scene graph. */
    public void clear() {
        if (fx != null) {
            fx.clear();
        }
    }

    // ---- Plumbing --------------------------------------------------------

    /**
     * The lowest y of a {@link HeadstoneBlock} of this beast at this ground
     * position, or null when there is none.
     */
    private Integer baseOf(int wx, int wz, Beast beast) {
        // Only y from 1 to 255 is searched, and the lowest match wins. mounts() pays up to 255
        // lookups per headstone on every sync.
        for (int y = 1; y < ChunkData.HEIGHT; y++) {
            Block b = chunks.getBlockAt(wx, y, wz);
            if (b instanceof HeadstoneBlock h && h.getBeast() == beast) {
                return y;
            }
        }
        return null;
    }

    /** Whether this item is the head of a beast some stone can take. */
    static boolean accepts(String itemName) {
        Beast b = Beast.byHead(itemName);
        // A head counts only when its beast has a fed stone form, which is the same test offer()
        // relies on.
        return b != null && HeadstoneBlock.of(b, true) != null;
    }
}
