/*
 * Picks level 0, 1 or 2 at 32 and 62 units from the camera. At level 0 it switches to level 1 only
 * past 35, and from level 1 it returns only below 29.
 */
package mygame.forestry;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.control.AbstractControl;

/** Selects one of three LOD levels by camera distance, with hysteresis between levels. */
final class TreeDetailControl extends AbstractControl {
    private int level;

    @Override protected void controlUpdate(float tpf){}

    @Override protected void controlRender(RenderManager rm,ViewPort vp){
        Geometry g=(Geometry)spatial; if(g.getWorldBound()==null)return;
        float d=g.getWorldBound().distanceToEdge(vp.getCamera().getLocation());
        int wanted=d>62?2:d>32?1:0;
        if(wanted>level&&d<(level==0?35:65))return;
        if(wanted<level&&d>(level==2?59:29))return;
        level=wanted; g.setLodLevel(level);
    }
}
