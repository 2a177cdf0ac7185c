/*
 * Recolours the RGBA vertex colours of a character spatial from appearance settings by rescaling
 * palette regions. On first use per spatial, capture deep-clones each geometry's mesh, stores its
 * original colours and gives each vertex a region index; every later applyTo rebuilds the colours
 * from those originals, so repeated recolouring never compounds. States live in a static weak map
 * keyed by spatial, and an appearance equal to the last one applied is skipped.
 */
package mygame.render;

import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import mygame.settings.CharacterAppearance;
import mygame.settings.GameSettings;

/**
 * Recolours the vertex colours of survivor meshes from the player's appearance settings.
 */
public final class SurvivorAppearance {
    private SurvivorAppearance() {}

    // Authored base palette: neutral, skin, hair, shirt, trousers.
    private static final float[][] BASE = {
            {1.000f, 1.000f, 1.000f},
            linear(0xBA8E70),
            linear(0x503B29),
            linear(0x64674A),
            linear(0x68563D)};
    /**
     * One State per root spatial; weak keys drop it once the spatial is no longer referenced.
     */
    private static final Map<Spatial, State> STATES = new WeakHashMap<>();

    /**
     * applied starts null, so the first applyTo for a spatial always recolours.
     */
    private static final class State {
        final List<Part> parts = new ArrayList<>();
        CharacterAppearance applied;
    }

    /**
     * regions holds one palette index per vertex; textured is true only when the mesh had a
     * TexCoord2 buffer.
     */
    private record Part(WeakReference<Geometry> geometry, float[] original,
                        int[] regions, boolean textured) {}

    public static void applyTo(Spatial bodyOrHand, GameSettings settings) {
        if (bodyOrHand == null) {
            return;
        }
        applyTo(bodyOrHand, CharacterAppearance.from(settings));
    }

    public static void applyTo(Spatial bodyOrHand, CharacterAppearance appearance) {
        if (bodyOrHand == null) {
            return;
        }
        // Capture runs only the first time this spatial is seen; geometries added to it afterwards
        // are not recoloured.
        State state = STATES.computeIfAbsent(bodyOrHand, SurvivorAppearance::capture);
        if (appearance.equals(state.applied)) {
            return;
        }
        // Palette indices match BASE, and index 0 stays neutral white.
        float[][] palette = {
                BASE[0], linear(appearance.skin().rgb()), linear(appearance.hair().rgb()),
                linear(appearance.shirt().rgb()), linear(appearance.trousers().rgb())};
        for (Part part : state.parts) {
            Geometry geometry = part.geometry.get();
            if (geometry == null) {
                continue;
            }
            // Each pass starts from the stored originals; vertices with region 0 or an index
            // outside the palette keep their colour, and alpha is never changed.
            float[] recoloured = part.original.clone();
            for (int i = 0; i < part.regions.length; i++) {
                int region = part.regions[i];
                if (region > 0 && region < BASE.length) {
                    for (int c = 0; c < 3; c++) {
                        // Each channel is scaled by new over base, e.g. base 0.5, new 0.25 and
                        // original 0.8 give 0.4; results are capped at 4 for textured meshes and 1
                        // otherwise.
                        recoloured[i * 4 + c] = Math.min(part.textured ? 4f : 1f,
                                part.original[i * 4 + c] * palette[region][c] / BASE[region][c]);
                    }
                }
            }
            // A fresh buffer replaces the colour buffer on every recolour.
            geometry.getMesh().setBuffer(VertexBuffer.Type.Color, 4, BufferUtils.createFloatBuffer(recoloured));
        }
        state.applied = appearance;
    }

    /** Colors are sampled once and recomposed from these immutable originals. */
    private static State capture(Spatial root) {
        // Only geometries with a four-component colour buffer become parts; all others are left
        // untouched.
        State state = new State();
        root.depthFirstTraversal(sp -> {
            if (!(sp instanceof Geometry g)) {
                return;
            }
            FloatBuffer colours = g.getMesh().getFloatBuffer(VertexBuffer.Type.Color);
            if (colours == null || g.getMesh().getBuffer(VertexBuffer.Type.Color).getNumComponents() != 4) {
                return;
            }
            // Work on a private copy of the mesh before its colours are rewritten.
            g.setMesh(g.getMesh().deepClone());
            // The colours are read again from the clone so the stored originals belong to the mesh
            // that will be rewritten.
            colours = g.getMesh().getFloatBuffer(VertexBuffer.Type.Color);
            float[] original = new float[colours.limit()];
            colours.duplicate().rewind().get(original);
            // Four floats per vertex give one region per vertex.
            int[] regions = new int[original.length / 4];
            FloatBuffer uv = g.getMesh().getFloatBuffer(VertexBuffer.Type.TexCoord2);
            // Regions are read from TexCoord2 when present, otherwise from TexCoord.
            boolean textured = uv != null;
            if (uv == null) {
                uv = g.getMesh().getFloatBuffer(VertexBuffer.Type.TexCoord);
            }
            for (int i = 0; i < regions.length; i++) {
                if (uv == null || uv.limit() < (i + 1) * 2) {
                    // Without UVs, match the colour's hue against the skin and shirt base colours.
                    for (int r : new int[] {1, 3}) {
                        // The red ratio sets a scale, and the vertex matches a base colour only if
                        // green and blue fit that same scale within 1e-4; with no match the region
                        // stays 0.
                        float factor = original[i * 4] / BASE[r][0];
                        if (Math.abs(original[i * 4 + 1] - BASE[r][1] * factor) < 1e-4f
                                && Math.abs(original[i * 4 + 2] - BASE[r][2] * factor) < 1e-4f) {
                            regions[i] = r;
                            break;
                        }
                    }
                } else {
                    // The U coordinate picks the region, e.g. U 0.375 rounds to 3 (shirt); results
                    // outside 1 to 4 are ignored when applying.
                    regions[i] = Math.round(uv.get(i * 2) * 8f);
                }
            }
            state.parts.add(new Part(new WeakReference<>(g), original, regions, textured));
        });
        return state;
    }

    /**
     * Converts 0xRRGGBB to linear RGB with the sRGB transfer curve, red taken from bits 16 to 23;
     * channel 0 maps to 0 and 255 to 1.
     */
    private static float[] linear(int rgb) {
        float[] result = new float[3];
        for (int i = 0; i < 3; i++) {
            float c = ((rgb >> (16 - i * 8)) & 0xff) / 255f;
            result[i] = c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4);
        }
        return result;
    }
}
