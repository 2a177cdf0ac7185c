/*
 * One library is kept per AssetManager, built under the class lock and released with it. Building
 * reads the JSON with Gson, rejects exports that are not format 2 or lack positive reference
 * sizes, and checks every part's array lengths before grouping models by species. `model` then
 * picks one of a species' variants from the tree's position.
 */
package mygame.forestry;

import com.google.gson.Gson;
import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetKey;
import com.jme3.asset.AssetManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Loads and validates the tree triangle meshes exported from Blender. */
final class TreeMeshLibrary {
    private static final Map<AssetManager,TreeMeshLibrary> LIBRARIES=new WeakHashMap<>();
    static final String ASSET="Models/Trees/forest-meshes.json";

    /**
     * Positions hold nine floats per triangle, normals, colours and texcoords match that length,
     * and clusters hold one entry per triangle.
     */
    static final class Part { String role; float[] positions,normals,colours,texcoords; int[] clusters; }
    static final class Model { String species; int variant; Part[] meshes; }
    private static final class Export { int formatVersion; float referenceHeight,referenceRadius; Model[] variants; }

    final float height,radius;
    private final Map<String,List<Model>> models=new HashMap<>();

    /**
     * Synchronised because WeakHashMap is not thread-safe; an entry disappears once its
     * AssetManager is collected.
     */
    static synchronized TreeMeshLibrary get(AssetManager assets){
        return LIBRARIES.computeIfAbsent(assets,TreeMeshLibrary::new);
    }

    private TreeMeshLibrary(AssetManager assets){
        AssetInfo info=assets.locateAsset(new AssetKey<>(ASSET));
        if(info==null)throw new IllegalStateException("Missing Blender tree asset: "+ASSET);
        try(InputStreamReader reader=new InputStreamReader(info.openStream(),StandardCharsets.UTF_8)){
            Export data=new Gson().fromJson(reader,Export.class);
            if(data==null||data.formatVersion!=2||data.referenceHeight<=0f||data.referenceRadius<=0f)
                throw new IllegalStateException("Unsupported Blender tree export");
            height=data.referenceHeight; radius=data.referenceRadius;
            for(Model model:data.variants){
                for(Part p:model.meshes){
                    int n=p.positions.length;
                    // A part with 36 position floats has 4 triangles and needs exactly 4 cluster
                    // entries.
                    if(n%9!=0||p.normals.length!=n||p.colours.length!=n||p.texcoords==null||p.texcoords.length!=n||p.clusters.length!=n/9)
                        throw new IllegalStateException("Invalid tree triangles: "+model.species+" / "+p.role);
                }
                models.computeIfAbsent(model.species,s->new ArrayList<>()).add(model);
            }
        }catch(IOException e){throw new UncheckedIOException("Cannot read Blender trees",e);}
    }

    Model model(TreeDefinition tree){
        List<Model> variants=models.get(tree.species());
        if(variants==null)throw new IllegalArgumentException("No Blender tree for "+tree.species());
        // The variant index is (x*73+z*31) mod count: x=2, z=1 with three variants gives 177 mod 3
        // = 0.
        return variants.get(Math.floorMod(tree.x()*73+tree.z()*31,variants.size()));
    }
}
