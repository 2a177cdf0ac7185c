package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;

import mygame.blocks.BedBlock;
import mygame.blocks.Block;
import mygame.blocks.WoodDoorwayBlock;
import mygame.world.ChunkMesher;
import mygame.world.PlacementResolver;

/**
 * Translucent preview of what is about to be placed. The ghost uses the same
 * piece mesh builder as the real block, with the same walls and links, so
 * what the player sees is what the click would build.
 */
public final class PlacementGhost {
    private static final ColorRGBA ALLOWED = new ColorRGBA(1f, 1f, 1f, 0.55f);
    private static final ColorRGBA REFUSED = new ColorRGBA(1f, 0.35f, 0.35f, 0.5f);

    private final Node parent;
    private final Geometry ghost, partnerGhost;
    private final Material material;
    /** What the meshes were last built for. */
    private Block builtBlock;
    /**
     * -1 never matches a real plan value, so the first update always builds.
     */
    private int builtWalls = -1, builtLinks = -1;
    private boolean builtAllowed;

    public PlacementGhost(AssetManager assets, Node parent) {
        this.parent = parent;
        ghost = new Geometry("placementGhost", new Mesh());
        // Unshaded so the plan reads the same under any lighting.
        material = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        material.setTexture("ColorMap", assets.loadTexture("Textures/Blocks/atlas.png"));
        material.setBoolean("VertexColor", true);
        material.setColor("Color", ALLOWED);
        material.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // Without depth writes, the ghost does not hide blocks behind it.
        material.getAdditionalRenderState().setDepthWrite(false);
        ghost.setMaterial(material);
        // Blend after opaque geometry, so the real world draws first and
        // shows through the plan painted over it.
        ghost.setQueueBucket(RenderQueue.Bucket.Transparent);
        ghost.setShadowMode(RenderQueue.ShadowMode.Off);
        ghost.setCullHint(Spatial.CullHint.Never);
        // The shallow clone shares the material, so the allowed or refused tint applies to both
        // pieces.
        partnerGhost = ghost.clone(false);
        partnerGhost.setName("placementGhostPartner");
    }

    public void update(PlacementResolver.Plan plan) {
        if (!worthPreviewing(plan)) { hide(); return; }
        int walls = plan.walls, links = plan.links;
        // Meshes are rebuilt only when what they show changes. Position is updated on every call.
        if (plan.block != builtBlock || walls != builtWalls || links != builtLinks
                || plan.allowed != builtAllowed) {
            // The ghost shows the exact piece a placement would create,
            // wired to the links it would have.
            Mesh mesh = ChunkMesher.buildPieceMesh(plan.block, walls, links);
            // The built fields stay unchanged here, so the next update tries the build again.
            if (mesh == null) { hide(); return; }
            ghost.setMesh(mesh);
            if (plan.block instanceof BedBlock bed) {
                partnerGhost.setMesh(ChunkMesher.buildPieceMesh(bed.partner(), 0, 0));
            } else if (plan.block instanceof WoodDoorwayBlock door) {
                // The partner is the other half of the same door: same state, opposite upper flag.
                partnerGhost.setMesh(ChunkMesher.buildPieceMesh(WoodDoorwayBlock.variant(
                        door.isOpen(), !door.isUpper(), door.isAxisX(), door.isFlipped()), 0, 0));
            } else {
                partnerGhost.removeFromParent();
            }
            material.setColor("Color", plan.allowed ? ALLOWED : REFUSED);
            builtBlock = plan.block;
            builtWalls = walls;
            builtLinks = links;
            builtAllowed = plan.allowed;
        }
        ghost.setLocalTranslation(plan.cellX, plan.cellY + plan.yOffset, plan.cellZ);
        // Second piece of a two-block block, positioned relative to the plan.
        if (plan.block instanceof BedBlock bed) {
            partnerGhost.setLocalTranslation(plan.cellX + bed.partnerX(),
                    plan.cellY + plan.yOffset, plan.cellZ + bed.partnerZ());
            if (partnerGhost.getParent() == null) parent.attachChild(partnerGhost);
        } else if (plan.block instanceof WoodDoorwayBlock door) {
            // An upper half's partner sits one cell below, and a lower half's sits one cell above.
            partnerGhost.setLocalTranslation(plan.cellX,
                    plan.cellY + plan.yOffset + (door.isUpper() ? -1 : 1), plan.cellZ);
            if (partnerGhost.getParent() == null) parent.attachChild(partnerGhost);
        }
        if (ghost.getParent() == null) parent.attachChild(ghost);
    }

    /** A plan only deserves a ghost when the target cell is free and the
     * default pose could be wrong (another pose or a stepped height exists). */
    public static boolean worthPreviewing(PlacementResolver.Plan plan) {
        // With one pose at flush height the click is unambiguous, so no ghost is shown.
        return plan != null && plan.block != null && !plan.cellTaken
                && (plan.poses > 1 || plan.yOffset != 0f);
    }

    public void hide() {
        partnerGhost.removeFromParent();
        if (ghost.getParent() != null) ghost.removeFromParent();
    }

    /** Hides the preview and forgets what was built, so the next update
     * rebuilds the meshes. */
    public void shutdown() {
        // builtAllowed needs no reset, because a null builtBlock already forces the rebuild.
        hide();
        builtBlock = null;
        builtWalls = -1;
        builtLinks = -1;
    }
}
