/*
 * Builds the game's block registry during class initialization. Each static field and static block
 * passes a new block to register, which gives it the next numeric id and indexes it by name, so
 * the textual order of the declarations fixes every id. Helper factories build families of timber
 * shell pieces, roof courses, panels, braces and ladders that differ only in axis, face or offset.
 * After the last registration, assignSheetRegions groups blocks by atlas path and tells each block
 * its region on one shared sheet. Callers then look blocks up with byId or byName, and init only
 * forces the class to initialize.
 */
package mygame.blocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import mygame.farm.CropSpec;
import mygame.farm.VesselKind;
import mygame.ring.Beast;

public final class Blocks {

    /** The air block is not a registered block — id 0 simply means "empty". */
    public static final short AIR_ID = 0;

    /**
     * Indexed by numeric id: an entry's position equals the id register gave it, so byId is a
     * plain list lookup. Position 0 holds null.
     */
    private static final List<Block> BY_ID = new ArrayList<>();
    /**
     * Holds current registry names only; retired names live in LEGACY_NAMES. register rejects any
     * name already present here.
     */
    private static final Map<String, Block> BY_NAME = new HashMap<>();

    // Slot 0 stays empty so registered ids start at 1.
    static { BY_ID.add(null); }

    // --- The block types. Registration order fixes the numeric ids. ---
    public static final DeepstoneBlock DEEPSTONE = register(new DeepstoneBlock());
    /**
     * Java runs these initializers top to bottom, so DEEPSTONE, the first registered, gets id 1
     * and ROCK gets id 2. Inserting or moving a declaration shifts the id of every block after it.
     */
    public static final RockBlock ROCK = register(new RockBlock());
    public static final CoalOreBlock COAL_ORE = register(new CoalOreBlock());
    public static final CopperOreBlock COPPER_ORE = register(new CopperOreBlock());
    public static final SoilBlock SOIL = register(new SoilBlock());
    public static final MudBlock MUD = register(new MudBlock());
    public static final MudBrickBlock MUD_BRICK = register(new MudBrickBlock());
    public static final SandBlock SAND = register(new SandBlock());
    public static final GypsumBlock GYPSUM = register(new GypsumBlock());
    public static final GypsumOreBlock GYPSUM_ORE = register(new GypsumOreBlock());
    public static final LogBlock LOG = register(new LogBlock());
    public static final LeafBlock LEAF = register(new LeafBlock());
    public static final YoungLeafBlock YOUNG_LEAF = register(new YoungLeafBlock());
    public static final WoodPostBlock WOOD_POST = register(new WoodPostBlock());
    public static final ShortGrassBlock SHORT_GRASS = register(new ShortGrassBlock());
    public static final SaplingBlock SAPLING = register(new SaplingBlock());
    public static final TallGrassBlock TALL_GRASS = register(new TallGrassBlock());
    public static final VineBlock VINE = register(new VineBlock());
    public static final RedFlowerBlock RED_FLOWER = register(new RedFlowerBlock());
    public static final YellowFlowerBlock YELLOW_FLOWER = register(new YellowFlowerBlock());
    public static final PaleLogBlock PALE_LOG = register(new PaleLogBlock());
    public static final NeedleBlock NEEDLE = register(new NeedleBlock());
    public static final PaleLeafBlock PALE_LEAF = register(new PaleLeafBlock());
    // Chipboard panels, one per face they cover.
    public static final ChipboardPanelBlock CHIPBOARD_FLOOR = register(new ChipboardPanelBlock("chipboardFloor", 2));
    public static final ChipboardPanelBlock CHIPBOARD_CEILING = register(new ChipboardPanelBlock("chipboardCeiling", 3));
    /**
     * Face numbers, read off these names: 0 NegX, 1 PosX, 2 floor, 3 ceiling, 4 NegZ, 5 PosZ. The
     * beam, wall, panel, brace and ladder helpers below pass face numbers from the same set.
     */
    public static final ChipboardPanelBlock CHIPBOARD_WALL_NEG_X = register(new ChipboardPanelBlock("chipboardWallNegX", 0));
    public static final ChipboardPanelBlock CHIPBOARD_WALL_POS_X = register(new ChipboardPanelBlock("chipboardWallPosX", 1));
    public static final ChipboardPanelBlock CHIPBOARD_WALL_NEG_Z = register(new ChipboardPanelBlock("chipboardWallNegZ", 4));
    public static final ChipboardPanelBlock CHIPBOARD_WALL_POS_Z = register(new ChipboardPanelBlock("chipboardWallPosZ", 5));
    public static final CactusBlock CACTUS = register(new CactusBlock());
    public static final WoodWorkbenchBlock WORKBENCH = register(new WoodWorkbenchBlock());
    public static final CampfireBlock CAMPFIRE = register(new CampfireBlock());
    public static final TorchBlock TORCH = register(new TorchBlock());
    public static final LanternBlock LANTERN = register(new LanternBlock());
    public static final KilnBlock KILN = register(new KilnBlock());
    /**
     * NOTE and NOTE_READ share a class and differ only in name and the boolean flag, so each gets
     * its own id.
     */
    public static final NoteBlock NOTE = register(new NoteBlock("note", false));
    // The already-read form of NOTE.
    public static final NoteBlock NOTE_READ = register(new NoteBlock("note_read", true));
    public static final WaterBlock WATER = register(new WaterBlock());
    public static final ChestBlock CHEST = register(new ChestBlock());

    // Compost bin, one block per fill stage.
    public static final CompostBinBlock COMPOST_BIN = register(new CompostBinBlock("compostBin", 0));
    /**
     * The trailing number is the fill stage, running from 0 for the bare bin up to 3 for the ready
     * bin.
     */
    public static final CompostBinBlock COMPOST_BIN_PART = register(new CompostBinBlock("compostBinPart", 1));
    public static final CompostBinBlock COMPOST_BIN_WORKING = register(new CompostBinBlock("compostBinWorking", 2));
    public static final CompostBinBlock COMPOST_BIN_READY = register(new CompostBinBlock("compostBinReady", 3));
    public static final SmelterBlock SMELTER = register(new SmelterBlock());
    public static final CastingTableBlock CASTING_TABLE = register(new CastingTableBlock());
    public static final GlassBlock GLASS = register(new GlassBlock());
    // Furnishings — box-shaped blocks, one per facing.
    public static final BoxShapeBlock TIMBER_TABLE_X = register(furnishing("timberTable", "X", 0));
    /**
     * Each furnishing() call rotates the family's box shapes by its quarter turns. The two tables
     * differ only by one turn and by the pose appended to the name.
     */
    public static final BoxShapeBlock TIMBER_TABLE_Z = register(furnishing("timberTable", "Z", 1));
    public static final BoxShapeBlock TIMBER_BENCH_X = register(furnishing("timberBench", "X", 0));
    public static final BoxShapeBlock TIMBER_BENCH_Z = register(furnishing("timberBench", "Z", 1));
    public static final BoxShapeBlock TIMBER_SHELF_NEG_Z = register(furnishing("timberShelf", "NegZ", 0));
    public static final BoxShapeBlock TIMBER_SHELF_POS_X = register(furnishing("timberShelf", "PosX", 1));
    public static final BoxShapeBlock TIMBER_SHELF_POS_Z = register(furnishing("timberShelf", "PosZ", 2));
    public static final BoxShapeBlock TIMBER_SHELF_NEG_X = register(furnishing("timberShelf", "NegX", 3));
    public static final BreweryBlock BREWERY = register(new BreweryBlock("brewery", 0));
    /**
     * The brewery variants pass facings 0 to 3, and BREWERY itself is facing 0.
     */
    public static final BreweryBlock BREWERY_WEST = register(new BreweryBlock("breweryWest", 1));
    public static final BreweryBlock BREWERY_NORTH = register(new BreweryBlock("breweryNorth", 2));
    public static final BreweryBlock BREWERY_EAST = register(new BreweryBlock("breweryEast", 3));

    public static final TinOreBlock TIN_ORE = register(new TinOreBlock());
    public static final GildedRockBlock GILDED_ROCK = register(new GildedRockBlock());
    public static final BurningStumpBlock BURNING_STUMP = register(new BurningStumpBlock());
    public static final WoodFoundationBlock WOOD_FOUNDATION = register(new WoodFoundationBlock());
    public static final WoodStudBlock WOOD_STUD = register(new WoodStudBlock());
    public static final StoneHearthBlock STONE_HEARTH = register(new StoneHearthBlock());
    public static final CopperBrazierBlock COPPER_BRAZIER = register(new CopperBrazierBlock());
    public static final WoodPlankBlock WOOD_PLANK = register(new WoodPlankBlock());
    public static final BedrockBlock BEDROCK = register(new BedrockBlock());
    public static final WoodSlatBlock WOOD_SLAT = register(new WoodSlatBlock());
    // Wood doorways: open/shut, lower/upper half, X/Z axis, and flipped variants.
    public static final WoodDoorwayBlock WOOD_DOORWAY = register(new WoodDoorwayBlock("woodDoorway", true, false, true));
    /**
     * Matched against the names, the flags after the name are open, upper half and X axis. The
     * five-argument form adds a true flipped flag, so these sixteen names cover each combination
     * of the four flags once.
     */
    public static final WoodDoorwayBlock DOOR_UPPER = register(new WoodDoorwayBlock("woodDoorwayUpper", true, true, true));
    public static final WoodDoorwayBlock DOOR_Z = register(new WoodDoorwayBlock("woodDoorwayZ", true, false, false));
    public static final WoodDoorwayBlock DOOR_Z_UPPER = register(new WoodDoorwayBlock("woodDoorwayZUpper", true, true, false));
    public static final WoodDoorwayBlock DOOR_SHUT = register(new WoodDoorwayBlock("woodDoorShut", false, false, true));
    public static final WoodDoorwayBlock DOOR_SHUT_UPPER = register(new WoodDoorwayBlock("woodDoorShutUpper", false, true, true));
    public static final WoodDoorwayBlock DOOR_SHUT_Z = register(new WoodDoorwayBlock("woodDoorShutZ", false, false, false));
    public static final WoodDoorwayBlock DOOR_SHUT_Z_UPPER = register(new WoodDoorwayBlock("woodDoorShutZUpper", false, true, false));
    public static final WoodDoorwayBlock DOOR_FLIPPED = register(new WoodDoorwayBlock("woodDoorwayFlipped", true, false, true, true));
    public static final WoodDoorwayBlock DOOR_FLIPPED_UPPER = register(new WoodDoorwayBlock("woodDoorwayFlippedUpper", true, true, true, true));
    public static final WoodDoorwayBlock DOOR_Z_FLIPPED = register(new WoodDoorwayBlock("woodDoorwayZFlipped", true, false, false, true));
    public static final WoodDoorwayBlock DOOR_Z_FLIPPED_UPPER = register(new WoodDoorwayBlock("woodDoorwayZFlippedUpper", true, true, false, true));
    public static final WoodDoorwayBlock DOOR_SHUT_FLIPPED = register(new WoodDoorwayBlock("woodDoorShutFlipped", false, false, true, true));
    public static final WoodDoorwayBlock DOOR_SHUT_FLIPPED_UPPER = register(new WoodDoorwayBlock("woodDoorShutFlippedUpper", false, true, true, true));
    public static final WoodDoorwayBlock DOOR_SHUT_Z_FLIPPED = register(new WoodDoorwayBlock("woodDoorShutZFlipped", false, false, false, true));
    public static final WoodDoorwayBlock DOOR_SHUT_Z_FLIPPED_UPPER = register(new WoodDoorwayBlock("woodDoorShutZFlippedUpper", false, true, false, true));

    public static final TroddenSoilBlock TRODDEN_SOIL = register(new TroddenSoilBlock());
    public static final PebblePathBlock PEBBLE_PATH = register(new PebblePathBlock());
    public static final ScorchedEarthBlock SCORCHED_EARTH = register(new ScorchedEarthBlock());
    /** Tilled soil, poor or rich, at three moisture levels (dry, damp, wet). */
    public static final TilledSoilBlock TILLED_POOR = register(new TilledSoilBlock("tilledSoil", false));
    public static final TilledSoilBlock TILLED_RICH = register(new TilledSoilBlock("tilledSoilRich", true));
    /**
     * The two-argument form is the dry level. The extra 1 and 2 here give the damp and wet levels.
     */
    public static final TilledSoilBlock TILLED_POOR_DAMP = register(new TilledSoilBlock("tilledSoilDamp", false, 1));
    public static final TilledSoilBlock TILLED_RICH_DAMP = register(new TilledSoilBlock("tilledSoilRichDamp", true, 1));
    public static final TilledSoilBlock TILLED_POOR_WET = register(new TilledSoilBlock("tilledSoilWet", false, 2));
    public static final TilledSoilBlock TILLED_RICH_WET = register(new TilledSoilBlock("tilledSoilRichWet", true, 2));
    /** Water vessels: three kinds, three atlases, one class. */
    public static final WaterVesselBlock WATER_TANK = register(new WaterVesselBlock("waterTank", VesselKind.TANK, "Textures/Blocks/waterTankAtlas.png"));
    /**
     * Each vessel names its own atlas, so assignSheetRegions gives the three vessels separate
     * sheet regions even though they share a class.
     */
    public static final WaterVesselBlock WELL = register(new WaterVesselBlock("well", VesselKind.WELL, "Textures/Blocks/wellAtlas.png"));
    public static final WaterVesselBlock CISTERN = register(new WaterVesselBlock("cistern", VesselKind.CISTERN, "Textures/Blocks/cisternAtlas.png"));
    public static final ChannelBlock CHANNEL = register(new ChannelBlock());
    public static final ConduitBlock WATER_CONDUIT = register(new ConduitBlock());
    public static final FenceBlock FENCE = register(new FenceBlock());
    public static final SpikesBlock SPIKES = register(new SpikesBlock("spikes", false));
    /**
     * SPIKES and SPIKES_TOP differ only in name and the boolean flag.
     */
    public static final SpikesBlock SPIKES_TOP = register(new SpikesBlock("spikesTop", true));
    public static final RackBlock COOKING_RACK = register(new RackBlock());
    public static final SignBlock SIGN = register(new SignBlock());
    /** Signs for the other three facings. */
    public static final SignBlock SIGN_EAST = register(new SignBlock("signEast", 1));
    /**
     * SIGN uses the no-argument constructor, while these three pass facings 1, 2 and 3.
     */
    public static final SignBlock SIGN_SOUTH = register(new SignBlock("signSouth", 2));
    public static final SignBlock SIGN_WEST = register(new SignBlock("signWest", 3));
    /** The firelay family: nine unlit stages. */
    private static final FirelayBlock[] FIRELAYS = new FirelayBlock[9];
    static { for (int s = 1; s <= 9; s++) FIRELAYS[s - 1] = register(FirelayBlock.stage(s)); }
    /** The firelay for a stage, clamped to 1..9. */
    public static FirelayBlock firelay(int stage) { return FIRELAYS[Math.max(1, Math.min(9, stage)) - 1]; }
    /**
     * firelay clamps out-of-range stages instead of failing. Stage 0 or -4 yields the stage-1
     * block at index 0, and stage 12 yields stage 9 at index 8. FIRELAY_1 only aliases the array
     * entry, because registering the same block again would throw for a duplicate name.
     */
    public static final FirelayBlock FIRELAY_1 = FIRELAYS[0];
    /**
     * The burning firelay is registered right after the nine stages, so its id directly follows
     * the id of stage 9.
     */
    public static final FirelayBlock FIRELAY_LIT = register(FirelayBlock.burning());

    // --- Timber shell pieces ---
    private static final String LOG_ATLAS = "Textures/Blocks/logAtlas.png";
    /**
     * These are two-number tile positions in LOG_ATLAS. Beams pass BARK_TOP for the first two
     * tiles() slots and BARK_SIDE for the third.
     */
    private static final int[] BARK_SIDE = {0, 0};
    private static final int[] BARK_TOP  = {0, 1};
    /** Surface offset of a shell piece: low, middle or high. */
    public static final int OFF_LOW = -1, OFF_MID = 0, OFF_HIGH = 1;
    /** Shell insets {negative side, positive side} for an offset. */
    static int[] offsetInsets(int offset) {
        // Low puts the whole 6-unit inset on the positive side ({0, 6}), high puts it on the
        // negative side ({6, 0}), and mid splits it {3, 3}. Any other value falls through to mid,
        // so the two insets always sum to 6.
        return offset == OFF_LOW ? new int[]{0, 6} : offset == OFF_HIGH ? new int[]{6, 0} : new int[]{3, 3};
    }
    /**
     * Mid adds no suffix, so a mid piece keeps the bare name (timberBeamX) while its siblings
     * become timberBeamXLow and timberBeamXHigh. This keeps the three names distinct when register
     * checks them.
     */
    static String offsetSuffix(int offset) {
        return offset == OFF_LOW ? "Low" : offset == OFF_HIGH ? "High" : "";
    }

    /**
     * Mid-offset shorthand for the four-argument beam.
     */
    private static ShellPieceBlock beam(String name, boolean alongX, boolean hangsFromBelow) {
        return beam(name, alongX, hangsFromBelow, OFF_MID);
    }
    private static ShellPieceBlock beam(String name, boolean alongX, boolean hangsFromBelow, int offset) {
        // A beam along X gets its insets on faces 4 and 5, and a beam along Z gets them on faces 0
        // and 1.
        int negFace = alongX ? 4 : 0, posFace = alongX ? 5 : 1;
        int[] in = offsetInsets(offset);
        // The last shell() pair is (2, 6) for a joist and (3, 6) for a plate, after the side
        // insets from offsetInsets. Every beam, whatever its axis or offset, drops the same
        // timberBeam item.
        return ShellPieceBlock.piece(name + offsetSuffix(offset), LOG_ATLAS)
                .tiles(BARK_TOP, BARK_TOP, BARK_SIDE)
                .shell(negFace, in[0], posFace, in[1], hangsFromBelow ? 2 : 3, 6)
                .label(hangsFromBelow ? "joist — hangs under" : "plate — rests on")
                .breaks(1.0f).drops("timberBeam").build();
    }

    /**
     * Mid-offset beams and sills keep the bare names. The low and high variants below reuse these
     * stems and rely on offsetSuffix to stay unique.
     */
    public static final ShellPieceBlock TIMBER_BEAM_X = register(beam("timberBeamX", true, true));
    public static final ShellPieceBlock TIMBER_BEAM_Z = register(beam("timberBeamZ", false, true));
    public static final ShellPieceBlock TIMBER_SILL_X = register(beam("timberSillX", true, false));
    public static final ShellPieceBlock TIMBER_SILL_Z = register(beam("timberSillZ", false, false));
    public static final ShellPieceBlock TIMBER_BEAM_X_LOW = register(beam("timberBeamX", true, true, OFF_LOW));
    public static final ShellPieceBlock TIMBER_BEAM_X_HIGH = register(beam("timberBeamX", true, true, OFF_HIGH));
    public static final ShellPieceBlock TIMBER_BEAM_Z_LOW = register(beam("timberBeamZ", false, true, OFF_LOW));
    public static final ShellPieceBlock TIMBER_BEAM_Z_HIGH = register(beam("timberBeamZ", false, true, OFF_HIGH));
    public static final ShellPieceBlock TIMBER_SILL_X_LOW = register(beam("timberSillX", true, false, OFF_LOW));
    public static final ShellPieceBlock TIMBER_SILL_X_HIGH = register(beam("timberSillX", true, false, OFF_HIGH));
    public static final ShellPieceBlock TIMBER_SILL_Z_LOW = register(beam("timberSillZ", false, false, OFF_LOW));
    public static final ShellPieceBlock TIMBER_SILL_Z_HIGH = register(beam("timberSillZ", false, false, OFF_HIGH));
    /**
     * A single floor piece with no axis or offset variants. Apart from the roof courses, it is the
     * only shell piece here that calls blocksSky.
     */
    public static final ShellPieceBlock TIMBER_FLOOR = register(
            ShellPieceBlock.piece("timberFloor", "Textures/Blocks/woodFoundationAtlas.png")
                    .tiles(new int[]{1, 0}, new int[]{0, 0}, new int[]{0, 0})
                    .shell(3, 6).blocksSight().blocksSky()
                    .label("boards").breaks(0.9f).drops("timberFloor").build());

    private static ShellPieceBlock halfWall(String name, boolean alongX) {
        return halfWall(name, alongX, OFF_MID);
    }
    /**
     * Uses the same axis-to-face choice as beam. The extra shell() pair is (3, 4) for every half
     * wall, and every variant drops timberHalfWall.
     */
    private static ShellPieceBlock halfWall(String name, boolean alongX, int offset) {
        int negFace = alongX ? 4 : 0, posFace = alongX ? 5 : 1;
        int[] in = offsetInsets(offset);
        return ShellPieceBlock.piece(name + offsetSuffix(offset), "Textures/Blocks/woodWallAtlas.png")
                .tiles(new int[]{0, 0}, new int[]{0, 0}, new int[]{1, 0})
                .shell(negFace, in[0], posFace, in[1], 3, 4)
                .blocksSight().label("knee wall").breaks(1.0f).drops("timberHalfWall").build();
    }

    public static final ShellPieceBlock TIMBER_HALF_WALL = register(halfWall("timberHalfWall", true));
    public static final ShellPieceBlock TIMBER_HALF_WALL_Z = register(halfWall("timberHalfWallZ", false));
    public static final ShellPieceBlock TIMBER_HALF_WALL_LOW = register(halfWall("timberHalfWall", true, OFF_LOW));
    public static final ShellPieceBlock TIMBER_HALF_WALL_HIGH = register(halfWall("timberHalfWall", true, OFF_HIGH));
    public static final ShellPieceBlock TIMBER_HALF_WALL_Z_LOW = register(halfWall("timberHalfWallZ", false, OFF_LOW));
    public static final ShellPieceBlock TIMBER_HALF_WALL_Z_HIGH = register(halfWall("timberHalfWallZ", false, OFF_HIGH));

    /**
     * Unlike beam and halfWall, this has no mid-offset overload, so callers pass OFF_MID
     * explicitly. shell() gets only the two side insets, with no extra pair.
     */
    private static ShellPieceBlock fullWall(String name, boolean alongX, int offset) {
        int[] in = offsetInsets(offset);
        return ShellPieceBlock.piece(name + offsetSuffix(offset), "Textures/Blocks/woodWallAtlas.png")
                .tiles(new int[]{0, 0}, new int[]{0, 0}, new int[]{1, 0})
                .shell(alongX ? 4 : 0, in[0], alongX ? 5 : 1, in[1])
                .blocksSight().label("timber wall").breaks(1.4f)
                .drops("timberWall").build();
    }

    /**
     * The full walls pass 1.4 to breaks(), the highest value among the shell-piece helpers in this
     * class.
     */
    public static final ShellPieceBlock TIMBER_WALL = register(fullWall("timberWall", true, OFF_MID));
    public static final ShellPieceBlock TIMBER_WALL_LOW = register(fullWall("timberWall", true, OFF_LOW));
    public static final ShellPieceBlock TIMBER_WALL_HIGH = register(fullWall("timberWall", true, OFF_HIGH));
    public static final ShellPieceBlock TIMBER_WALL_Z = register(fullWall("timberWallZ", false, OFF_MID));
    public static final ShellPieceBlock TIMBER_WALL_Z_LOW = register(fullWall("timberWallZ", false, OFF_LOW));
    public static final ShellPieceBlock TIMBER_WALL_Z_HIGH = register(fullWall("timberWallZ", false, OFF_HIGH));

    // --- Sloped roof courses ---
    private static final String ROOF_ATLAS = "Textures/Blocks/woodRoofAtlas.png";
    /**
     * Builds one sloped course: up picks shell(2, 4) and the high label, otherwise shell(3, 4) and
     * the low label. Both heights of a family pass the same dropItem, so the slat courses drop one
     * item and the thatch courses drop another.
     */
    private static ShellPieceBlock course(String name, String atlas, int[] topBar, int[] sideBar, boolean up, String dropItem) {
        return ShellPieceBlock.piece(name, atlas).tiles(topBar, topBar, sideBar)
                .shell(up ? 2 : 3, 4)
                .slope().blocksSight().blocksSky()
                .label(up ? "roof course, high" : "roof course, low")
                .breaks(0.8f).drops(dropItem).build();
    }
    /**
     * Slat and thatch courses both go through course(), differing only in atlas, tile positions
     * and drop item.
     */
    public static final ShellPieceBlock SLAT_COURSE_LOW = register(
            course("slatCourseLow", ROOF_ATLAS, new int[]{1, 0}, new int[]{1, 1}, false, "slatCourse"));
    public static final ShellPieceBlock SLAT_COURSE_HIGH = register(
            course("slatCourseHigh", ROOF_ATLAS, new int[]{1, 0}, new int[]{1, 1}, true, "slatCourse"));
    /**
     * Sheet regions are assigned by path string alone, so any other block whose getAtlasPath
     * returns one of these paths shares that region.
     */
    private static final String STRAW_ATLAS = "Textures/Blocks/gypsumBlockAtlas.png";
    private static final String DAUB_ATLAS  = "Textures/Blocks/mudAtlas.png";
    private static final int[] STRAW_SIDE = {1, 0};
    private static final int[] STRAW_TOP  = {1, 1};
    private static final int[] DAUB_SIDE  = {1, 0};
    private static final int[] DAUB_TOP   = {1, 1};
    /**
     * The bale positions are the daub positions swapped, and the bale reads them from DAUB_ATLAS.
     */
    private static final int[] BALE_SIDE = {1, 1};
    private static final int[] BALE_TOP  = {1, 0};
    /**
     * Unlike the other tile constants, these are public. ladder() reads them against STRAW_ATLAS.
     */
    public static final int[] LADDER_SIDE = {1, 1};
    public static final int[] LADDER_TOP  = {1, 0};
    private static final float THATCH_BREAK = 0.9f;

    /**
     * Thatch and the straw bale both use THATCH_BREAK, while the daub wall passes 1.1 directly.
     */
    public static final KitCubeBlock THATCH = register(
            new KitCubeBlock("thatch", STRAW_ATLAS, STRAW_TOP, STRAW_TOP, STRAW_SIDE, THATCH_BREAK));
    public static final ShellPieceBlock THATCH_COURSE_LOW = register(
            course("thatchCourseLow", STRAW_ATLAS, STRAW_TOP, STRAW_SIDE, false, "thatchCourse"));
    public static final ShellPieceBlock THATCH_COURSE_HIGH = register(
            course("thatchCourseHigh", STRAW_ATLAS, STRAW_TOP, STRAW_SIDE, true, "thatchCourse"));
    public static final KitCubeBlock STRAW_BALE = register(
            new KitCubeBlock("strawBale", DAUB_ATLAS, BALE_TOP, BALE_TOP, BALE_SIDE, THATCH_BREAK));
    public static final KitCubeBlock DAUB_WALL = register(
            new KitCubeBlock("daubWall", DAUB_ATLAS, DAUB_TOP, DAUB_TOP, DAUB_SIDE, 1.1f));

    /** Daub panels along X or Z, with low and high offset variants. */
    public static final ShellPieceBlock DAUB_PANEL_X = register(panel("daubPanelX", true));
    /**
     * panel() is declared further down. Java lets static methods be called before their textual
     * declaration, unlike static fields.
     */
    public static final ShellPieceBlock DAUB_PANEL_Z = register(panel("daubPanelZ", false));
    public static final ShellPieceBlock DAUB_PANEL_X_LOW = register(panel("daubPanelX", true, OFF_LOW));
    public static final ShellPieceBlock DAUB_PANEL_X_HIGH = register(panel("daubPanelX", true, OFF_HIGH));
    public static final ShellPieceBlock DAUB_PANEL_Z_LOW = register(panel("daubPanelZ", false, OFF_LOW));
    public static final ShellPieceBlock DAUB_PANEL_Z_HIGH = register(panel("daubPanelZ", false, OFF_HIGH));

    private static ShellPieceBlock panel(String name, boolean alongX) {
        return panel(name, alongX, OFF_MID);
    }
    /**
     * Uses the same side-inset scheme as fullWall, with the daub atlas and tiles. Every offset
     * drops daubPanel.
     */
    private static ShellPieceBlock panel(String name, boolean alongX, int offset) {
        int negFace = alongX ? 4 : 0, posFace = alongX ? 5 : 1;
        int[] in = offsetInsets(offset);
        return ShellPieceBlock.piece(name + offsetSuffix(offset), DAUB_ATLAS)
                .tiles(DAUB_TOP, DAUB_TOP, DAUB_SIDE)
                .shell(negFace, in[0], posFace, in[1])
                .blocksSight().label("daub panel").breaks(0.9f).drops("daubPanel").build();
    }

    /** Timber braces, one per foot face. */
    public static final TimberBraceBlock BRACE_NEG_X = register(new TimberBraceBlock("timberBraceNegX", 0));
    /**
     * Foot faces 0, 1, 4 and 5 are the four side faces in the numbering above. These mid braces
     * become column 1 of BRACES.
     */
    public static final TimberBraceBlock BRACE_POS_X = register(new TimberBraceBlock("timberBracePosX", 1));
    public static final TimberBraceBlock BRACE_NEG_Z = register(new TimberBraceBlock("timberBraceNegZ", 4));
    public static final TimberBraceBlock BRACE_POS_Z = register(new TimberBraceBlock("timberBracePosZ", 5));
    /** Offset variants: [footFace index][0=low,1=mid,2=high]. Mid is the BRACE_* block itself. */
    private static final TimberBraceBlock[][] BRACES = new TimberBraceBlock[4][3];
    static {
        // This block must follow the four BRACE_* fields. Static initializers run in textual
        // order, so placed earlier, mids would hold null.
        int[] faces = {0, 1, 4, 5};
        String[] stems = {"timberBraceNegX", "timberBracePosX", "timberBraceNegZ", "timberBracePosZ"};
        TimberBraceBlock[] mids = {BRACE_NEG_X, BRACE_POS_X, BRACE_NEG_Z, BRACE_POS_Z};
        for (int i = 0; i < 4; i++) {
            // Only the low and high variants are created here. The mid slot reuses the block
            // already registered above instead of building a third one.
            BRACES[i][0] = register(new TimberBraceBlock(stems[i], faces[i], OFF_LOW));
            BRACES[i][1] = mids[i];
            BRACES[i][2] = register(new TimberBraceBlock(stems[i], faces[i], OFF_HIGH));
        }
    }

    /** Timber ladders, one per mount face. */
    public static final ShellPieceBlock LADDER_NEG_X = register(ladder("timberLadderNegX", 0));
    public static final ShellPieceBlock LADDER_POS_X = register(ladder("timberLadderPosX", 1));
    public static final ShellPieceBlock LADDER_NEG_Z = register(ladder("timberLadderNegZ", 4));
    public static final ShellPieceBlock LADDER_POS_Z = register(ladder("timberLadderPosZ", 5));

    /**
     * mountFace ^ 1 flips the lowest bit and so picks the other face of the pair: 0 gives 1, 1
     * gives 0, 4 gives 5 and 5 gives 4. The piece is marked not solid.
     */
    private static ShellPieceBlock ladder(String name, int mountFace) {
        return ShellPieceBlock.piece(name, STRAW_ATLAS)
                .tiles(LADDER_TOP, LADDER_TOP, LADDER_SIDE)
                .shell(mountFace ^ 1, 7).mountedOn(mountFace).notSolid()
                .label("ladder").breaks(0.7f).drops("timberLadder").build();
    }
    /** The ladder piece for a wall face (faces 0/1/4/5). */
    public static ShellPieceBlock ladderOn(int mountFace) {
        // Any face other than 0, 1 or 4, including 2 and 3, falls to the default and returns
        // LADDER_POS_Z.
        switch (mountFace) {
            case 0:  return LADDER_NEG_X;
            case 1:  return LADDER_POS_X;
            case 4:  return LADDER_NEG_Z;
            default: return LADDER_POS_Z;
        }
    }
    /**
     * Compares by identity against the four registered ladder instances.
     */
    public static boolean isLadder(Block b) {
        return b == LADDER_NEG_X || b == LADDER_POS_X || b == LADDER_NEG_Z || b == LADDER_POS_Z;
    }

    /** The brace block for a foot face (0/1/4/5 = NegX/PosX/NegZ/PosZ) and offset. */
    public static TimberBraceBlock brace(int footFace, int offset) {
        // The face maps 0 to 0, 1 to 1, 4 to 2 and anything else to 3, and offset + 1 turns
        // OFF_LOW, OFF_MID and OFF_HIGH into 0, 1 and 2. For example, brace(4, OFF_HIGH) reads
        // BRACES[2][2]. An offset outside -1..1 gives an index outside 0..2 and throws
        // ArrayIndexOutOfBoundsException.
        return BRACES[footFace == 0 ? 0 : footFace == 1 ? 1 : footFace == 4 ? 2 : 3][offset + 1];
    }

    /** The brace block for a foot face, middle offset. */
    public static TimberBraceBlock brace(int footFace) {
        // Returns the mid brace, which is the same block as the matching BRACE_* field.
        return brace(footFace, OFF_MID);
    }

    public static final TroughBlock TROUGH = register(new TroughBlock());
    public static final TroughFullBlock TROUGH_FULL = register(new TroughFullBlock());
    public static final NestBoxBlock NEST_BOX = register(new NestBoxBlock());
    public static final StookBlock STOOK = register(new StookBlock());
    public static final VeinOreBlock IRON_ORE = register(new VeinOreBlock("ironOre", "ironOreBlock", 4, 2.8f, "Textures/Blocks/ironOreAtlas.png"));
    public static final VeinOreBlock NICKEL_ORE = register(new VeinOreBlock("nickelOre", "nickelOreBlock", 5, 3.2f, "Textures/Blocks/nickelOreAtlas.png"));
    public static final VeinOreBlock QUARTZ_ORE = register(new VeinOreBlock("quartzOre", "quartz", 5, 3.0f, "Textures/Blocks/quartzOreAtlas.png"));
    public static final VeinOreBlock SILVER_ORE = register(new VeinOreBlock("silverOre", "silverOreBlock", 6, 3.6f, "Textures/Blocks/silverOreAtlas.png"));
    /**
     * The plain altar stone passes null where the other three pass a string.
     */
    public static final AltarStoneBlock ALTAR_STONE = register(new AltarStoneBlock("altarStone", null));
    public static final AltarStoneBlock ALTAR_STONE_ROT_HEART = register(new AltarStoneBlock("altarStoneRotHeart", "rotHeart"));
    public static final AltarStoneBlock ALTAR_STONE_WARCHIEF_IRON = register(new AltarStoneBlock("altarStoneWarchiefIron", "warchiefIron"));
    public static final AltarStoneBlock ALTAR_STONE_COLDMOUTH_JAW = register(new AltarStoneBlock("altarStoneColdmouthJaw", "coldmouthJaw"));
    /**
     * One unfed and one fed headstone per Beast. The constructor takes no name argument, so
     * register accepts them only if the blocks produce distinct names from the beast and flag.
     */
    public static final HeadstoneBlock HEADSTONE_WOODROT = register(new HeadstoneBlock(Beast.WOODROT, false));
    public static final HeadstoneBlock HEADSTONE_WOODROT_FED = register(new HeadstoneBlock(Beast.WOODROT, true));
    public static final HeadstoneBlock HEADSTONE_WARCHIEF = register(new HeadstoneBlock(Beast.WARCHIEF, false));
    public static final HeadstoneBlock HEADSTONE_WARCHIEF_FED = register(new HeadstoneBlock(Beast.WARCHIEF, true));
    public static final HeadstoneBlock HEADSTONE_COLDMOUTH = register(new HeadstoneBlock(Beast.COLDMOUTH, false));
    public static final HeadstoneBlock HEADSTONE_COLDMOUTH_FED = register(new HeadstoneBlock(Beast.COLDMOUTH, true));
    public static final HeadstoneBlock HEADSTONE_COLOSSUS = register(new HeadstoneBlock(Beast.COLOSSUS, false));
    public static final HeadstoneBlock HEADSTONE_COLOSSUS_FED = register(new HeadstoneBlock(Beast.COLOSSUS, true));

    // Crop blocks, three growth stages per crop; wheat is registered later.
    static {
        // Each non-wheat crop gets CropBlock.STAGES consecutive ids, in CropSpec.values() order.
        // Wheat is skipped here and registered after the beds, so its ids come after theirs.
        // Adding a CropSpec constant shifts every id registered after this loop.
        for (CropSpec crop : CropSpec.values())
            if (crop != CropSpec.WHEAT)
                for (int s = 0; s < CropBlock.STAGES; s++) register(new CropBlock(crop, s));
    }

    // --- The water family: source, falling, and flow levels 1..7. ---
    public static final WaterBlock WATER_SOURCE = register(new WaterBlock("waterSource", 0, false, false));
    /**
     * Source and falling water both pass level 0, and the two boolean flags tell them apart.
     */
    public static final WaterBlock WATER_FALLING = register(new WaterBlock("waterFalling", 0, true, false));
    private static final WaterBlock[] FLOWING_WATER = new WaterBlock[7];
    static {
        // FLOWING_WATER[level - 1] holds the block for each level from 1 to 7, registered in level
        // order so their ids are consecutive.
        for (int level = 1; level <= 7; level++)
            FLOWING_WATER[level - 1] = register(new WaterBlock("waterFlow" + level, level, false, false));
    }

    /**
     * For example, level 3 returns FLOWING_WATER[2]. Level 0 or 8 throws instead of clamping as
     * firelay does.
     */
    public static WaterBlock flowingWater(int level) {
        if (level >= 1 && level <= 7) {
            return FLOWING_WATER[level - 1];
        }
        throw new IllegalArgumentException("Water flow level must be 1..7");
    }

    // --- Beds: four facings, foot and head. ---
    public static final BedBlock[] BED_FEET = createBeds(false);
    /**
     * Feet are built first, so the four foot blocks take ids before the four heads.
     */
    public static final BedBlock[] BED_HEADS = createBeds(true);

    private static BedBlock[] createBeds(boolean head) {
        BedBlock[] beds = new BedBlock[4];
        // turn 0..3 gives the four facings. register is called inside the helper, so each array
        // element already has its id when returned.
        for (int turn = 0; turn < 4; turn++) beds[turn] = register(new BedBlock(turn, head));
        return beds;
    }

    static { for (int s = 0; s < CropBlock.STAGES; s++) register(new CropBlock(CropSpec.WHEAT, s)); }
    /**
     * Path of the shared sheet whose layout assignSheetRegions computes.
     */
    public static final String SHEET_PATH = "Textures/Blocks/atlas.png";

    /** The sheet layout, computed once all blocks are registered. */
    private static AtlasLayout atlasLayout;

    static { assignSheetRegions(); }

    /** The shared sheet layout. */
    public static AtlasLayout atlasLayout() {
        // Null until Blocks finishes initializing, since the last static block sets it.
        return atlasLayout;
    }

    /** Gives each distinct atlas path its own region on the shared sheet, in sorted path
     *  order; water and glass blocks all get region (0, 0). */
    private static void assignSheetRegions() {
        // TreeSet both drops duplicate paths and sorts them, so region numbers depend only on the
        // set of paths, not on registration order. For example, with three paths sorting as a, b
        // and c, the regions are 0, 1 and 2, and every block naming b gets region 1.
        TreeSet<String> paths = new TreeSet<>();
        for (Block b : BY_ID)
            if (b != null && !(b instanceof WaterBlock) && !(b instanceof GlassBlock))
                paths.add(b.getAtlasPath());
        // Sized from the distinct paths alone, because water and glass are left out of the set.
        atlasLayout = AtlasLayout.forRegions(paths.size());
        Map<String, Integer> regionByPath = new HashMap<>();
        int next = 0;
        for (String p : paths) regionByPath.put(p, next++);
        for (Block b : BY_ID) {
            if (b == null) continue;
            // Water and glass blocks take (0, 0) directly instead of a layout lookup.
            if (b instanceof WaterBlock || b instanceof GlassBlock) { b.assignSheetRegion(0, 0); continue; }
            // Every block reaching this line had its path added in the first pass, so this lookup
            // finds an entry.
            int region = regionByPath.get(b.getAtlasPath());
            b.assignSheetRegion(atlasLayout.u(region), atlasLayout.v(region));
        }
    }

    /**
     * Blocks has no instances; everything here is static.
     */
    private Blocks() {
    }

    /**
     * The id is the list size before adding, so ids run 1, 2, 3 and so on after the null in slot
     * 0. The duplicate check runs first, so a rejected block leaves both BY_ID and BY_NAME
     * unchanged.
     */
    private static <T extends Block> T register(T block) {
        if (BY_NAME.containsKey(block.getName())) {
            throw new IllegalStateException("Duplicate block name: " + block.getName());
        }
        block.assignNumericId((short) BY_ID.size());
        BY_ID.add(block);
        BY_NAME.put(block.getName(), block);
        return block;
    }

    /** Box-shaped furnishing named family + pose, rotated by the given quarter turns. */
    private static BoxShapeBlock furnishing(String family, String pose, int turns) {
        // The regex puts a space before each capital that follows a lowercase letter. Family
        // timberShelf with pose NegZ gives the label "timber Shelf - NegZ" and the name
        // timberShelfNegZ.
        String label = family.replaceAll("([a-z])([A-Z])", "$1 $2") + " - " + pose;
        // The family string is passed apart from the name, so the variants of one furnishing share
        // it while their names stay distinct.
        return new BoxShapeBlock(family + pose, family, label, FurnitureShapes.boxes(family, turns));
    }

    /** No-op: calling it makes the static registration run. */
    public static void init() {
    }

    public static Block byId(short id) {
        // Returns null for AIR_ID, for negative ids and for ids past the last registered block. Id
        // 0 is excluded by the id > 0 test.
        return id > 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
    }

    public static Block byName(String name) {
        Block block = BY_NAME.get(name);
        // A current name always wins, and the legacy table is consulted only when no registered
        // block has that name. If the name is in neither map, the second lookup repeats the first
        // and returns null.
        if (block != null) return block;
        // A retired name answers to the block that replaced it.
        return BY_NAME.get(LEGACY_NAMES.getOrDefault(name, name));
    }
    /** Retired names → current registry names. */
    private static final Map<String, String> LEGACY_NAMES = Map.of(
            "woodWall", "woodPlank",
            "woodRoof", "woodSlat");
}
