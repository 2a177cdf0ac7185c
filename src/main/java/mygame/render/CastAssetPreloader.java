package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.scene.Spatial;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the cast's GLB models one per step so no single frame pays for the whole set. Loaded
 * models are kept referenced for the lifetime of the preloader.
 */
public final class CastAssetPreloader {
    private static final Logger LOG = Logger.getLogger(CastAssetPreloader.class.getName());
    private static final List<String> MODELS = List.of(
            "bear", "boar", "chicken", "coinseer", "coldmouth", "coldshard", "colossus",
            "crow", "fortarcher", "fortgoblin", "fortwarchief", "goblin", "lynx", "oryx",
            "player", "player_female", "rabbit", "sapling", "sheep", "sparrow", "stalker",
            "trader", "warchief", "wolf", "woodrot", "wright");

    private final List<String> paths;
    private final Function<String, Spatial> load;
    private final Consumer<Spatial> prepare;
    private final List<Spatial> retained = new ArrayList<>();
    private int completed, failures;

    public CastAssetPreloader(AssetManager assets) {
        // The default prepare does nothing, and each name maps to Models/<name>.glb.
        this(MODELS.stream().map(name -> "Models/" + name + ".glb").toList(),
                assets::loadModel, model -> {});
    }

    CastAssetPreloader(List<String> paths, Function<String, Spatial> load,
                       Consumer<Spatial> prepare) {
        // Copied, so later changes to the caller's list cannot change the order or the count.
        this.paths = List.copyOf(paths);
        this.load = load;
        this.prepare = prepare;
    }

    /** Loads and prepares at most one model. A failed file is logged and counted but not fatal. */
    public void step() {
        if (isComplete()) return;
        // The index advances before loading, so a failing path is never retried, and after exactly
        // paths.size() steps the preloader is complete. An empty list is complete at once.
        String path = paths.get(completed++);
        try {
            Spatial model = load.apply(path);
            // Retained before prepare runs, so a model whose prepare throws is still kept but
            // counted as a failure.
            retained.add(model);
            prepare.accept(model);
        } catch (RuntimeException failure) {
            failures++;
            LOG.log(Level.WARNING, "Could not prewarm " + path
                    + "; normal loading will retry if needed", failure);
        }
    }

    public boolean isComplete() { return completed == paths.size(); }
    public int completedCount() { return completed; }
    public int totalCount() { return paths.size(); }
    public int failureCount() { return failures; }
}
