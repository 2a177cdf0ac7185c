/*
 * Builds every item of the game once, as public static final fields of a holder that cannot be
 * instantiated, and exposes each by constant name. The JVM runs the field initialisers top to
 * bottom the first time the class is initialised, so the first read of one of these fields or a
 * call to the empty init() constructs every item in declaration order. Many fields call a
 * dedicated no-argument item class. The rest reuse shared classes such as ForgeItem,
 * MetalToolItem, FertilizerItem, FurnitureItem and ArmorPieceItem, passing an id string plus
 * blocks, counts, stats, tints or description text. Note pages are generated from NoteRegistry
 * during the same initialisation, and notePage looks one up again through Item.getByName using a
 * "note-" prefix.
 */
package mygame.items;

import com.jme3.math.ColorRGBA;

import java.util.ArrayList;
import java.util.List;

import mygame.blocks.Blocks;
import mygame.farm.CropSpec;
import mygame.farm.VesselKind;
import mygame.lore.NoteRegistry;
import mygame.ring.Beast;

/**
 * Holds the singleton instances of every {@link Item}.
 */
public final class Items {

    /**
     * Fields initialise in the order written, so each constructor below runs once per class load.
     * If any one of them throws, initialisation of the whole holder fails with
     * ExceptionInInitializerError, and later accesses to Items throw NoClassDefFoundError.
     */
    public static final CopperItem COPPER = new CopperItem();
    public static final CoalItem COAL = new CoalItem();
    public static final GypsumBlockItem GYPSUM_BLOCK = new GypsumBlockItem();
    public static final GypsumOreItem GYPSUM_ORE = new GypsumOreItem();
    public static final LogItem LOG = new LogItem();
    public static final MudBrickItem MUD_BRICK = new MudBrickItem();
    public static final MudItem MUD = new MudItem();
    public static final RockItem ROCK = new RockItem();
    public static final SandItem SAND = new SandItem();
    public static final SoilItem SOIL = new SoilItem();
    public static final GildedGemItem GILDED_GEM = new GildedGemItem();
    public static final CoinItem COIN = new CoinItem();
    public static final MuttonItem MUTTON = new MuttonItem();
    public static final WoolItem WOOL = new WoolItem();
    public static final StickItem STICK = new StickItem();
    public static final GravelItem GRAVEL = new GravelItem();
    public static final FlintItem FLINT = new FlintItem();
    public static final ChipboardItem CHIPBOARD = new ChipboardItem();
    public static final TorchItem TORCH = new TorchItem();
    public static final LanternItem LANTERN = new LanternItem();
    public static final CampfireItem CAMPFIRE = new CampfireItem();
    public static final KilnItem KILN = new KilnItem();
    public static final CookedMuttonItem COOKED_MUTTON = new CookedMuttonItem();
    public static final OryxHideItem ORYX_HIDE = new OryxHideItem();
    public static final LeatherArmorItem LEATHER_ARMOR = new LeatherArmorItem();
    public static final CopperArmorItem COPPER_ARMOR = new CopperArmorItem();
    public static final WarchiefIronItem WARCHIEF_IRON = new WarchiefIronItem();
    public static final RawBoarMeatItem RAW_BOAR_MEAT = new RawBoarMeatItem();
    public static final CookedBoarMeatItem COOKED_BOAR_MEAT = new CookedBoarMeatItem();
    public static final CopperIngotItem COPPER_INGOT = new CopperIngotItem();
    public static final CopperPickaxeItem COPPER_PICKAXE = new CopperPickaxeItem();
    public static final CopperSwordItem COPPER_SWORD = new CopperSwordItem();
    public static final WoodenPickaxeItem WOODEN_PICKAXE = new WoodenPickaxeItem();

    public static final StonePickaxeItem STONE_PICKAXE = new StonePickaxeItem();

    public static final StoneSwordItem STONE_SWORD = new StoneSwordItem();

    public static final CactusItem CACTUS = new CactusItem();

    public static final ChestItem CHEST = new ChestItem();

    public static final SmelterItem SMELTER = new SmelterItem();

    /**
     * Tin and its ingot sit beside BRONZE_INGOT, and each has its own class. The later iron,
     * nickel, steel and silver ingots are plain ForgeItem instances instead.
     */
    public static final TinItem TIN = new TinItem();
    public static final TinIngotItem TIN_INGOT = new TinIngotItem();
    public static final BronzeIngotItem BRONZE_INGOT = new BronzeIngotItem();

    public static final GildedRockItem GILDED_ROCK = new GildedRockItem();

    public static final BurningStumpItem BURNING_STUMP = new BurningStumpItem();

    public static final WoodFoundationItem WOOD_FOUNDATION = new WoodFoundationItem();
    public static final WoodStudItem WOOD_STUD = new WoodStudItem();
    public static final WorkbenchItem WORKBENCH = new WorkbenchItem();

    public static final BoneItem BONE = new BoneItem();

    public static final KindlingItem KINDLING = new KindlingItem();

    public static final FlintAxeItem FLINT_AXE = new FlintAxeItem();

    public static final WoodSpearItem WOOD_SPEAR = new WoodSpearItem();

    public static final RotHeartItem ROT_HEART = new RotHeartItem();

    /** Trophy heads, one per beast. */
    public static final BeastHeadItem WOODROT_HEAD = new BeastHeadItem(Beast.WOODROT);
    /**
     * Each head passes a Beast constant to one shared BeastHeadItem class. These fields cover
     * WOODROT, WARCHIEF, COLDMOUTH and COLOSSUS, so any other Beast value gets no head unless a
     * field is added here.
     */
    public static final BeastHeadItem WARCHIEF_HEAD = new BeastHeadItem(Beast.WARCHIEF);
    public static final BeastHeadItem COLDMOUTH_HEAD = new BeastHeadItem(Beast.COLDMOUTH);
    public static final BeastHeadItem COLOSSUS_HEAD = new BeastHeadItem(Beast.COLOSSUS);

    public static final StoneHearthItem STONE_HEARTH = new StoneHearthItem();

    public static final BronzePickaxeItem BRONZE_PICKAXE = new BronzePickaxeItem();

    public static final BronzeSwordItem BRONZE_SWORD = new BronzeSwordItem();

    public static final BronzeAxeItem BRONZE_AXE = new BronzeAxeItem();

    public static final BronzeArmorItem BRONZE_ARMOR = new BronzeArmorItem();

    /**
     * ForgeItem is used in three constructor shapes here: id and description only, id with an int
     * count, and id with a block from Blocks. Pick the shape by whether the item has a count or
     * places a block. Despite its name, it also serves non-forge items such as cordage and,
     * further down, animal blood.
     */
    public static final ForgeItem CORDAGE = new ForgeItem("cordage",
            "Twisted from vine or straw at the workbench.");
    /**
     * For the gypsum casts the int matches the count named in the text, six pours here and twelve
     * ingots for INGOT_CAST. The number and the description must therefore be changed together.
     */
    public static final ForgeItem PICK_CAST = new ForgeItem("pickCast", 6,
            "Fired from gypsum at the kiln; holds six pours.");
    public static final ForgeItem BLADE_CAST = new ForgeItem("bladeCast", 6,
            "Fired from gypsum at the kiln; holds six pours.");
    public static final ForgeItem AXE_CAST = new ForgeItem("axeCast", 6,
            "Fired from gypsum at the kiln; holds six pours.");
    /**
     * Each refractory cast carries double the count of its gypsum counterpart: 6 becomes 12 for
     * the pick, blade and axe casts, and INGOT_CAST's 12 becomes 24 below. Their descriptions name
     * no count.
     */
    public static final ForgeItem REFRACTORY_PICK_CAST = new ForgeItem("refractoryPickCast", 12,
            "Quartz-lined and fired at the kiln; made for molten steel.");
    public static final ForgeItem REFRACTORY_BLADE_CAST = new ForgeItem("refractoryBladeCast", 12,
            "Quartz-lined and fired at the kiln; made for molten steel.");
    public static final ForgeItem REFRACTORY_AXE_CAST = new ForgeItem("refractoryAxeCast", 12,
            "Quartz-lined and fired at the kiln; made for molten steel.");
    public static final ForgeItem INGOT_CAST = new ForgeItem("ingotCast", 12,
            "Fired from gypsum at the kiln; shapes twelve ordinary ingots.");
    public static final ForgeItem REFRACTORY_INGOT_CAST = new ForgeItem("refractoryIngotCast", 24,
            "Quartz-lined and fired at the kiln; shapes molten steel ingots.");
    /**
     * CASTING_TABLE and GLASS use the block form, tying each item to the Blocks constant it
     * passes.
     */
    public static final ForgeItem CASTING_TABLE = new ForgeItem("castingTable", Blocks.CASTING_TABLE,
            "Placed beside a smelter to hold casts and receive molten metal.");
    /** Clear building glass fired from sand in the kiln. */
    public static final ForgeItem GLASS = new ForgeItem("glassBlock", Blocks.GLASS,
            "Fired from sand in the kiln; clear building glass, never smelted ore.");
    /**
     * Tool heads use the two-argument form with no count or block. The copper texts name the
     * Casting Table, while the bronze, iron and steel texts name the cast kind, with the steel
     * heads pointing to the refractory casts.
     */
    public static final ForgeItem COPPER_PICK_HEAD = new ForgeItem("copperPickHead",
            "Poured at a smelter Casting Table in a Pick Cast.");
    public static final ForgeItem COPPER_BLADE_HEAD = new ForgeItem("copperBladeHead",
            "Poured at a smelter Casting Table in a Blade Cast.");
    public static final ForgeItem BRONZE_PICK_HEAD = new ForgeItem("bronzePickHead",
            "Poured at the smelter in a Pick Cast.");
    public static final ForgeItem BRONZE_AXE_HEAD = new ForgeItem("bronzeAxeHead",
            "Poured at the smelter in an Axe Cast.");
    public static final ForgeItem BRONZE_BLADE_HEAD = new ForgeItem("bronzeBladeHead",
            "Poured at the smelter in a Blade Cast.");
    public static final ForgeItem IRON_PICK_HEAD = new ForgeItem("ironPickHead",
            "Poured at the smelter in a Pick Cast.");
    public static final ForgeItem IRON_AXE_HEAD = new ForgeItem("ironAxeHead",
            "Poured at the smelter in an Axe Cast.");
    public static final ForgeItem IRON_BLADE_HEAD = new ForgeItem("ironBladeHead",
            "Poured at the smelter in a Blade Cast.");
    public static final ForgeItem STEEL_PICK_HEAD = new ForgeItem("steelPickHead",
            "Poured at the smelter in a Refractory Pick Cast.");
    public static final ForgeItem STEEL_AXE_HEAD = new ForgeItem("steelAxeHead",
            "Poured at the smelter in a Refractory Axe Cast.");
    public static final ForgeItem STEEL_BLADE_HEAD = new ForgeItem("steelBladeHead",
            "Poured at the smelter in a Refractory Blade Cast.");

    /** Deep ores and quartz. */
    public static final ForgeItem IRON_ORE = new ForgeItem("ironOreBlock", Blocks.IRON_ORE,
            "A deep seam that yields only to bronze.");
    /**
     * Each ore pairs an id with an ore block from Blocks. The descriptions set out a chain in
     * which iron ore yields to bronze, nickel to iron and silver to steel.
     */
    public static final ForgeItem NICKEL_ORE = new ForgeItem("nickelOreBlock", Blocks.NICKEL_ORE,
            "A dark deep seam that yields only to iron.");
    /**
     * Unlike the ore ids around it, this id has no Block suffix even though it still carries
     * Blocks.QUARTZ_ORE. Anything that looks it up by name must use "quartz".
     */
    public static final ForgeItem QUARTZ = new ForgeItem("quartz", Blocks.QUARTZ_ORE,
            "A hard crystal used to line steel casts.");
    public static final ForgeItem SILVER_ORE = new ForgeItem("silverOreBlock", Blocks.SILVER_ORE,
            "A rare seam that yields only to steel.");

    /** Smelted ingots and the steel alloy. */
    public static final ForgeItem IRON_INGOT = new ForgeItem("ironIngot",
            "Smelted from iron ore at the smelter.");
    /**
     * Ingots use the text-only form. STEEL_INGOT's description names iron, nickel and coal as its
     * inputs.
     */
    public static final ForgeItem NICKEL_INGOT = new ForgeItem("nickelIngot",
            "Smelted from nickel ore at the smelter.");
    public static final ForgeItem STEEL_INGOT = new ForgeItem("steelIngot",
            "Alloyed from iron, nickel, and coal at the smelter.");
    public static final ForgeItem SILVER_INGOT = new ForgeItem("silverIngot",
            "Smelted from silver ore; prized by traders.");

    /** Iron and steel tools. */
    public static final MetalToolItem IRON_PICKAXE = new MetalToolItem("ironPickaxe",
            MetalToolItem.Kind.PICKAXE, 480, 5, 4.3f, 5f);
    /**
     * The MetalToolItem arguments are the id, the kind, then four numbers in fixed positions. For
     * iron, the axe differs from the pickaxe in the first, third and fourth numbers (480 vs 450,
     * 4.3 vs 3.2, 5 vs 7) and shares the second (5).
     */
    public static final MetalToolItem IRON_AXE = new MetalToolItem("ironAxe",
            MetalToolItem.Kind.AXE, 450, 5, 3.2f, 7f);
    /**
     * For both metals, swords put 0 and 1f in the second and third numeric slots, leaving only the
     * first and last numbers to change with tier.
     */
    public static final MetalToolItem IRON_SWORD = new MetalToolItem("ironSword",
            MetalToolItem.Kind.SWORD, 480, 0, 1f, 13f);

    /**
     * Each steel tool is at least as high as its iron counterpart in every numeric slot, and
     * strictly higher wherever the value varies. For example, the pickaxe's 480, 5, 4.3, 5 becomes
     * 700, 6, 5.1, 7, so keep that ordering when tuning a tier.
     */
    public static final MetalToolItem STEEL_PICKAXE = new MetalToolItem("steelPickaxe",
            MetalToolItem.Kind.PICKAXE, 700, 6, 5.1f, 7f);
    public static final MetalToolItem STEEL_AXE = new MetalToolItem("steelAxe",
            MetalToolItem.Kind.AXE, 650, 6, 3.8f, 9f);
    public static final MetalToolItem STEEL_SWORD = new MetalToolItem("steelSword",
            MetalToolItem.Kind.SWORD, 700, 0, 1f, 17f);

    /** Bone-hafted variants — same stats, bone haft. */
    public static final MetalToolItem IRON_PICKAXE_BONE = new MetalToolItem("ironPickaxe",
            MetalToolItem.Kind.PICKAXE, 480, 5, 4.3f, 5f, MetalToolItem.Haft.BONE);
    /**
     * Each bone variant reuses the plain tool's id string and copies its four numbers by hand
     * rather than sharing them. Any stat change to IRON_AXE must be repeated here, and the two
     * fields differ only by their Haft argument, not by id.
     */
    public static final MetalToolItem IRON_AXE_BONE = new MetalToolItem("ironAxe",
            MetalToolItem.Kind.AXE, 450, 5, 3.2f, 7f, MetalToolItem.Haft.BONE);
    public static final MetalToolItem IRON_SWORD_BONE = new MetalToolItem("ironSword",
            MetalToolItem.Kind.SWORD, 480, 0, 1f, 13f, MetalToolItem.Haft.BONE);
    /**
     * The steel bone variants mirror STEEL_PICKAXE, STEEL_AXE and STEEL_SWORD value for value:
     * 700, 6, 5.1, 7; then 650, 6, 3.8, 9; then 700, 0, 1, 17.
     */
    public static final MetalToolItem STEEL_PICKAXE_BONE = new MetalToolItem("steelPickaxe",
            MetalToolItem.Kind.PICKAXE, 700, 6, 5.1f, 7f, MetalToolItem.Haft.BONE);
    public static final MetalToolItem STEEL_AXE_BONE = new MetalToolItem("steelAxe",
            MetalToolItem.Kind.AXE, 650, 6, 3.8f, 9f, MetalToolItem.Haft.BONE);
    public static final MetalToolItem STEEL_SWORD_BONE = new MetalToolItem("steelSword",
            MetalToolItem.Kind.SWORD, 700, 0, 1f, 17f, MetalToolItem.Haft.BONE);

    public static final CopperBrazierItem COPPER_BRAZIER = new CopperBrazierItem();

    public static final WoodPlankItem WOOD_PLANK = new WoodPlankItem();
    public static final WoodSlatItem WOOD_SLAT = new WoodSlatItem();
    public static final WoodDoorwayItem WOOD_DOORWAY = new WoodDoorwayItem();

    public static final AppleItem APPLE = new AppleItem();
    public static final PearItem PEAR = new PearItem();

    public static final RawChickenItem RAW_CHICKEN = new RawChickenItem();
    public static final CookedChickenItem COOKED_CHICKEN = new CookedChickenItem();
    public static final FeatherItem FEATHER = new FeatherItem();

    /**
     * Vine, bowstring, bow and arrow are each their own singleton class. CORDAGE's description
     * above also names vine as a source.
     */
    public static final VineItem VINE = new VineItem();
    public static final BowstringItem BOWSTRING = new BowstringItem();
    public static final BowItem BOW = new BowItem();
    public static final ArrowItem ARROW = new ArrowItem();

    public static final RawFowlItem RAW_FOWL = new RawFowlItem();
    public static final CookedFowlItem COOKED_FOWL = new CookedFowlItem();

    public static final WoodPostItem WOOD_POST = new WoodPostItem();
    public static final TimberBeamItem TIMBER_BEAM = new TimberBeamItem();
    public static final TimberFloorItem TIMBER_FLOOR = new TimberFloorItem();
    public static final TimberHalfWallItem TIMBER_HALF_WALL = new TimberHalfWallItem();
    public static final TimberWallItem TIMBER_WALL = new TimberWallItem();

    public static final SlatCourseItem SLAT_COURSE = new SlatCourseItem();

    public static final ThatchItem THATCH = new ThatchItem();
    public static final ThatchCourseItem THATCH_COURSE = new ThatchCourseItem();
    public static final StrawBaleItem STRAW_BALE = new StrawBaleItem();

    public static final DaubWallItem DAUB_WALL = new DaubWallItem();
    public static final DaubPanelItem DAUB_PANEL = new DaubPanelItem();

    public static final TimberBraceItem TIMBER_BRACE = new TimberBraceItem();
    public static final TimberLadderItem TIMBER_LADDER = new TimberLadderItem();

    /** Furniture items, each placing one of several facing variants. */
    public static final FurnitureItem TIMBER_TABLE =
            new FurnitureItem("timberTable", Blocks.TIMBER_TABLE_X, Blocks.TIMBER_TABLE_Z);
    /**
     * Tables and benches take two blocks named for the X and Z axes, while the shelf below takes
     * four. FurnitureItem receives them as separate arguments in the order written.
     */
    public static final FurnitureItem TIMBER_BENCH =
            new FurnitureItem("timberBench", Blocks.TIMBER_BENCH_X, Blocks.TIMBER_BENCH_Z);
    /**
     * The shelf variants run -Z, +X, +Z, -X, each a quarter turn about the vertical axis from the
     * one before. Reordering the arguments changes which block FurnitureItem gets in each
     * position.
     */
    public static final FurnitureItem TIMBER_SHELF = new FurnitureItem("timberShelf",
            Blocks.TIMBER_SHELF_NEG_Z, Blocks.TIMBER_SHELF_POS_X,
            Blocks.TIMBER_SHELF_POS_Z, Blocks.TIMBER_SHELF_NEG_X);

    /**
     * Wheat, barley and oat seeds have dedicated classes. Rye, bean and pumpkin seeds further down
     * share CropSeedsItem, driven by a CropSpec constant and a colour.
     */
    public static final WheatSeedsItem WHEAT_SEEDS = new WheatSeedsItem();
    public static final BarleySeedsItem BARLEY_SEEDS = new BarleySeedsItem();
    public static final OatSeedsItem OAT_SEEDS = new OatSeedsItem();

    public static final RedFlowerItem RED_FLOWER = new RedFlowerItem();
    public static final YellowFlowerItem YELLOW_FLOWER = new YellowFlowerItem();

    public static final WolfPeltItem WOLF_PELT = new WolfPeltItem();
    public static final RawWolfMeatItem RAW_WOLF_MEAT = new RawWolfMeatItem();
    public static final CookedWolfMeatItem COOKED_WOLF_MEAT = new CookedWolfMeatItem();

    public static final BearHideItem BEAR_HIDE = new BearHideItem();
    public static final BearFatItem BEAR_FAT = new BearFatItem();
    public static final RawBearMeatItem RAW_BEAR_MEAT = new RawBearMeatItem();
    public static final CookedBearMeatItem COOKED_BEAR_MEAT = new CookedBearMeatItem();

    public static final LynxPeltItem LYNX_PELT = new LynxPeltItem();

    public static final FurArmorItem FUR_ARMOR = new FurArmorItem();

    public static final BearArmorItem BEAR_ARMOR = new BearArmorItem();

    public static final FlintHoeItem FLINT_HOE = new FlintHoeItem();

    public static final TurnipSeedsItem TURNIP_SEEDS = new TurnipSeedsItem();
    public static final StrawItem STRAW = new StrawItem();
    public static final BarleyGrainItem BARLEY_GRAIN = new BarleyGrainItem();
    public static final BreweryItem BREWERY = new BreweryItem();
    public static final BarleyBeerItem BARLEY_BEER = new BarleyBeerItem();
    public static final OatGrainItem OAT_GRAIN = new OatGrainItem();
    public static final TurnipItem TURNIP = new TurnipItem();
    public static final AshItem ASH = new AshItem();
    public static final CompostItem COMPOST = new CompostItem();
    /**
     * FertilizerItem takes an id, a fertility amount, a growth fraction and text, and the numbers
     * match the text. Here that is 2 fertility and 0f; in BLOOD_MEAL 0.25f appears as 25%, and in
     * FISH_MEAL 0.15f appears as 15%, so edit the number and its text together.
     */
    public static final FertilizerItem BONE_MEAL =
            new FertilizerItem("boneMeal", 2, 0f,
            "Ground from bones. Restores 2 fertility, up to 3. Apply to soil or crops; dry plants still need water.");
    public static final FertilizerItem BLOOD_MEAL =
            new FertilizerItem("bloodMeal", 1, 0.25f,
            "Dry animal blood over a lit fire. Restores 1 fertility and adds 25% growth until harvest; does not stack.");
    public static final FertilizerItem FISH_MEAL =
            new FertilizerItem("fishMeal", 1, 0.15f,
            "Made from fish. Restores 1 fertility and adds 15% growth until harvest; does not stack.");
    /**
     * Blood uses the text-only ForgeItem form even though it is a hunting drop. Its text ties it
     * to BLOOD_MEAL above.
     */
    public static final ForgeItem ANIMAL_BLOOD = new ForgeItem("animalBlood",
            "Collected when hunting sheep, boar, deer and other meat-bearing animals. Dry over a lit fire for blood meal.");

    public static final JournalBookItem FIELD_JOURNAL = new JournalBookItem();

    public static final FishingRodItem FISHING_ROD = new FishingRodItem();
    /**
     * FishFoodItem's boolean is false for each raw fish and true for its cooked pair, matching the
     * raw and cooked prefixes of the ids.
     */
    public static final FishFoodItem RAW_PERCH = new FishFoodItem("rawPerch", false);
    public static final FishFoodItem COOKED_PERCH = new FishFoodItem("cookedPerch", true);
    public static final FishFoodItem RAW_TROUT = new FishFoodItem("rawTrout", false);
    public static final FishFoodItem COOKED_TROUT = new FishFoodItem("cookedTrout", true);

    /**
     * Each water vessel pairs an item id with a block and a VesselKind of the same name: waterTank
     * with WATER_TANK and TANK, well with WELL, cistern with CISTERN.
     */
    public static final WaterVesselItem WATER_TANK = new WaterVesselItem("waterTank",
            Blocks.WATER_TANK, VesselKind.TANK);
    public static final WaterVesselItem WELL = new WaterVesselItem("well",
            Blocks.WELL, VesselKind.WELL);
    public static final WaterVesselItem CISTERN = new WaterVesselItem("cistern",
            Blocks.CISTERN, VesselKind.CISTERN);
    public static final ChannelItem CHANNEL = new ChannelItem();
    /**
     * The plain bucket and the water bucket are two instances of one class, told apart by the
     * boolean: false for "bucket", true for "waterBucket".
     */
    public static final BucketItem BUCKET = new BucketItem("bucket", false);
    public static final BucketItem WATER_BUCKET = new BucketItem("waterBucket", true);

    public static final ConduitItem WATER_CONDUIT = new ConduitItem();
    public static final FenceItem FENCE = new FenceItem();

    public static final SpikesItem SPIKES = new SpikesItem();
    public static final CookingRackItem COOKING_RACK = new CookingRackItem();
    public static final CharcoalItem CHARCOAL = new CharcoalItem();
    public static final SignItem SIGN = new SignItem();

    public static final TroughItem TROUGH = new TroughItem();
    public static final NestBoxItem NEST_BOX = new NestBoxItem();

    public static final StookItem STOOK = new StookItem();
    public static final ShearsItem SHEARS = new ShearsItem();
    public static final SickleItem SICKLE = new SickleItem();
    public static final GreenFodderItem GREEN_FODDER = new GreenFodderItem();
    public static final LeavesItem LEAVES = new LeavesItem();
    public static final SaplingItem SAPLING = new SaplingItem();

    public static final CompostBinItem COMPOST_BIN = new CompostBinItem();

    public static final HayItem HAY = new HayItem();

    public static final MilkItem MILK = new MilkItem();
    public static final CurdItem CURD = new CurdItem();
    public static final CheeseItem CHEESE = new CheeseItem();
    public static final EggItem EGG = new EggItem();
    public static final CookedEggItem COOKED_EGG = new CookedEggItem();
    public static final ManureItem MANURE = new ManureItem();

    public static final BeefItem BEEF = new BeefItem();
    public static final CookedBeefItem COOKED_BEEF = new CookedBeefItem();

    /**
     * Seed items take a CropSpec constant and an RGBA colour with alpha 1. From rye to bean to
     * pumpkin, every colour component rises, for example red goes 0.79, 0.86, 0.94.
     */
    public static final CropSeedsItem RYE_SEEDS =
            new CropSeedsItem(CropSpec.RYE, new ColorRGBA(0.79f, 0.72f, 0.52f, 1f));
    public static final CropSeedsItem BEAN_SEEDS =
            new CropSeedsItem(CropSpec.BEANS, new ColorRGBA(0.86f, 0.80f, 0.62f, 1f));
    public static final CropSeedsItem PUMPKIN_SEEDS =
            new CropSeedsItem(CropSpec.PUMPKIN, new ColorRGBA(0.94f, 0.90f, 0.74f, 1f));
    /**
     * CropFoodItem takes an id, a float, a held-model path and an optional tint. Both grains pass
     * null for the tint; RYE_GRAIN borrows the oat seeds model while WHEAT_GRAIN uses the wheat
     * seeds one.
     */
    public static final CropFoodItem RYE_GRAIN =
            new CropFoodItem("ryeGrain", 6f, "Models/held/oatSeeds.glb", null);
    public static final CropFoodItem WHEAT_GRAIN =
            new CropFoodItem("wheatGrain", 6f, "Models/held/wheatSeeds.glb", null);
    /**
     * BEANS and PUMPKIN also reuse the oat seeds model but supply a colour. Their float rises from
     * the grains' 6 to 11 for beans and 18 for pumpkin.
     */
    public static final CropFoodItem BEANS =
            new CropFoodItem("beans", 11f, "Models/held/oatSeeds.glb",
                    new ColorRGBA(0.72f, 0.63f, 0.42f, 1f));
    public static final CropFoodItem PUMPKIN =
            new CropFoodItem("pumpkin", 18f, "Models/held/oatSeeds.glb",
                    new ColorRGBA(0.98f, 0.66f, 0.28f, 1f));

    /* Armor pieces: helmet, leggings and boots per tier. */
    private static final String HIDE_HELD = "Models/held/leatherArmor.glb";
    /**
     * Both held-model paths are string constants shared by the armor pieces below. Hide armor
     * reuses the leather armor model, and metal armor reuses the copper armor model.
     */
    private static final String METAL_HELD = "Models/held/copperArmor.glb";
    /**
     * These tints are referenced by simple name in later initialisers, so they must stay declared
     * above their first use. Moving one below would be an illegal forward reference and fail to
     * compile.
     */
    private static final ColorRGBA BRONZE_TINT = new ColorRGBA(0.82f, 0.55f, 0.28f, 1f);
    /**
     * PLAIN is the same object as jME's ColorRGBA.White, not a copy, so anything that receives it
     * must treat it as read-only.
     */
    private static final ColorRGBA PLAIN = ColorRGBA.White;

    // Leather
    public static final ArmorPieceItem LEATHER_HELMET =
            new ArmorPieceItem("leatherHelmet", ArmorPiece.HELMET, 0.08f, HIDE_HELD, PLAIN);
    /**
     * Within each tier, the helmet and leggings share one float and the boots take a smaller one:
     * leather 0.08, 0.08, 0.05; copper 0.14, 0.14, 0.09; bronze 0.19, 0.19, 0.12.
     */
    public static final ArmorPieceItem LEATHER_LEGGINGS =
            new ArmorPieceItem("leatherLeggings", ArmorPiece.LEGGINGS, 0.08f, HIDE_HELD, PLAIN);
    public static final ArmorPieceItem LEATHER_BOOTS =
            new ArmorPieceItem("leatherBoots", ArmorPiece.BOOTS, 0.05f, HIDE_HELD, PLAIN);
    // Fur — the leather set's values with a grey tint
    private static final ColorRGBA FUR_TINT = new ColorRGBA(0.60f, 0.60f, 0.64f, 1f);
    /**
     * Fur pieces repeat the leather floats exactly and differ only in FUR_TINT. That tint is
     * declared just above, so its initialiser has run before these.
     */
    public static final ArmorPieceItem FUR_HELMET =
            new ArmorPieceItem("furHelmet", ArmorPiece.HELMET, 0.08f, HIDE_HELD, FUR_TINT);
    public static final ArmorPieceItem FUR_LEGGINGS =
            new ArmorPieceItem("furLeggings", ArmorPiece.LEGGINGS, 0.08f, HIDE_HELD, FUR_TINT);
    public static final ArmorPieceItem FUR_BOOTS =
            new ArmorPieceItem("furBoots", ArmorPiece.BOOTS, 0.05f, HIDE_HELD, FUR_TINT);
    // Copper
    public static final ArmorPieceItem COPPER_HELMET =
            new ArmorPieceItem("copperHelmet", ArmorPiece.HELMET, 0.14f, METAL_HELD, PLAIN);
    /**
     * Copper and bronze share METAL_HELD. Bronze is set apart by BRONZE_TINT, while copper uses
     * the untinted PLAIN.
     */
    public static final ArmorPieceItem COPPER_LEGGINGS =
            new ArmorPieceItem("copperLeggings", ArmorPiece.LEGGINGS, 0.14f, METAL_HELD, PLAIN);
    public static final ArmorPieceItem COPPER_BOOTS =
            new ArmorPieceItem("copperBoots", ArmorPiece.BOOTS, 0.09f, METAL_HELD, PLAIN);
    // Bronze
    public static final ArmorPieceItem BRONZE_HELMET =
            new ArmorPieceItem("bronzeHelmet", ArmorPiece.HELMET, 0.19f, METAL_HELD, BRONZE_TINT);
    public static final ArmorPieceItem BRONZE_LEGGINGS =
            new ArmorPieceItem("bronzeLeggings", ArmorPiece.LEGGINGS, 0.19f, METAL_HELD, BRONZE_TINT);
    public static final ArmorPieceItem BRONZE_BOOTS =
            new ArmorPieceItem("bronzeBoots", ArmorPiece.BOOTS, 0.12f, METAL_HELD, BRONZE_TINT);

    /** One note page item for each note in the registry. */
    public static final List<NoteItem> NOTE_PAGES = createNotePages();

    /**
     * Runs once, when class initialisation reaches NOTE_PAGES, so NoteRegistry.allNotes() is
     * called at that moment and sees only the notes known by then. It makes one NoteItem per note
     * in the iteration order of allNotes(). An empty registry gives an empty list, and a repeated
     * id gives two page items with that id.
     */
    private static List<NoteItem> createNotePages() {
        List<NoteItem> pages = new ArrayList<>();
        for (NoteRegistry.Note n : NoteRegistry.allNotes()) {
            pages.add(new NoteItem(n.id));
        }
        // List.copyOf returns an unmodifiable list, so add or remove on NOTE_PAGES throws
        // UnsupportedOperationException. Every element is a freshly built NoteItem, so copyOf's
        // ban on null elements is never hit.
        return List.copyOf(pages);
    }

    /** The note page item registered for a note id. */
    public static Item notePage(String noteId) {
        // Builds the name by prefixing the note id, so "intro" becomes "note-intro", and hands it
        // to Item.getByName. A null id is not rejected and becomes "note-null". NOTE_PAGES is not
        // consulted here.
        return Item.getByName("note-" + noteId);
    }

    /**
     * Raft and boat share WatercraftItem and differ only by the boolean, false for the raft and
     * true for the boat.
     */
    public static final WatercraftItem RAFT = new WatercraftItem(false);
    public static final WatercraftItem BOAT = new WatercraftItem(true);

    public static final BedItem TIMBER_BED = new BedItem();

    /**
     * No instance is ever needed, since all state is static. Calling init() from startup code
     * fixes the moment every item constructor runs, instead of leaving it to whichever field is
     * read first.
     */
    private Items() {
    }

    /** Force-load the holder so its singletons are constructed. */
    public static void init() {
    }
}
