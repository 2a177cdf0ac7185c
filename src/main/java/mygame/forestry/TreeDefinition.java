/*
 * A tree record keyed by block position, species and height. It derives the tree's id and the
 * shape values used for felling, drops and trunk geometry.
 */
package mygame.forestry;

import com.jme3.math.Vector3f;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stable identity and deterministic tree dimensions. */
public record TreeDefinition(int x, int y, int z, String species, int height) {
    /**
     * Ids are cached per thread in an access-ordered map that drops the least recently used entry
     * above 1024 entries.
     */
    private static final int ID_CACHE_LIMIT=1024;
    private static final ThreadLocal<Map<TreeDefinition,String>> IDS=ThreadLocal.withInitial(IdentityCache::new);

    private static final class IdentityCache extends LinkedHashMap<TreeDefinition,String> {
        IdentityCache(){super(128,0.75f,true);}
        @Override protected boolean removeEldestEntry(Map.Entry<TreeDefinition,String> eldest){return size()>ID_CACHE_LIMIT;}
    }

    public String id() {
        Map<TreeDefinition,String> cache=IDS.get(); String value=cache.get(this);
        // The id uses only the position, as "x:y:z", so definitions at the same block share an id
        // whatever their species or height.
        if(value==null){value=x+":"+y+":"+z;cache.put(this,value);} return value;
    }
    public Vector3f base() { return new Vector3f(x + 0.5f, y, z + 0.5f); }
    public boolean deadfall() { return "DEADFALL".equals(species); }
    /** Vines dropped on felling, fixed by species and position. */
    public int vineYield(){return deadfall()||(!"WILLOWBIND".equals(species)&&Math.floorMod(x*31+z*17,3)!=0)?0:3;}
    /**
     * Radius grows 0.009 per block from 0.29: height 10 gives 0.38, and from height 22 the 0.48
     * cap applies.
     */
    public float radius(){return Math.min(0.48f,0.29f+height*0.009f);}
    /**
     * Tapers to 45% at the top, with the leader narrowing over the last 32% of the height down to
     * a floor. For height 10 at 8.4: t=0.84, leader 0.5, taper 0.538, giving 0.269 of the radius.
     */
    public float radiusAt(float along){float t=Math.max(0,Math.min(1,along/height));
        float leader=deadfall()?1f:Math.max(0,Math.min(1,(1f-t)/0.32f));
        return radius()*Math.max(0.02368421f,(1f-0.55f*t)*leader);}
    public int logYield() { return Math.max(2, height - ("ASH".equals(species)||"SILVERBIRCH".equals(species) ? 1 : 0)); }
    /** Trunk centre at the given height; willows lean sideways over their lower part. */
    public Vector3f centre(float along) {
        // Offset is in local x; along 1.5 gives 0.325, and the offset holds at 0.65 from along 3
        // upward.
        float lean = "WILLOWBIND".equals(species) ? Math.min(1f, along / 3f) * 0.65f : 0f;
        return new Vector3f(lean, along, 0f);
    }
}
