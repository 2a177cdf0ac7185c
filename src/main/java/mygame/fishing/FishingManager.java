/*
 * Runs fishing each frame: keeps up to MAX_FISH fish swimming in water near the player, despawns
 * them when far away or over unloaded chunks, and drops them as ground items once stranded. It
 * drives a single line through FishingSession: useRod casts the bobber onto a pool or, during a
 * bite, moves the hooked fish into the inventory. update steers the hooked fish toward the bobber,
 * reports whether a fish is close enough to bite, and redraws the bobber and line. Fish, bobber
 * and line all hang under one root node, and block lookups go through the water accessor, which
 * sees only loaded chunks.
 */
package mygame.fishing;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Line;
import com.jme3.scene.shape.Sphere;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mygame.Main;
import mygame.WorldState;
import mygame.blocks.Block;
import mygame.blocks.WaterBlock;
import mygame.fishing.FishingSession.Phase;
import mygame.items.BucketItem;
import mygame.items.FishingRodItem;
import mygame.items.Item;
import mygame.items.Items;
import mygame.world.ChunkData;

public final class FishingManager {
  public static final int MAX_FISH = 12;
  private static final float ACTIVE_RANGE = 44f, CAST_REACH = 18f;
  /**
   * stranded counts seconds spent where the fish cannot swim and is 0 while it is in water;
   * nearest ignores any fish with a nonzero value.
   */
  private static final class Fish { Node node; Vector3f position; float yaw, turnTime, phase, stranded; boolean trout; }

  private final Main main; private final Node root = new Node("FishAndFishing");
  private final List<Fish> fish = new ArrayList<>();
  /**
   * Seeded from the world seed, so spawning, turning and bite waits all draw from a per-world
   * random stream.
   */
  private final Random random = new Random(WorldState.getCurrentSeed() ^ 0xF1541A6L);
  private final WaterHabitat.World water;
  private final FishingSession session = new FishingSession();
  /**
   * Bobber rest position in world space; it is only meaningful while the session is not IDLE.
   */
  private final Vector3f bob = new Vector3f();
  private Geometry bobber, line; private Fish hooked; private float spawnTimer, time, messageTime; private String message;

  /**
   * The accessor returns null for blocks in chunks that are not loaded, so getBlockAt is never
   * called there.
   */
  public FishingManager(Main main) { this.main = main; water = (x,y,z) -> main.getChunkManager().isChunkLoaded(Math.floorDiv(x,ChunkData.CHUNK_SIZE), Math.floorDiv(z,ChunkData.CHUNK_SIZE)) ? main.getChunkManager().getBlockAt(x,y,z) : null; main.getRootNode().attachChild(root); }
  public int fishCount() { return fish.size(); }
  /**
   * Returns clones, so callers cannot move the fish by editing the vectors.
   */
  public List<Vector3f> fishPositions() { return fish.stream().map(f -> f.position.clone()).toList(); }
  public Phase phase() { return session.phase(); }

  public void update(float tpf, boolean uiOpen) {
    // dt is clamped to [0, .1], so a half-second stall advances the fish, the timers and the bite
    // clock by only .1 s.
    if (main.getPlayer() == null) return; float dt = Math.max(0f, Math.min(.1f, tpf)); time += dt; messageTime = Math.max(0f, messageTime - dt);
    Vector3f player = main.getPlayer().getPosition();
    boolean holding = main.getPlayer().getSelectedItem() instanceof FishingRodItem;
    // the line snaps once the player walks a little beyond casting reach
    if (uiOpen || !holding || main.getPlayer().isDead() || (session.phase() != Phase.IDLE && player.distanceSquared(bob) > (CAST_REACH+3)*(CAST_REACH+3))) cancel();

    // Every .65 s, while below MAX_FISH, up to three spawn attempts are made, stopping at the
    // first success, so at most one fish appears per tick.
    if ((spawnTimer -= dt) <= 0) { spawnTimer = .65f; if (fish.size() < MAX_FISH) for (int i=0;i<3&&!trySpawn();i++) ; }
    for (var it = fish.iterator(); it.hasNext();) {
      Fish f = it.next();
      // Fish beyond 44 m, or over an unloaded chunk, are removed from both the scene and the list.
      if (f.position.distanceSquared(player) > ACTIVE_RANGE*ACTIVE_RANGE
          || !main.getChunkManager().isChunkLoaded(Math.floorDiv((int)Math.floor(f.position.x),ChunkData.CHUNK_SIZE), Math.floorDiv((int)Math.floor(f.position.z),ChunkData.CHUNK_SIZE))) { f.node.removeFromParent(); it.remove(); continue; }
      // A fish outside swimmable space stops moving; after more than 1 s it turns into a ground
      // item of its species, and if spawnWorn returns null it stays and retries the next frame.
      if (!WaterHabitat.canSwim(water,f.position.x,f.position.y,f.position.z)) { f.stranded += dt;
        if (f.stranded > 1f && main.getGroundItems().spawnWorn(item(f), f.position, 0f, 0) != null) { f.node.removeFromParent(); it.remove(); } continue; }
      f.stranded = 0;
      // Wandering: every 1 to 4 s the heading shifts by up to ±.75 rad.
      if ((f.turnTime -= dt) <= 0) { f.yaw += (random.nextFloat()-.5f)*1.5f; f.turnTime = 1f+random.nextFloat()*3f; }
      // The hooked fish turns toward the bobber the short way: atan2(x, z) matches the sin/cos
      // movement below, the difference is wrapped to [−π, π], and min(1, 3·dt) of it is applied,
      // e.g. 15% at dt = .05.
      if (session.phase() != Phase.IDLE && f == hooked) { Vector3f to = bob.subtract(f.position); float desired = FastMath.atan2(to.x,to.z); float delta = FastMath.normalize(desired - f.yaw,-FastMath.PI,FastMath.PI); f.yaw += delta * Math.min(1f,dt*3f); }
      float speed = f.trout ? .65f : .42f; Vector3f next = f.position.add(FastMath.sin(f.yaw)*speed*dt, FastMath.sin(time*.8f+f.phase)*.025f*dt, FastMath.cos(f.yaw)*speed*dt);
      // A blocked step is not taken; the fish turns 1.3 rad and shortens its turn timer to .4 s,
      // so it soon picks a new heading.
      if (WaterHabitat.canSwim(water,next.x,next.y,next.z)) f.position.set(next); else { f.yaw += 1.3f; f.turnTime = .4f; }
      // The tail wag relies on the child node named "tail" that FishVisual creates, and swings it
      // ±.4 rad.
      f.node.setLocalTranslation(f.position); f.node.setLocalRotation(new Quaternion().fromAngles(0,f.yaw,0));
      ((Node)f.node.getChild("tail")).setLocalRotation(new Quaternion().fromAngles(0,FastMath.sin(time*9f+f.phase)*.4f,0));
    }

    if (session.phase() != Phase.IDLE) {
      // The block .15 below the bobber must still be water; otherwise the cast ends with a
      // message.
      if (!(water.block((int)Math.floor(bob.x),(int)Math.floor(bob.y-.15f),(int)Math.floor(bob.z)) instanceof WaterBlock)) { say("The water has drained. Cast again in a pool."); cancel(); return; }
      // A new hooked fish is sought within 5 m when none is set or it was removed, but for a bite
      // it only counts as nearby within 4 m (16 squared).
      if (hooked == null || !fish.contains(hooked)) hooked = nearest(bob,5); boolean nearby = hooked != null && hooked.position.distanceSquared(bob) < 16;
      // bite is true only on the frame the session enters BITE, so the splash plays once.
      boolean bite = session.update(dt,nearby); if (bite) main.playSfx("water_pour", bob, .35f);
      // The session falling to IDLE here means the 3 s bite window expired unused.
      if (session.phase() == Phase.IDLE) { say("The fish got away. Cast again."); cancel(); } else updateLine();
    }
  }
  private boolean trySpawn() {
    // The candidate column lies 7 to 30 m from the player in a random direction; that same angle
    // becomes the fish's heading, so a new fish starts out swimming away from the player.
    Vector3f p = main.getPlayer().getPosition(); float angle = random.nextFloat()*FastMath.TWO_PI, r = 7+random.nextFloat()*23;
    int x=(int)Math.floor(p.x+FastMath.sin(angle)*r), z=(int)Math.floor(p.z+FastMath.cos(angle)*r); if (!main.getChunkManager().isChunkLoaded(Math.floorDiv(x,ChunkData.CHUNK_SIZE), Math.floorDiv(z,ChunkData.CHUNK_SIZE))) return false;
    // scan downward for the first renewable water, giving up at solid ground
    for (int y=Math.min(254,(int)p.y+10); y>=Math.max(1,(int)p.y-22); y--) { Block b=water.block(x,y,z); if (b instanceof WaterBlock w && w.isRenewable()) { Vector3f at=new Vector3f(x+.5f,y+.45f,z+.5f); if (WaterHabitat.canSwim(water,at.x,at.y,at.z) && nearest(at,1.5f)==null) { Fish f=new Fish(); f.trout=random.nextBoolean(); f.position=at; f.yaw=angle; f.phase=random.nextFloat()*6; f.node=FishVisual.create(main.getAssetManager(),f.trout); f.node.setLocalTranslation(at); root.attachChild(f.node); fish.add(f); return true; } return false; } if (b != null && b.isSolidObstacle()) return false; }
    return false;
  }
  /**
   * Returns the closest unstranded fish strictly inside radius, or null if there is none,
   * comparing squared distances.
   */
  private Fish nearest(Vector3f p, float radius) { Fish best=null; float d=radius*radius; for (Fish f: fish) { float q=f.position.distanceSquared(p); if (q<d && f.stranded==0) { best=f; d=q; } } return best; }
  private Item item(Fish f) { return f.trout ? Items.RAW_TROUT : Items.RAW_PERCH; }
  /**
   * With a line out, this lands the hooked fish during a bite or reels in empty, and either way
   * ends the session; the exception is a full bag, where the line stays out and the bite window
   * keeps running.
   */
  public void useRod() {
    if (session.phase() != Phase.IDLE) { if (session.canCatch() && hooked != null && fish.contains(hooked)) {
        var caught=item(hooked);
        if (!main.getPlayer().getInventory().addItem(caught, 1)) { say("Make room in your bag, then reel in."); return; }
        hooked.node.removeFromParent(); fish.remove(hooked); say("Caught "+caught.getDisplayName()+". Cook it over a fire."); main.playSfx("ui_click",null,.5f);
      } else say("Line reeled in. Wait for the bobber to dip next time."); cancel(); return; }
    // The ray reaches 32 m from the camera, but the hit must lie within 18 m of the player; the
    // cast to WaterBlock relies on findWaterOnRay returning the position of a water block.
    Vector3f hit=BucketItem.findWaterOnRay(main.getChunkManager(), main.getCamera().getLocation(), main.getCamera().getDirection(), 32f);
    if (hit == null || hit.distance(main.getPlayer().getPosition()) > CAST_REACH) say("Aim at a pool within 18 metres to cast."); else { var b=(WaterBlock)main.getChunkManager().getBlockAt(hit); if (b.isFalling() || b.getSurfaceHeight() < .6f) say("This water is too shallow or fast. Try a pool."); else {
      // The bobber floats .06 above the water surface at the block centre and the wait is 5 to 9
      // s; clearing messageTime lets probeText show the phase prompt at once.
      bob.set(hit.x+.5f, hit.y+b.getSurfaceHeight()+.06f, hit.z+.5f); hooked=nearest(bob,5); session.cast(5+random.nextFloat()*4); messageTime=0; ensureLine(); updateLine(); main.playSfx("water_pour", bob, .35f); } }
  }
  private void ensureLine() {
    // The bobber and line are built once and are afterwards only hidden or shown.
    if (bobber != null) return; Material mat=new Material(main.getAssetManager(),"Common/MatDefs/Misc/Unshaded.j3md"); mat.setColor("Color", new ColorRGBA(.95f,.55f,.13f,1));
    bobber=new Geometry("FishingBobber", new Sphere(6,8,.07f)); bobber.setMaterial(mat); root.attachChild(bobber);
    // The thread material is a clone, so recolouring the bobber leaves the line's colour alone;
    // the unit line is a placeholder that updateLine resets.
    Material thread=mat.clone(); thread.setColor("Color", new ColorRGBA(.68f,.62f,.45f,1)); line=new Geometry("FishingLine", new Line(Vector3f.ZERO, Vector3f.UNIT_Y)); line.setMaterial(thread); root.attachChild(line);
  }
  private void updateLine() { ensureLine(); bobber.setCullHint(Spatial.CullHint.Inherit); line.setCullHint(Spatial.CullHint.Inherit);
    // During a bite the bobber sinks .12, jitters ±.06 at 23 rad/s and turns red; otherwise it
    // bobs ±.025 slowly.
    float bobbing = session.canCatch() ? -.12f + FastMath.sin(time*23f)*.06f : FastMath.sin(time*3f)*.025f; Vector3f floatPos = bob.add(0,bobbing,0); bobber.setLocalTranslation(floatPos);
    bobber.getMaterial().setColor("Color", session.canCatch() ? ColorRGBA.Red : new ColorRGBA(.95f,.55f,.13f,1));
    Vector3f from=main.fishingLineOrigin(); ((Line)line.getMesh()).updatePoints(from, floatPos); }
  private void say(String text) { message=text; messageTime=5; }
  /**
   * Returns null unless the rod is held; a message from say replaces the phase prompt for 5 s.
   */
  public String probeText() { if (!(main.getPlayer().getSelectedItem() instanceof FishingRodItem)) return null; if (messageTime > 0) return message;
    return switch (session.phase()) { case IDLE -> "Fishing rod | Right-click a pool to cast"; case WAITING -> hooked == null ? "No fish nearby yet | Try deeper water, or wait" : "Line cast | Wait for the bobber to dip"; case BITE -> "FISH BITING! Right-click now to reel in"; }; }
  /**
   * The bobber and line are hidden rather than detached, so ensureLine reuses them on the next
   * cast.
   */
  public void cancel() { session.cancel(); hooked=null; if(bobber!=null) { bobber.setCullHint(Spatial.CullHint.Always); line.setCullHint(Spatial.CullHint.Always);} }
  /**
   * Detaching root takes every fish, the bobber and the line out of the scene together.
   */
  public void clear() { cancel(); fish.clear(); root.removeFromParent(); }
}
