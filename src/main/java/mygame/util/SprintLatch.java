package mygame.util;

/** Latched sprint state that can be set or toggled. */
public final class SprintLatch {
    /**
     * Starts off. Nothing is synchronized.
     */
    private boolean sprinting;

    public boolean isSprinting() { return sprinting; }

    public void set(boolean on) { sprinting = on; }

    public void toggle() { sprinting = !sprinting; }
}
