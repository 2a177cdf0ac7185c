package mygame.cooking;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure rack cooking logic, no engine types.
 */
public final class RackMath {

    /** Hooks on one rack. */
    public static final int HOOKS = 4;

    private RackMath() {
    }

    /**
     * Advance every slot's cook time by one tick of heat. Nothing cooks
     * without a lit fire, burnt food is not advanced further, and the time is
     * capped at the burn point.
     *
     * @param lit whether the fire under the rack is lit.
     * @return true if any slot reached a new stage.
     */
    public static boolean advance(RackRecord rack, float tpf, boolean lit) {
        // An unlit fire holds the time; food neither cooks nor burns.
        if (rack == null || rack.slots == null || !lit || tpf <= 0f) {
            return false;
        }
        boolean changed = false;
        for (RackSlot s : rack.slots) {
            CookSpec c = CookSpec.byName(s.spec);
            if (c == null) {
                continue;
            }
            int before = c.stageAt(s.seconds);
            if (before >= 2) {
                continue; // already burnt
            }
            // One large tick can carry raw food straight to burnt; changed is still set.
            s.seconds += tpf;
            if (s.seconds > c.burnSeconds()) {
                // Clamping keeps seconds at exactly burnSeconds, where stageAt gives 2.
                s.seconds = c.burnSeconds();
            }
            if (c.stageAt(s.seconds) != before) {
                changed = true;
            }
        }
        return changed;
    }

    /** Nothing on the rack can still change -- it need not be ticked. */
    public static boolean settled(RackRecord rack) {
        if (rack == null || rack.slots == null || rack.slots.isEmpty()) {
            return true;
        }
        for (RackSlot s : rack.slots) {
            CookSpec spec = CookSpec.byName(s.spec);
            // A slot whose spec is unknown never keeps a rack ticking.
            if (spec != null && spec.stageAt(s.seconds) < 2) {
                return false;
            }
        }
        return true;
    }

    /** The slot on a given hook, or null. */
    public static RackSlot slotAt(RackRecord rack, int hook) {
        if (rack == null || rack.slots == null) {
            return null;
        }
        for (RackSlot s : rack.slots) {
            if (s.hook == hook) {
                return s;
            }
        }
        return null;
    }

    /** The first free hook, or -1 if the rack is full. */
    public static int freeHook(RackRecord rack) {
        // The lowest free hook is taken, so hooks emptied by take are filled again first.
        for (int h = 0; h < HOOKS; h++) {
            if (slotAt(rack, h) == null) {
                return h;
            }
        }
        return -1;
    }

    /** The slots in hook order, for decoration and for a stable signature. */
    public static List<RackSlot> ordered(RackRecord rack) {
        List<RackSlot> out = new ArrayList<>();
        if (rack != null && rack.slots != null) {
            // The slots are copied before sorting, so rack.slots keeps its own order.
            out.addAll(rack.slots);
            out.sort((a, b) -> Integer.compare(a.hook, b.hook));
        }
        return out;
    }
}
