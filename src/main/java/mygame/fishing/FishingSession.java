/*
 * Counts down one line: cast starts WAITING with at least 1 s, and update subtracts time, entering
 * BITE when the time runs out only if a fish is nearby.
 */
package mygame.fishing;

/** Cast, wait and bite-window state of a single fishing line. */
public final class FishingSession {
  public enum Phase { IDLE, WAITING, BITE }
  private Phase phase = Phase.IDLE; private float remaining;
  public Phase phase() { return phase; }
  public void cast(float wait) { phase = Phase.WAITING; remaining = Math.max(1f, wait); }
  public boolean update(float seconds, boolean nearbyFish) {
    if (phase == Phase.IDLE) return false; remaining -= Math.max(0f, seconds);
    if (remaining > 0) return false;
    // With no fish nearby, waiting restarts for 2 s; a BITE lasts 3 s and then drops to IDLE.
    if (phase == Phase.WAITING) { if (nearbyFish) { phase = Phase.BITE; remaining = 3f; return true; } remaining = 2f; }
    else cancel(); return false;
  }
  public boolean canCatch() { return phase == Phase.BITE; }
  public void cancel() { phase = Phase.IDLE; remaining = 0; }
}
