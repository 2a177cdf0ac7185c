/*
 * Handles the player's work on trees and keeps animated scene nodes for trees whose state has
 * changed. `pick` casts a view ray that is first shortened by solid blocks and living creatures,
 * so it finds only trees in front of them. `strike` and `prune` turn a pick into drops, sound and
 * an updated `TreeRecord` in the chunk manager's tree store, and rebuild the world where a change
 * needs it. Each frame, `update` reads the store's changed records and creates, animates or
 * removes one node per tree. Those nodes and their cached state live in four maps keyed by tree
 * id, which `shutdown` empties.
 */
package mygame.forestry;

import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mygame.ChunkManager;
import mygame.Main;
import mygame.Player;
import mygame.blocks.Block;
import mygame.blocks.Blocks;
import mygame.creatures.Creature;
import mygame.items.Item;
import mygame.items.Items;
import mygame.world.BlockTargeting;
import mygame.world.ChunkData;
import mygame.world.GroundItemManager;

/** Owns current tree reality: chopping input, removable visuals, persistence changes and nearby world rebuilds. */
public final class ForestryManager {
    private final Main app;
    /**
     * Scene nodes of trees that are cut, falling or fallen in loaded chunks, keyed by tree id;
     * `update` attaches them to the root node and detaches the ones that are no longer active.
     */
    private final Map<String,Node> moving = new HashMap<>();
    /**
     * Log count and standing flag each node was built from, so `update` can tell when a node is
     * stale and must be rebuilt.
     */
    private final Map<String,Integer> shownLogs = new HashMap<>();
    private final Map<String,Boolean> shownStanding = new HashMap<>();
    /**
     * Quivers of standing trees after a hit; removed once finished, when the tree stops standing
     * or when it goes inactive.
     */
    private final Map<String,TreeHitMotion> hitMotions = new HashMap<>();

    public ForestryManager(Main app) { this.app = app; }

    /**
     * `point` is origin plus direction times `distance`; `stump` is the hit flag reported by
     * `TreeShape.hit`.
     */
    public record Target(TreeDefinition tree,Vector3f point,float distance,boolean stump) {}

    /** True when a nearby tree lies along the ray within the given distance. */
    public boolean occludes(Ray ray, float maximum) {
        ChunkManager world = app.getChunkManager(); if (world == null) return false;
        for (TreeRecord tree : world.nearbyTrees(ray.getOrigin().x, ray.getOrigin().z, maximum))
            if (TreeShape.hit(tree, ray, maximum) != null) return true;
        return false;
    }

    /**
     * Each tree hit replaces `best` and lowers `maximum`, and that lower limit is passed to the
     * `TreeShape.hit` calls for later trees, so a tree found later replaces `best` only if it is
     * reported within the lowered limit.
     */
    public Target pick(Ray ray, float maximum) {
        if (app.getChunkManager() == null) return null;
        ChunkManager world = app.getChunkManager();
        BlockTargeting.Hit block = new BlockTargeting.Hit();
        if (BlockTargeting.trace(world, ray.getOrigin().x, ray.getOrigin().y, ray.getOrigin().z,
                ray.getDirection().x, ray.getDirection().y, ray.getDirection().z, maximum, block, true))
            maximum = Math.min(maximum, block.distance);
        // A creature's body limits the reach just as a block does, so a tree cannot be picked
        // through a living creature.
        if (app.getCreatureManager() != null) for (Creature creature : app.getCreatureManager().getCreatures())
            if (creature.isAlive()) maximum = Math.min(maximum, creature.raycastBody(ray, maximum));

        Target best = null;
        for (TreeRecord tree : world.nearbyTrees(ray.getOrigin().x, ray.getOrigin().z, maximum)) {
            TreeShape.Hit hit = TreeShape.hit(tree, ray, maximum);
            if (hit != null) {
                maximum = hit.distance();
                best = new Target(tree.tree, ray.getOrigin().add(ray.getDirection().mult(maximum)),
                        maximum, hit.stump());
            }
        }
        return best;
    }

    /**
     * Returns false only for a null target; every other outcome, even a refused or blocked strike,
     * counts as handled. No state changes until the cut preview succeeds and the ground has room
     * for all the produce.
     */
    public boolean strike(Target target, Vector3f direction) {
        if (target == null) return false;
        Player player = app.getPlayer(); Item tool = player.getSelectedItem();
        boolean creative = app.getWorldRules().isCreative();
        if (!creative && (tool == null || !tool.isAxe())) {
            if (app.getLoreManager() != null) app.getLoreManager().onBarehandedTimberStrike();
            return true;
        }
        ChunkManager world = app.getChunkManager();
        TreeStore store = world.getForestryStore();
        TreeStore.Cut cut = store.previewCut(target.tree, target.stump, player.getToolTier(), creative);
        if (cut == null) return true;

        List<Item> produce = new ArrayList<>();
        // Produce is one log per cut log and, on felling, the species' vines plus twelve rounds of
        // leaf drops.
        for (int i = 0; i < cut.logs(); i++) produce.add(Items.LOG);
        if (cut.felled()) {
            for (int i = 0; i < target.tree.vineYield(); i++) produce.add(Items.VINE);
            for (int i = 0; i < 12; i++) produce.addAll(Blocks.LEAF.createDrops());
        }
        if (!produce.isEmpty()) {
            GroundItemManager ground = app.getGroundItems(); if (ground == null || !ground.hasRoomFor(produce.size())) return true;
            // Drops start 0.55 back along the strike direction and 0.25 up, then fan out: for i=4
            // the offsets are x (4%3-1)*0.18=0 and y (4%4)*0.06=0, and for i=5 they are x 0.18 and
            // y 0.06.
            Vector3f at = target.point.subtract(direction.mult(0.55F)).addLocal(0f,0.25f,0f);
            for (int i = 0; i < produce.size(); i++)
                ground.spawn(produce.get(i), at.add((i%3-1)*0.18f, (i%4)*0.06f, 0f));
        }
        TreeRecord next = cut.next();
        if (cut.felled()) {
            // The fall direction is the horizontal part of the strike; a near-vertical swing
            // (squared length under 0.01) falls toward +x.
            Vector3f horizontal = new Vector3f(direction.x,0f,direction.z);
            if (horizontal.lengthSquared() < 0.01f) horizontal.set(1f,0f,0f); else horizontal.normalizeLocal();
            next.dx = horizontal.x; next.dz = horizontal.z;
        }
        // Read before `store.put`, so `before` holds the state prior to this cut.
        TreeRecord before = store.view(target.tree);
        // Scars are recorded only for trunk hits that leave wood. With no moving node, a throwaway
        // visual is posed at the tree's pivot and rotation just to record against; it is never
        // attached to the scene, and the scars are attached only to an existing moving node.
        if (!target.stump && !next.harvested()) {
            Node struck = moving.get(target.tree.id());
            if (struck == null) { struck = TreeVisual.create(app.getAssetManager(), before, true);
                struck.setLocalTranslation(TreeShape.pivot(before));
                struck.setLocalRotation(TreeShape.rotation(before)); }
            TreeScars.record(next, struck, target.point, direction);
            if (moving.containsKey(target.tree.id())) TreeScars.attach(app.getAssetManager(), struck, next);
        }
        store.put(next);
        // Falling or fallen trees lose their quiver so it cannot override the fall rotation in
        // `update`.
        if (next.standing()) hitMotions.put(next.tree.id(), new TreeHitMotion(direction));
        else hitMotions.remove(next.tree.id());
        // World rebuild happens only on the first cut, on felling, or for trees that were already
        // down; further cuts on a standing tree are shown by its moving node instead.
        if (!before.standing() || before.cut == 0f || !next.standing()) world.treeChanged(target.tree);
        if (!creative) player.damageSelectedTool(1);
        // Felling plays louder (0.80) than an ordinary chop (0.38).
        app.playSfx("block_break", target.point, cut.felled() ? 0.80f : 0.38f);
        if (app.getBlockDebris()!=null) app.getBlockDebris().burst(Blocks.LOG, target.point,
                app.getAmbientBrightness(),0f,app.getCamera().getLocation());
        return true;
    }

    /** Stores a freshly planted tree and rebuilds the world around it. */
    public void plant(TreeDefinition definition) {
        // Marks the record as planted before storing it.
        TreeRecord r = TreeRecord.fresh(definition);
        r.planted = true;
        app.getChunkManager().getForestryStore().put(r);
        app.getChunkManager().treeChanged(definition);
    }

    /** Shears leaves off the targeted standing tree, at most once per in-game day. */
    public boolean prune() {
        // Returns false only without shears or without a target; every other case is consumed,
        // even when nothing is pruned.
        if (app.getPlayer()==null || app.getPlayer().getSelectedItem()!=Items.SHEARS) return false;
        Target target = pick(new Ray(app.getCamera().getLocation(), app.getCamera().getDirection()),4.2f);
        if (target==null) return false;
        ChunkManager world=app.getChunkManager(); TreeRecord before=world.getForestryStore().view(target.tree);
        // `prunedOnDay` equal to today's count blocks a second prune on the same day.
        if (!before.standing() || before.prunedOnDay==app.getDayCount()) return true;
        List<Item> cuttings=new ArrayList<>();
        for (int i=0;i<3;i++) cuttings.addAll(Blocks.LEAF.createDropsAt(app,target.point));
        if (app.getGroundItems()==null || !app.getGroundItems().hasRoomFor(cuttings.size())) return true;
        Vector3f at=target.point.subtract(app.getCamera().getDirection().mult(0.6f));
        for (Item item : cuttings) app.getGroundItems().spawn(item,at);
        // Works on a copy so that `before`, the stored view, is not mutated before `put`.
        TreeRecord next=before.copy(); next.prunedOnDay=app.getDayCount(); world.getForestryStore().put(next);
        // Pruning wears the shears by 3, where an axe strike wears by 1.
        if (!app.getWorldRules().isCreative()) app.getPlayer().damageSelectedTool(3);
        app.playSfx("block_break",at,0.35f);
        if(app.getBlockDebris()!=null)app.getBlockDebris().burst(Blocks.LEAF,target.point,app.getAmbientBrightness(),0f,app.getCamera().getLocation());
        return true;
    }

    /** Prompt text for the targeted tree; null when no tree is targeted. */
    public String prompt() {
        if (app.getPlayer()==null) return null;
        Target target=pick(new Ray(app.getCamera().getLocation(),app.getCamera().getDirection()),4.2f);
        if (target==null) return null;
        TreeRecord r=app.getChunkManager().getForestryStore().view(target.tree);
        if (r.falling()) return "Tree falling";
        Item item=app.getPlayer().getSelectedItem();
        if (item==Items.SHEARS && r.standing()) return r.prunedOnDay==app.getDayCount()?"Branches already pruned today":"E: prune leaves and cuttings";
        if (item==null || !item.isAxe()) return "An axe is needed";
        if (target.stump) return "Hold attack: clear stump";
        // Progress is `cut` over 6 as a percentage: cut 1.5 shows 25%.
        return r.standing() ? "Hold attack: fell tree  "+Math.round(r.cut/6f*100f)+"%"
            : "Hold attack: chop fallen timber  "+r.remaining+" logs left";
    }

    /**
     * A stored tree is skipped if it is standing and uncut, harvested, in an unloaded chunk, or
     * down and more than 100 blocks from the player (squared distance 10,000).
     */
    public void update(float tpf) {
        ChunkManager world = app.getChunkManager(); if (world == null || app.getPlayer()==null) return;
        Set<String> active = new HashSet<>();
        for (TreeRecord stored : world.getForestryStore().changed()) {
            if ((stored.standing()&&stored.cut==0f)||stored.harvested()
                    ||!world.isChunkLoaded(Math.floorDiv(stored.tree.x(),ChunkData.CHUNK_SIZE),Math.floorDiv(stored.tree.z(),ChunkData.CHUNK_SIZE))
                    ||(!stored.standing()&&stored.tree.base().distanceSquared(app.getPlayer().getPosition())>10_000f)) continue;
            active.add(stored.tree.id());
            Node node = moving.get(stored.tree.id());
            // The node is rebuilt whenever the log count or standing flag differs from what it was
            // built with, e.g. after a fallen trunk is chopped.
            if (node == null || shownLogs.getOrDefault(stored.tree.id(), -1) != stored.remaining
                    ||shownStanding.getOrDefault(stored.tree.id(),false)!=stored.standing()) {
                if (node != null) node.removeFromParent();
                node = TreeVisual.create(app.getAssetManager(), stored, true);
                moving.put(stored.tree.id(),node); shownLogs.put(stored.tree.id(),stored.remaining);
                app.getRootNode().attachChild(node); shownStanding.put(stored.tree.id(),stored.standing());
            }
            // Positions in unloaded chunks count as solid, so a fall stops at the edge of loaded
            // terrain.
            if (TreeFall.update(stored, tpf, (x,y,z)-> {
                Block block=world.getBlockAt((int)Math.floor(x),(int)Math.floor(y),(int)Math.floor(z));
                return !world.isChunkLoaded(Math.floorDiv((int)Math.floor(x),ChunkData.CHUNK_SIZE),Math.floorDiv((int)Math.floor(z),ChunkData.CHUNK_SIZE))
                    ||(block!=null&&block.isSolidObstacle());
            })) {
                // The landing sound is placed 70% along the trunk and the leaf burst 85% along it.
                app.playSfx("block_break",TreeShape.point(stored,stored.length()*0.70f),1.00f);
                if(app.getBlockDebris()!=null)app.getBlockDebris().burst(Blocks.LEAF,TreeShape.point(stored,stored.length()*0.85f),app.getAmbientBrightness(),0f,app.getCamera().getLocation());
            }
            // The pose is reapplied every frame. For a standing tree with an active quiver, the
            // quiver quaternion then replaces the rotation.
            node.setLocalTranslation(TreeShape.pivot(stored));
            node.setLocalRotation(TreeShape.rotation(stored));
            TreeHitMotion motion=hitMotions.get(stored.tree.id());
            if(stored.standing()&&motion!=null){node.setLocalRotation(motion.update(tpf));if(motion.finished())hitMotions.remove(stored.tree.id());}
        }
        // Nodes not marked active this frame are detached along with their log counts; the
        // standing flags and quivers are pruned to the same set below.
        moving.entrySet().removeIf(entry -> {
            if (active.contains(entry.getKey())) return false;
            entry.getValue().removeFromParent(); shownLogs.remove(entry.getKey()); return true;
        });
        shownStanding.keySet().retainAll(active); hitMotions.keySet().retainAll(active);
    }

    /**
     * Detaches every node and clears all cached state; a later `update` rebuilds nodes from the
     * store's changed records.
     */
    public void shutdown() {
        moving.values().forEach(Spatial::removeFromParent); moving.clear(); shownLogs.clear();
        shownStanding.clear(); hitMotions.clear();
    }
}
