package mygame.ring;

/**
 * <p>The beasts the Sacrificial Ring keeps trophy heads for. Each has one id,
 * which is also the stem of its mark model file, and the item name of its
 * head ({@code <id>Head}).</p>
 *
 * <p>The {@code spoken} phrase is the way a beast is named to the player: by
 * riddle, not by its English name.</p>
 */
public enum Beast {

    /**
     * The head string must equal the name Item.getByName knows. Otherwise TrophyFx finds no item,
     * and a fed stone shows its mark without a head.
     */
    WOODROT("woodrot", "woodrotHead", "the walking tree"),
    WARCHIEF("warchief", "warchiefHead", "the iron voice"),
    COLDMOUTH("coldmouth", "coldmouthHead", "the one under the hills"),
    COLOSSUS("colossus", "colossusHead", "the one the seer calls");

    /** Stable id; also the stem of the mark model file. */
    public final String id;
    /** The {@code Item} name of this beast's head. */
    public final String head;
    /** The riddled way to name this beast to the player. */
    public final String spoken;

    Beast(String id, String head, String spoken) {
        this.id = id;
        this.head = head;
        this.spoken = spoken;
    }

    /** The beast with this id, or null. */
    public static Beast byId(String id) {
        // A null id matches no beast, because String.equals(null) is false.
        for (Beast b : values()) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    /** The beast whose head has this item name, or null for any other item. */
    public static Beast byHead(String itemName) {
        // A null name never names a beast's head.
        if (itemName == null) {
            return null;
        }
        for (Beast b : values()) {
            if (b.head.equals(itemName)) {
                return b;
            }
        }
        return null;
    }
}
