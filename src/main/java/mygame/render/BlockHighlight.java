/*
 * Draws an outline around the block being broken or aimed at, as a post-process filter. update and
 * setBreaking store a target and call refresh. refresh prefers the breaking target and rebuilds a
 * small node of mask-material meshes for that cell, plus a door or bed partner cell, whenever the
 * cell or the surrounding chunk versions change. It enables the filter only when that node has
 * content. Each frame postQueue renders the node into an offscreen color and depth target, and the
 * outline material reads those textures. initFilter must run before postQueue, because it creates
 * the mask pass and records the render manager.
 */
package mygame.render;

import com.jme3.asset.AssetManager;
import com.jme3.material.MatParam;
import com.jme3.material.MatParamTexture;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.post.Filter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.Renderer;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.texture.FrameBuffer;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;

import mygame.ChunkManager;
import mygame.blocks.BedBlock;
import mygame.blocks.Block;
import mygame.blocks.WoodDoorwayBlock;
import mygame.world.ChunkData;
import mygame.world.ChunkMesher;

/**
 * Selected-block silhouette. The selection is meshed into an offscreen coverage mask, then
 * outlined by a post-process filter pass. The mesh is rebuilt only when the target cell or the
 * surrounding chunks change.
 */
public final class BlockHighlight extends Filter {
    private final AssetManager assets;
    private final ChunkManager chunks;
    private final Node selected = new Node("selectedObject");
    /**
     * Offscreen color and depth target that the selection is drawn into; it is recreated on each
     * initFilter.
     */
    private Filter.Pass mask;
    private RenderManager renderManager;
    private ViewPort viewPort;
    /**
     * When both are set, breaking takes priority over aimed.
     */
    private Vector3f aimed, breaking;
    private Texture cracks;
    /**
     * Cell and chunk fingerprint of the last built selection; the MIN_VALUE starting values force
     * the first refresh to build.
     */
    private int builtX = Integer.MIN_VALUE, builtY, builtZ;
    private long builtVersion = Long.MIN_VALUE;

    public BlockHighlight(AssetManager assets, ChunkManager chunks) {
        super("Object silhouette");
        this.assets = assets;
        this.chunks = chunks;
        // Stays disabled until refresh finds a target whose mesh has content.
        setEnabled(false);
    }

    public void update(Vector3f target) {
        // Cloned so later changes to the caller's vector do not move the selection.
        aimed = target == null ? null : target.clone();
        refresh();
    }

    public void setBreaking(Vector3f target, Texture destroyStage) {
        breaking = target == null ? null : target.clone();
        cracks = destroyStage;
        refresh();
    }

    private void refresh() {
        Vector3f target = breaking != null ? breaking : aimed;
        if (target == null) { setEnabled(false); return; }
        // floor rather than a plain cast, so negative coordinates land in the correct cell: -0.5
        // maps to -1, not 0.
        int x = (int) Math.floor(target.x);
        int y = (int) Math.floor(target.y);
        int z = (int) Math.floor(target.z);
        // Fingerprint of the 3x3 chunks around the target. The identity hash changes when a chunk
        // object is replaced, getVersion changes on edits, and a missing chunk contributes 0. Any
        // difference triggers a remesh.
        long version = 1L;
        // floorDiv keeps negative cells in the correct chunk; for example, x = -1 falls in chunk
        // -1, not 0.
        int chunkX = Math.floorDiv(x, ChunkData.CHUNK_SIZE);
        int chunkZ = Math.floorDiv(z, ChunkData.CHUNK_SIZE);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                ChunkData chunk = chunks.chunkAt(chunkX + dx, chunkZ + dz);
                version = 31L * version + (chunk == null ? 0L : 31L * System.identityHashCode(chunk)
                        + chunk.getVersion());
            }
        }
        if (x != builtX || y != builtY || z != builtZ || version != builtVersion) {
            selected.detachAllChildren();
            addCell(x, y, z);
            // A door is a split model; selecting either half outlines the complete object.
            // A bed likewise selects both its real mesh cells instead of spawning a fake copy.
            Block targetBlock = chunks.getBlockAt(new Vector3f(x, y, z));
            if (targetBlock instanceof WoodDoorwayBlock door) {
                // The partner half is directly below an upper half or directly above a lower half.
                int partnerY = y + (door.isUpper() ? -1 : 1);
                // The partner is outlined only if it is exactly the matching variant, with the
                // same open, axis and flip state and the opposite half, so an unrelated door block
                // next to it is left out.
                Block expectedPartner = WoodDoorwayBlock.variant(door.isOpen(), !door.isUpper(),
                        door.isAxisX(), door.isFlipped());
                if (chunks.getBlockAt(new Vector3f(x, partnerY, z)) == expectedPartner) {
                    addCell(x, partnerY, z);
                }
            } else if (targetBlock instanceof BedBlock bed) {
                // The bed reports the offset to its other half, which must hold exactly
                // bed.partner() to be included.
                int partnerX = x + bed.partnerX();
                int partnerZ = z + bed.partnerZ();
                if (chunks.getBlockAt(new Vector3f(partnerX, y, partnerZ)) == bed.partner()) {
                    addCell(partnerX, y, partnerZ);
                }
            }
            selected.updateGeometricState();
            builtX = x; builtY = y; builtZ = z; builtVersion = version;
        }
        // Crack state is applied on every refresh, even without a rebuild, because the
        // destroy-stage texture changes while the cell stays the same.
        selected.depthFirstTraversal(spatial -> {
            if (spatial instanceof Geometry geometry) {
                Material mat = geometry.getMaterial();
                mat.setBoolean("Breaking", breaking != null && cracks != null);
                if (cracks != null) mat.setTexture("CrackMap", cracks);
            }
        });
        // The node is empty when meshing produced no geometry, so the filter switches off.
        setEnabled(selected.getQuantity() > 0);
    }

    private void addCell(int x, int y, int z) {
        // Meshes the single cell, then replaces each geometry's material with the mask material.
        // The diffuse texture, face cull mode and atlas tile size are carried over so the mask
        // covers the same faces as the rendered block.
        Node cell = ChunkMesher.meshSelection(chunks, x, y, z, assets);
        cell.depthFirstTraversal(spatial -> {
            if (spatial instanceof Geometry geometry) {
                Material source = geometry.getMaterial();
                Material mat = new Material(assets, "MatDefs/SelectionMask.j3md");
                MatParamTexture diffuse = source.getTextureParam("DiffuseMap");
                if (diffuse != null) mat.setTexture("ColorMap", diffuse.getTextureValue());
                mat.setBoolean("Textured", diffuse != null);
                mat.getAdditionalRenderState().setFaceCullMode(
                        source.getAdditionalRenderState().getFaceCullMode());
                MatParam tile = source.getParam("AtlasTileSize");
                mat.setBoolean("GuardAtlas", tile != null);
                // The atlas tile size parameter is read as a Float.
                if (tile != null) mat.setFloat("AtlasTileSize", (Float) tile.getValue());
                geometry.setMaterial(mat);
            }
        });
        // Cells that produced no geometry are not attached, so they add nothing to getQuantity.
        if (cell.getQuantity() > 0) selected.attachChild(cell);
    }

    /**
     * Asks the filter chain for the scene depth texture.
     */
    @Override protected boolean isRequiresDepthTexture() { return true; }

    @Override
    protected void initFilter(AssetManager manager, RenderManager renderer, ViewPort vp, int width, int height) {
        renderManager = renderer;
        viewPort = vp;
        // On a resize the previous pass is released before a new one is allocated at the new size.
        if (mask != null) mask.cleanup(renderer.getRenderer());
        mask = new Filter.Pass("Selected object coverage");
        mask.init(renderer.getRenderer(), width, height,
                Image.Format.RGBA8, Image.Format.Depth, 1, true);
        // Nearest sampling lets the outline shader read exact per-pixel coverage without blending
        // neighbouring pixels.
        mask.getRenderedTexture().setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        mask.getRenderedTexture().setMagFilter(Texture.MagFilter.Nearest);
        mask.getDepthTexture().setMinFilter(Texture.MinFilter.NearestNoMipMaps);
        mask.getDepthTexture().setMagFilter(Texture.MagFilter.Nearest);
        material = new Material(manager, "MatDefs/SelectionOutline.j3md");
        material.setTexture("Mask", mask.getRenderedTexture());
        material.setTexture("MaskDepth", mask.getDepthTexture());
        // One texel in UV units, for example 1/1920 horizontally at a width of 1920, used to step
        // to neighbouring pixels.
        material.setVector2("PixelSize", new Vector2f(1f / width, 1f / height));
    }

    @Override
    protected void postQueue(RenderQueue renderQueue) {
        Renderer renderer = renderManager.getRenderer();
        FrameBuffer previous = renderer.getCurrentFrameBuffer();
        try {
            // The mask is cleared to transparent black with fresh depth, then only the selection
            // is drawn into it, before the filter pass samples it.
            renderer.setFrameBuffer(mask.getRenderFrameBuffer());
            renderer.setBackgroundColor(ColorRGBA.BlackNoAlpha);
            renderer.clearBuffers(true, true, false);
            selected.depthFirstTraversal(spatial -> {
                if (spatial instanceof Geometry geometry) renderManager.renderGeometry(geometry);
            });
        } finally {
            // Runs even if rendering throws, so the viewport goes back to its own frame buffer and
            // background color.
            renderer.setFrameBuffer(previous);
            renderer.setBackgroundColor(viewPort.getBackgroundColor());
        }
    }

    @Override protected Material getMaterial() { return material; }

    @Override protected void cleanUpFilter(Renderer renderer) {
        if (mask != null) { mask.cleanup(renderer); mask = null; }
    }

    /**
     * Turns the outline off and forgets both targets.
     */
    public void shutdown() {
        setEnabled(false);
        selected.detachAllChildren();
        aimed = null;
        breaking = null;
    }
}
