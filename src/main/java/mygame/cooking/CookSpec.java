package mygame.cooking;

import mygame.items.Item;
import mygame.items.Items;

/**
 * Rack cookery: what a raw item becomes, how long it takes over a lit fire,
 * and when it burns.
 */
public enum CookSpec {

    // Each line is raw, cooked, secondsToDone, secondsToBurn.
    PERCH     ("rawPerch",    "cookedPerch",    70f,  145f),
    TROUT     ("rawTrout",    "cookedTrout",    85f,  165f),
    BLOOD     ("animalBlood", "bloodMeal",      60f,  150f),
    MUTTON    ("mutton",      "cookedMutton",   110f, 200f),
    BOAR      ("rawBoarMeat", "cookedBoarMeat", 120f, 210f),
    CHICKEN   ("rawChicken",  "cookedChicken",  90f,  170f),
    FOWL      ("rawFowl",     "cookedFowl",     80f,  155f),
    WOLF      ("rawWolfMeat", "cookedWolfMeat", 115f, 205f),
    BEAR      ("rawBearMeat", "cookedBearMeat", 140f, 240f),
    BEEF      ("beef",        "cookedBeef",     150f, 260f),
    EGG       ("egg",         "cookedEgg",      45f,  100f);

    private final String raw;
    private final String cooked;
    private final float cookSeconds;
    private final float burnSeconds;

    CookSpec(String raw, String cooked, float cookSeconds, float burnSeconds) {
        this.raw = raw;
        this.cooked = cooked;
        this.cookSeconds = cookSeconds;
        this.burnSeconds = burnSeconds;
    }

    /**
     * graceSeconds is burnSeconds minus cookSeconds; for PERCH that is 145 - 70 = 75 s.
     */
    public String rawItem()    { return raw; }
    public String cookedItem() { return cooked; }
    public float cookSeconds() { return cookSeconds; }
    public float burnSeconds() { return burnSeconds; }

    /** Seconds after "edible" that the food stays done before it burns. */
    public float graceSeconds() { return burnSeconds - cookSeconds; }

    /** The spec for a raw cookable item, or null. */
    public static CookSpec forRaw(String itemName) {
        // This matches raw item names only, so a cooked or burnt item is never cookable.
        if (itemName == null) return null;
        for (CookSpec c : values()) {
            if (c.raw.equals(itemName)) return c;
        }
        return null;
    }

    /** The spec for a stored enum name, or null. */
    public static CookSpec byName(String name) {
        // This matches the constant's name, which is what RackSlot.spec holds, not the item name.
        // Unlike valueOf, an unknown name gives null instead of throwing.
        if (name == null) return null;
        for (CookSpec c : values()) {
            if (c.name().equals(name)) return c;
        }
        return null;
    }

    /**
     * The item the food is at this point in the cook: the raw item until done,
     * the cooked item until burnt, then {@link Items#CHARCOAL}.
     */
    public Item itemAt(float seconds) {
        // Burn is checked first, so a time at or past burnSeconds gives charcoal even though it is
        // also past cookSeconds. Both bounds are inclusive: a perch at exactly 70 s is cooked.
        if (seconds >= burnSeconds) {
            return Items.CHARCOAL;
        }
        String name = seconds >= cookSeconds ? cooked : raw;
        // Callers treat a null item as nothing to show or give.
        return Item.getByName(name);
    }

    /** 0 raw, 1 cooked, 2 burnt. */
    public int stageAt(float seconds) {
        if (seconds >= burnSeconds) return 2;
        if (seconds >= cookSeconds) return 1;
        return 0;
    }
}
