/*
 * Builds the low-poly fish models: a flat-shaded, vertex-coloured body for each species and a
 * two-sided tail fin, each mesh built once and then shared by every fish of that kind. create
 * gives each fish its own Lighting material that takes its colour from the vertices. It puts the
 * fin under a child node named "tail", placed at the rear of the body, so turning that node swings
 * the fin about its root.
 */
package mygame.fishing;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;

import java.util.ArrayList;

final class FishVisual {
  /**
   * Index 0 holds the perch body and index 1 the trout body; create fills each one the first time
   * it is needed.
   */
  private static final Mesh[] BODIES = new Mesh[2];
  private static Mesh tailMesh;

  static Node create(AssetManager assets, boolean trout) {
    int i = trout ? 1 : 0;
    if (BODIES[i] == null) BODIES[i] = body(trout);
    if (tailMesh == null) {
      Builder b = new Builder();
      // The second triangle repeats the first with reversed winding, so the fin shows from both
      // sides, with a normal facing each way.
      b.triangle(new Vector3f(0,0,0), new Vector3f(0,.14f,-.2f), new Vector3f(0,-.14f,-.2f), new ColorRGBA(.4f,.28f,.12f,1));
      b.triangle(new Vector3f(0,0,0), new Vector3f(0,-.14f,-.2f), new Vector3f(0,.14f,-.2f), new ColorRGBA(.4f,.28f,.12f,1));
      tailMesh = b.mesh();
    }
    Material m = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
    m.setBoolean("UseMaterialColors", true); m.setBoolean("UseVertexColor", true);
    m.setColor("Diffuse", ColorRGBA.White); m.setColor("Ambient", ColorRGBA.White);
    Node fish = new Node(trout ? "Trout" : "Perch");
    Geometry body = new Geometry("body", BODIES[i]); body.setMaterial(m); fish.attachChild(body);
    Node tail = new Node("tail"); tail.setLocalTranslation(0,0,-.27f);
    Geometry fin = new Geometry("tail-fin", tailMesh); fin.setMaterial(m); tail.attachChild(fin);
    fish.attachChild(tail); return fish;
  }

  private static Mesh body(boolean trout) {
    // z gives six stations from tail (-.28) to nose (.34) and r gives the radius at each, so the
    // body is widest at z = 0 and tapers to .008 at the nose; consecutive stations form 5 rings of
    // 8 quads, 80 triangles.
    Builder b = new Builder(); float[] z = {-.28f,-.18f,0,.17f,.28f,.34f}, r = {.018f,.075f,.11f,.085f,.042f,.008f};
    for (int ring=0; ring<z.length-1; ring++) for (int side=0; side<8; side++) {
      Vector3f a=point(z[ring],r[ring],side), c=point(z[ring+1],r[ring+1],side), d=point(z[ring+1],r[ring+1],side+1), e=point(z[ring],r[ring],side+1);
      // Quads for sides 0 to 3 span angles 0 to π, the upper half where y ≥ 0, and are shaded by
      // .8; the lower half is shaded by 1.1.
      float shade = side < 4 ? .8f : 1.1f; ColorRGBA col = trout ? new ColorRGBA(.24f,.4f,.38f,1) : new ColorRGBA(.3f,.38f,.12f,1);
      // Trout get a reddish band along sides 1 and 6; perch darken every even ring by .6, giving
      // alternating bands (e.g. the tops of rings 0, 2 and 4 use .48).
      if (trout && (side==1 || side==6)) col = new ColorRGBA(.6f,.23f,.22f,1);
      // mult scales alpha as well, so alpha is reset to 1.
      if (!trout && ring%2==0) shade *= .6f; col = col.mult(shade); col.a = 1;
      b.triangle(a,d,c,col); b.triangle(a,e,d,col);
    }
    // A single upright triangle at x = 0 forms the dorsal fin on top of the body.
    b.triangle(new Vector3f(0,.07f,-.15f), new Vector3f(0,.2f,-.05f), new Vector3f(0,.1f,.1f), new ColorRGBA(.4f,.25f,.1f,1));
    for (int side : new int[]{-1,1}) {
      // Each eye is a diamond of two triangles on one flank, at x = ±.05, with its centre pushed
      // .012 further outward.
      float x = .05f*side; ColorRGBA eye=new ColorRGBA(.012f,.015f,.009f,1);
      Vector3f center = new Vector3f(x+side*.012f,.025f,.244f); b.triangle(center,new Vector3f(x,.043f,.226f),new Vector3f(x,.007f,.226f),eye);
      b.triangle(center,new Vector3f(x,.007f,.262f),new Vector3f(x,.043f,.262f),eye);
    }
    return b.mesh();
  }
  /**
   * Places vertex s of 8 around the ring at angle s·π/4, so s = 8 lands back on s = 0; x is scaled
   * by .64, making the cross-section an ellipse that is narrower side to side than top to bottom.
   */
  private static Vector3f point(float z,float r,int s){float a=s*FastMath.TWO_PI/8;return new Vector3f(FastMath.cos(a)*r*.64f,FastMath.sin(a)*r,z);}
  private static final class Builder { final ArrayList<Float>p=new ArrayList<>(),n=new ArrayList<>(),c=new ArrayList<>();
    /**
     * Vertices are never shared: each triangle writes its three corners with one face normal from
     * (b−a)×(d−a), giving flat shading, and alpha is written as 1 whatever col.a holds.
     */
    void triangle(Vector3f a,Vector3f b,Vector3f d,ColorRGBA col){Vector3f u=b.subtract(a),v=d.subtract(a),nn=u.cross(v).normalizeLocal();for(Vector3f q:new Vector3f[]{a,b,d}){p.add(q.x);p.add(q.y);p.add(q.z);n.add(nn.x);n.add(nn.y);n.add(nn.z);c.add(col.r);c.add(col.g);c.add(col.b);c.add(1f);}}
    float[] values(ArrayList<Float> l){float[]f=new float[l.size()];for(int i=0;i<f.length;i++)f[i]=l.get(i);return f;}
    /**
     * The mesh has no index buffer, so the three arrays are read as a plain triangle list.
     */
    Mesh mesh(){Mesh m=new Mesh();m.setBuffer(VertexBuffer.Type.Position,3,values(p));m.setBuffer(VertexBuffer.Type.Normal,3,values(n));m.setBuffer(VertexBuffer.Type.Color,4,values(c));m.updateBound();return m;}}
}
