/*
 * Places the lore notes in the world from a seed and tracks, per registry, which notes have been
 * read, carried off or set down elsewhere. A static table of note texts is filled once at class
 * load, and computeStamps lays out fixed stamps near the origin plus seed-derived ones on a
 * compass ring. The constructor then indexes each stamp's note column. noteAt resolves a cell in
 * three steps: exact-cell relocations first, then column relocations, then the seeded spot, so a
 * pickup or relocation empties the original spot. liftNoteAt and placeNote move a note between
 * held and placed, and the export/restore pair turns that state into colon-separated strings and
 * back.
 */
package mygame.lore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import mygame.world.ChunkData;

/**
 * Deterministic note placement plus the scroll content.
 *
 * Placement derives purely from the world seed; read state and note
 * relocations are tracked per registry instance.
 */
public class NoteRegistry {

    /** What kind of in-world scene a stamp builds. */
    public enum StampKind {
        OLD_CAMP,
        NOTE_ROCK,
        MAREN_DIG,
        KILN_RUIN,
        LAST_CAMP,
        LEAN_TO,
        TORCH_LINE,
        HAY_BARN
    }

    /**
     * One placed scene: its anchor column, its scene kind and the id of the note it holds;
     * depending on the kind, the note cube can sit off the anchor.
     */
    public static class Stamp {
        public final String noteId; // null if the stamp holds no note
        public final int wx, wz;    // anchor column of the stamp
        public final StampKind kind;
        Stamp(String noteId, int wx, int wz, StampKind kind) {
            this.noteId = noteId; this.wx = wx; this.wz = wz; this.kind = kind;
        }
        /** The column that physically holds the note cube. */
        public int noteWx() {
            // OLD_CAMP and LEAN_TO put the note two columns along +x; for example, the old camp
            // anchored at (0, -3) keeps its note at (2, -3).
            return kind == StampKind.OLD_CAMP || kind == StampKind.LEAN_TO
                    ? wx + 2 : wx;
        }
        /**
         * LAST_CAMP puts the note one column along +z; every other kind keeps it on the anchor's
         * z.
         */
        public int noteWz() { return kind == StampKind.LAST_CAMP ? wz + 1 : wz; }
    }

    public static class Note {
        public final String id, title, locationHint, body;
        Note(String id, String title, String hint, String body) {
            this.id = id; this.title = title; this.locationHint = hint; this.body = body;
        }
    }

    /**
     * Authored notes keyed by id and filled only by the static block below; LinkedHashMap keeps
     * authoring order, which allNotes returns. One table is shared by every registry.
     */
    private static final Map<String, Note> NOTES = new LinkedHashMap<>();
    private static void note(String id, String title, String hint, String body) {
        // A repeated id would replace the earlier note but keep that note's original slot in the
        // iteration order.
        NOTES.put(id, new Note(id, title, hint, body));
    }
    static {
        note("old-camp", "A note under a stone", "the old camp",
            "Whoever found this camp: the ring of stones is yours now. It is "
            + "empty because I took my fire with me, and you will have to lay "
            + "your own. Tinder on the ground first - three good handfuls, "
            + "shaved stick or wool, dry. Sticks stood over it after, leaning "
            + "in until they meet, and leave the middle hollow; fire wants air "
            + "under it more than it wants wood. Then strike your flint at the "
            + "foot of it and keep striking. Feed it before dark - wood catches "
            + "quick and dies quicker, so gather twice what you think you need. "
            + "Nothing out there crosses into the light. Three tall stones with "
            + "hollows cut in them, and marks I cannot read. I slept between "
            + "them. Nothing else here is certain. That is. - M.");
        note("the-three", "The stones", "carved on the ring wall",
            "Beasts were killed here, once. Their heads were set on these "
            + "stones, and while the heads stood, the beasts stayed dead.\n\n"
            + "The heads are gone. Nothing took them. Stone holds a long "
            + "time, but not forever.\n\n"
            + "So the beasts walk again. One is a tree that rotted and did "
            + "not fall, and it walks the wood at night. One has a voice like "
            + "iron, and it will come for your fire when it sees the smoke. "
            + "One waits under the hills, in the cold, and has not been seen "
            + "by anyone who came back.\n\n"
            + "The fourth stone I cannot read. Whatever hung there was not "
            + "killed by anyone from here.\n\n"
            + "Bring the heads. Hang each where it hung. Then the dead can "
            + "be dead.");
        note("the-wright", "A page where a bench stood", "the old camp, by the scorch line",
            "The bench went home. It was never mine - the wright squared it "
            + "and I only wore it smooth, and what is borrowed goes back "
            + "before the end. His stead sits a long way out, further than "
            + "you will want it to be, where the pebbled path ends. Follow "
            + "the cairns and carry fire; it is two days if you are careful "
            + "and one if you are lucky. Knock. He is indoors, and there "
            + "is a light burning in there that needs no feeding - ask him "
            + "about it. Fire you can lay with bare hands. For the rest, "
            + "walk. - M.");
        note("the-barn", "A page in the hay", "a barn with half a roof, out past the kiln",
            "Post first. Then stand at its foot and set the beam on its "
            + "shoulder - you cannot reach the top of a post, so the beam "
            + "goes on from the side. Then the crooked stick under it, "
            + "before you trust it with anything. Boards over the beams, "
            + "and the straw up there off the wet. Thatch goes on steep, "
            + "each course sitting on the one below, and the rain runs "
            + "off instead of in. Half of this one I never got to. - M.");
        note("tally", "The tally wall", "beside the old camp",
            "Tallies scratched in sevens, group after group. Every seventh "
            + "mark is gouged deep enough to fit your finger. Beneath the "
            + "last group, one word: LOUDER.");
        note("cache", "Pages from the camp cache", "the old camp's cache",
            "Ate the boar raw my first week. Spent the second regretting "
            + "it. Meat goes over the flame now, always - fills you twice "
            + "as long. - M.\n\nA second, looser page: \"Day forty-one. "
            + "Talked to the fire again tonight. Worse - I waited for it "
            + "to answer. - M.\"");
        note("coal-seam", "A wax-stained page", "a coal seam near the camp",
            "Wood is for starting a fire. The black stone is for keeping "
            + "one - it drinks flame and holds it half the night. My hands "
            + "couldn't pull it free; the pick I shaped at the bench "
            + "managed, barely. - M.");
        note("cave-mouth", "A note wedged in rock", "a cave mouth near the camp",
            "Some of them just stand there, all night, at the exact edge "
            + "of the glow. Patient. Twice my fire guttered before dawn. "
            + "Under the hills there is a cold that is worse. I did not "
            + "go down. - M.");
        note("wet-camp", "A page under a lean-to", "a lean-to in the woods",
            "Rain came sideways two days running and drowned my fire "
            + "twice. Third night I put planks over four posts and it "
            + "lived till morning. Anything over your head will do - it "
            + "is the water landing IN the pit that kills it, not the "
            + "cold. There is a lay under there I built and never used. "
            + "It is dry. Strike it and stay the night. - M.");
        note("torch-line", "A note beneath the torches", "a line of torches, far out",
            "Could not carry the hearth, so I carried its children. A "
            + "torch asks nothing once lit - no wood, no watching - but "
            + "it will not warm you and it turns nothing back. Light for "
            + "walking, fire for living. Do not confuse the two down "
            + "here. - M.");
        note("kiln-ruin", "A page in the collapsed kiln", "a ruined kiln, far out",
            "The kiln fired my brick and plaster casts. Ore needed a "
            + "smelter of its own, with a casting table under the tap. "
            + "Broke my stone pick twice winning that green-veined stone. "
            + "Worth both handles. - M.");
        note("dig", "Maren's dig", "an abandoned dig",
            "Wood asks. Stone insists. For what sleeps under the deep, "
            + "bring better than I brought. - M.");
        note("oryx-skull", "Under a sun-bleached skull", "the desert",
            "The oryx nearly opened me up. Two nights later its hide "
            + "turned a goblin spear that had gone through my coat like "
            + "wet paper. If you can bring one down, wear it. - M.");
        note("deep-carving", "The old marks", "carved rock, far from the camp",
            "Marks older than hers, cut by many hands. A great flame "
            + "beneath the mountain. Small figures carrying embers up. "
            + "Crooked figures carrying the flame away. In the eye of "
            + "the carved fire: a socket, gem-shaped, empty.");
        note("last-camp", "The last page", "wherever she went",
            "Last page - an hour of torch, maybe less. I laid a fire "
            + "here out of habit and then did not strike it; I am not "
            + "stopping. I found one of the old lights. Warm, after all "
            + "these years down here. The carvings say there's a place "
            + "it fits, and I mean to see it. The fire up top is yours "
            + "now. Keep it angry. Strike mine if you get this far - it "
            + "is a poor camp to sit in cold. - M.\n\n"
            + "Her pack lies beside the page. Inside: one gilded gem, warm to the touch.");
    }

    // ── Placement (pure function of seed) ────────────────────────────────

    private final List<Stamp> stamps;
    /**
     * Seeded lookup from a packed column key (see xzKey) to a note id, built in the constructor;
     * if two stamps' note columns coincide, the later stamp wins.
     */
    private final Map<Long, String> byXz = new LinkedHashMap<>();
    /**
     * Ids given to markRead or restoreReadIds; may include ids with no authored note, which
     * authoredReadCount ignores.
     */
    private final Set<String> readIds = new HashSet<>();
    // Notes placed at an exact world cell, keyed by cell (26/26/12 bits
    // for x/z/y); held notes are tracked by id in 'lifted'.
    private final Map<String, Long> moved = new LinkedHashMap<>();
    // Notes relocated by column only (x/z), as restored from "id:x:z".
    private final Map<String, Long> movedColumn = new LinkedHashMap<>();
    /**
     * Ids currently carried; such a note is found at no cell until placeNote puts it down.
     */
    private final Set<String> lifted = new HashSet<>();

    // Shared anchors for the old camp and the spawn point.
    public static final int OLD_CAMP_WX = 0;
    public static final int OLD_CAMP_WZ = -3;
    public static final int SPAWN_WX = 0;
    public static final int SPAWN_WZ = 0;

    public NoteRegistry(long worldSeed) {
        this.stamps = computeStamps(worldSeed);
        for (Stamp s : stamps) {
            if (s.noteId != null) {
                // Keys the note's own column rather than the anchor, so lookups land on the cube
                // itself.
                byXz.put(xzKey(s.noteWx(), s.noteWz()), s.noteId);
            }
        }
    }

    /** All stamps for a seed, deterministic. Stable order for the map. */
    public static List<Stamp> computeStamps(long seed) {
        List<Stamp> out = new ArrayList<>();
        out.add(new Stamp("old-camp", OLD_CAMP_WX, OLD_CAMP_WZ, StampKind.OLD_CAMP));
        out.add(new Stamp("the-three", 3, -9, StampKind.NOTE_ROCK));

        // Fixed note rocks around spawn.
        out.add(new Stamp("the-wright", -2, -2, StampKind.NOTE_ROCK));
        out.add(new Stamp("tally", 5, -6, StampKind.NOTE_ROCK));
        out.add(new Stamp("cache", -3, 2, StampKind.NOTE_ROCK));
        out.add(new Stamp("coal-seam", 18, -2, StampKind.NOTE_ROCK));
        out.add(new Stamp("cave-mouth", -21, 2, StampKind.NOTE_ROCK));

        // Far set: seed-derived compass angles at increasing range.
        Random r = new Random(seed * 31L + 7L);
        // Base angle in radians in [0, 2π); each far stamp sits at a fixed offset from it, so the
        // far set turns as a whole per seed while keeping its relative bearings and distances.
        float baseAngle = r.nextFloat() * (float) (Math.PI * 2.0);
        out.add(farStamp("wet-camp", baseAngle + 5.25f, 95f, StampKind.LEAN_TO));
        out.add(farStamp("kiln-ruin", baseAngle, 120f, StampKind.KILN_RUIN));
        out.add(farStamp("dig", baseAngle + 2.10f, 160f, StampKind.MAREN_DIG));
        out.add(farStamp("oryx-skull", baseAngle + 4.20f, 200f, StampKind.NOTE_ROCK));
        out.add(farStamp("deep-carving", baseAngle + 1.05f, 240f, StampKind.NOTE_ROCK));
        out.add(farStamp("torch-line", baseAngle + 2.60f, 230f, StampKind.TORCH_LINE));
        out.add(farStamp("last-camp", baseAngle + 3.15f, 300f, StampKind.LAST_CAMP));
        out.add(farStamp("the-barn", baseAngle + 0.55f, 135f, StampKind.HAY_BARN));
        return out;
    }

    private static Stamp farStamp(String id, float angle, float dist, StampKind kind) {
        // Polar to grid: angle 0 at distance 120 gives x = 120, z = 0 before the nudge; Math.round
        // picks the nearest column.
        int wx = Math.round((float) Math.cos(angle) * dist);
        int wz = Math.round((float) Math.sin(angle) * dist);
        // Keep the anchor 3+ columns away from the chunk seam on both axes.
        wx = nudgeIntoChunk(wx);
        wz = nudgeIntoChunk(wz);
        return new Stamp(id, wx, wz, kind);
    }

    private static int nudgeIntoChunk(int w) {
        // floorMod keeps the local offset non-negative for negative columns too, where % would go
        // negative.
        int local = Math.floorMod(w, ChunkData.CHUNK_SIZE);
        // Low offsets move forward to offset 3: w = 0 and w = 1 both become 3.
        if (local < 3) return w + (3 - local);
        if (local > 12) {
            // High offsets move back to offset 12, so a local offset of 14 moves the column back
            // by 2; offsets 3 to 12 pass unchanged.
            return w - (local - 12);
        }
        return w;
    }

    private static long xzKey(int wx, int wz) {
        // x fills the high 32 bits and z the low 32; masking z stops a negative z from
        // sign-extending over x. For example, (0, -3) packs to 0x00000000FFFFFFFD, and (int)(k >>
        // 32) and (int) k read both values back.
        return ((long) wx << 32) | (wz & 0xFFFFFFFFL);
    }

    /**
     * Example: -3 masked to 26 bits is 0x3FFFFFD; bit 25 is set, so the top six bits are filled
     * back in, giving 0xFFFFFFFD, which is -3.
     */
    private static int signExtend26(int v) {
        // Restores the sign of a 26-bit packed coordinate.
        return (v & 0x2000000) != 0 ? v | 0xFC000000 : v;
    }

    private static long cellKey(int wx, int wy, int wz) {
        // Packs x into bits 38-63, z into bits 12-37 and y into bits 0-11, so x and z round-trip
        // only within [-2^25, 2^25 - 1] and y only within 0 to 4095; values outside those ranges
        // wrap into them.
        return ((long) (wx & 0x3FFFFFF) << 38)
                | ((long) (wz & 0x3FFFFFF) << 12)
                | (wy & 0xFFF);
    }

    public List<Stamp> getStamps() { return stamps; }

    /** The note cube at a world cell, if any — does NOT lift it. */
    public Note noteAt(int wx, int wy, int wz) {
        // Each relocation map is scanned linearly, and the first match in insertion order wins; an
        // exact-cell hit needs the same y, while a column hit matches at any height.
        long cell = cellKey(wx, wy, wz);
        for (Map.Entry<String, Long> e : moved.entrySet()) {
            if (e.getValue() == cell) return NOTES.get(e.getKey());
        }
        long column = xzKey(wx, wz);
        for (Map.Entry<String, Long> e : movedColumn.entrySet()) {
            if (e.getValue() == column) return NOTES.get(e.getKey());
        }
        String id = byXz.get(column);
        // Once a seeded note is carried or relocated, its original column reports nothing.
        if (id == null || lifted.contains(id)
                || moved.containsKey(id) || movedColumn.containsKey(id)) return null;
        return NOTES.get(id);
    }

    /** Lift the note at a cell; a lifted note is no longer found there. */
    public String liftNoteAt(int wx, int wy, int wz) {
        Note n = noteAt(wx, wy, wz);
        // Returns null and changes nothing when no note is at the cell.
        if (n == null) return null;
        // With both relocations dropped and the id in lifted, every branch of noteAt now misses
        // this note.
        moved.remove(n.id);
        movedColumn.remove(n.id);
        lifted.add(n.id);
        return n.id;
    }

    /** Puts a carried note down at this cell. */
    public void placeNote(String id, int wx, int wy, int wz) {
        // Clears the held and column-only state so the exact cell alone decides where the note is;
        // the id is not checked against the note table or the held set.
        lifted.remove(id);
        movedColumn.remove(id);
        moved.put(id, cellKey(wx, wy, wz));
    }

    /** Relocations: "id:x:y:z", "id:x:z", or "id:held". */
    public List<String> exportPlacementOverrides() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : moved.entrySet()) {
            long k = e.getValue();
            // Unpacks cellKey: x and z come out as raw 26-bit fields and are sign-extended below,
            // while y is written unsigned.
            int wx = (int) (k >> 38) & 0x3FFFFFF;
            int wz = (int) (k >> 12) & 0x3FFFFFF;
            int wy = (int) (k & 0xFFF);
            // The fields are written as x:y:z, the same order restorePlacementOverrides passes to
            // cellKey.
            out.add(e.getKey() + ":" + signExtend26(wx)
                    + ":" + wy + ":" + signExtend26(wz));
        }
        for (Map.Entry<String, Long> e : movedColumn.entrySet()) {
            long k = e.getValue();
            // The high and low halves of xzKey give x and z back directly, since each holds a full
            // int.
            out.add(e.getKey() + ":" + (int) (k >> 32) + ":" + (int) k);
        }
        // Held ids come out in no fixed order, since lifted is a HashSet rather than a
        // LinkedHashMap.
        for (String id : lifted) out.add(id + ":held");
        return out;
    }

    public void restorePlacementOverrides(List<String> entries) {
        if (entries == null) return;
        for (String s : entries) {
            // Splitting on ':' relies on ids holding no colon; negative coordinates such as "-3"
            // survive the split.
            String[] p = s.split(":");
            // The part count picks the shape: 2 parts with "held" means carried, 4 means an exact
            // cell, 3 means a column. Anything else is skipped, and a malformed number throws
            // NumberFormatException. Entries are added to the current state without clearing it.
            if (p.length == 2 && "held".equals(p[1])) lifted.add(p[0]);
            else if (p.length == 4) {
                moved.put(p[0], cellKey(Integer.parseInt(p[1]),
                        Integer.parseInt(p[2]), Integer.parseInt(p[3])));
            } else if (p.length == 3) {
                movedColumn.put(p[0], xzKey(Integer.parseInt(p[1]), Integer.parseInt(p[2])));
            }
        }
    }

    public static Note byId(String id) { return NOTES.get(id); }
    /**
     * Returns a new list in authoring order, so changing it leaves the table untouched.
     */
    public static List<Note> allNotes() { return new ArrayList<>(NOTES.values()); }

    /** @return true the FIRST time this note is read. */
    public boolean markRead(String id) { return readIds.add(id); }
    public boolean isRead(String id) { return readIds.contains(id); }
    /**
     * A copy, in no fixed order.
     */
    public List<String> getReadIds() { return new ArrayList<>(readIds); }

    /** Number of this registry's authored notes read so far. */
    public int authoredReadCount() {
        int n = 0;
        // Counts only ids present in the note table, so stray restored ids don't raise the count.
        for (String id : NOTES.keySet()) if (readIds.contains(id)) n++;
        return n;
    }

    public void restoreReadIds(List<String> ids) {
        // Adds to the ids already read instead of replacing them; null is ignored.
        if (ids != null) readIds.addAll(ids);
    }
}
