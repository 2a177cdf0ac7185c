/*
 * Runs a modal crafting screen that rebuilds its whole scene graph in relayout from a few pieces
 * of state: the category, the search text, the pin filter, the batch choice and the scroll offset.
 * filteredRecipes picks the list and drawRecipe turns each visible recipe into a row with pin,
 * craft and hover regions. Each button callback changes state and then calls relayout, so nothing
 * is updated in place. Crafting goes through the Inventory and then Host.crafted. The Host
 * interface keeps game access behind one seam, and the Application constructor adapts Main to it.
 * Opening releases the mouse, and hiding a visible screen captures it again.
 */
package mygame.interfaces;

import com.jme3.app.Application;
import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mygame.Main;
import mygame.crafting.BuilderPreferences;
import mygame.crafting.CraftingRecipes;
import mygame.crafting.CreativeCatalog;
import mygame.crafting.RecipeCatalog;
import mygame.inventory.Inventory;
import mygame.items.Item;
import mygame.trials.TrialsProgress;
import mygame.ui.ItemIcon;
import mygame.ui.ItemTooltip;
import mygame.ui.UiButton;
import mygame.ui.UiPanel;
import mygame.ui.UiScreen;
import mygame.ui.UiStyle;
import mygame.ui.UiTextField;
import mygame.ui.UiTooltip;

/**
 * Searchable recipe workbench. Hands mode exposes only hand work; stations expose
 * the complete discovered catalog with category tabs for browsing/search. Recipes
 * can be pinned, and a batch selection sets how many times a recipe is crafted.
 */
public class WorkbenchUI extends UiScreen {
    /** Game services the workbench needs. */
    public interface Host {
        /**
         * Returning true switches the screen to free supplies, which skips discovery, age and
         * ingredient checks everywhere below.
         */
        default boolean creativeMode() { return false; }
        CraftingRecipes.Age unlockedAge();
        void captureMouse(boolean captured);
        void crafted(CraftingRecipes.Recipe recipe);
        void notice(String message);
    }

    private final AssetManager assetManager;
    private final Camera cam;
    private final Inventory inventory;
    private final Host host;
    private final BuilderPreferences preferences;
    private final UiTooltip tooltip;
    private final UiTextField search;
    /**
     * Rebuilt on every relayout and read by handleMouseMove, so hover areas always match the rows
     * on screen.
     */
    private final List<RecipeHover> recipeHovers = new ArrayList<>();
    private CraftingRecipes.Category currentCategory;
    /**
     * Index of the first shown recipe, clamped to [0, maxScroll] during relayout.
     */
    private int scroll;
    /**
     * Only set by relayout, so scrollBy cannot move past 0 before the first layout.
     */
    private int maxScroll;
    private boolean handsMode;
    private boolean pinsOnly;
    /**
     * 1 and 5 are fixed batch counts, and 0 means MAX, which is resolved per recipe from what the
     * inventory allows.
     */
    private int batchChoice = 1;
    /**
     * Shown at the bottom of the card and replaced by pin, craft and jump messages.
     */
    private String status = "Pin recipes to keep them together. Hover a row for material counts.";

    public WorkbenchUI(Node guiNode, AssetManager assets, Camera cam, Application app,
                       Inventory inventory) {
        // Casts the application to Main and loads pins from stored preferences.
        this(guiNode, assets, cam, inventory, gameHost((Main) app), BuilderPreferences.load());
    }

    public WorkbenchUI(Node guiNode, AssetManager assets, Camera cam, Inventory inventory,
                       Host host, BuilderPreferences preferences) {
        super(guiNode, "WorkbenchUI");
        this.assetManager = assets; this.cam = cam; this.inventory = inventory;
        this.host = host; this.preferences = preferences; this.tooltip = new UiTooltip(assets);
        // The field's callback drops focus and redraws, so the placeholder and result list
        // refresh.
        this.search = new UiTextField(assets, () -> { searchFocus(false); relayout(); });
    }

    private static Host gameHost(Main main) {
        return new Host() {
            public boolean creativeMode() { return main.getWorldRules().isCreative(); }
            public CraftingRecipes.Age unlockedAge() { return main.getUnlockedAge(); }
            public void captureMouse(boolean captured) { main.setMouseCaptured(captured); }
            public void crafted(CraftingRecipes.Recipe recipe) {
                // Crafting a result named woodenPickaxe unlocks the stone age and, if trials are
                // tracked, awards that trial. Every craft then plays the click sound.
                if ("woodenPickaxe".equals(recipe.resultItemName)) {
                    main.unlockAge(CraftingRecipes.Age.STONE_AGE);
                    if (main.getTrialsProgress() != null)
                        main.getTrialsProgress().award(TrialsProgress.Trial.STONE_AGE_OPENED);
                }
                main.playSfx("ui_click", null, 0.5f);
            }
            public void notice(String text) {
                // Notices are dropped when no lore manager exists.
                if (main.getLoreManager() != null) main.getLoreManager().speakWorldNotice(text);
            }
        };
    }

    public void open(CraftingRecipes.Age age) {
        // If hands mode was already on screen, show alone is not relied on and relayout is called
        // so the rows switch to the station catalog.
        boolean switching = handsMode && isVisible();
        handsMode = false;
        // The last category is kept between openings and only chosen when none is set yet. Search
        // text and scroll also carry over, unlike in openHands.
        if (currentCategory == null) currentCategory = firstUsefulCategory();
        show();
        if (switching) relayout();
        host.captureMouse(false);
    }

    public void openHands() {
        boolean switching = !handsMode && isVisible();
        // In creative mode hands mode stays off and the BUILDING tab is forced instead, so
        // creative players always see the supply catalog.
        handsMode = !host.creativeMode();
        if (host.creativeMode()) currentCategory = CraftingRecipes.Category.BUILDING;
        pinsOnly = false; search.clear(); searchFocus(false); scroll = 0;
        show();
        if (switching) relayout();
        host.captureMouse(false);
    }

    /**
     * The mouse is captured again only if the screen was actually showing, so hiding an already
     * hidden screen leaves the mouse alone.
     */
    @Override public void hide() { boolean was = isVisible(); searchFocus(false); super.hide(); if (was) host.captureMouse(true); }

    /**
     * Picks the first category, in enum order, that has an unlocked recipe the inventory can craft
     * once, and falls back to TOOLS.
     */
    private CraftingRecipes.Category firstUsefulCategory() {
        for (CraftingRecipes.Category category : CraftingRecipes.Category.values())
            if (hasCraftable(category)) return category;
        return CraftingRecipes.Category.TOOLS;
    }

    /**
     * Survival needs the recipe discovered and its age at or before the unlocked age. A recipe
     * with no age needs only discovery. A STONE_AGE recipe stays locked while an earlier age is
     * unlocked.
     */
    private boolean isUnlocked(CraftingRecipes.Recipe recipe) {
        if (host.creativeMode()) return true;
        if (!inventory.hasDiscovered(recipe)) return false;
        CraftingRecipes.Age age = CraftingRecipes.ageOf(recipe);
        return age == null || age.ordinal() <= host.unlockedAge().ordinal();
    }

    public void selectCategory(int index) {
        // Ignored in hands mode, where tabs are disabled, and while the search field is focused.
        if (handsMode || isSearchFocused()) return;
        CraftingRecipes.Category[] categories = CraftingRecipes.Category.values();
        if (index < 0 || index >= categories.length) return;
        // Choosing a tab clears the search and pin filter so the tab's own list shows from the
        // top.
        currentCategory = categories[index]; pinsOnly = false; search.clear(); scroll = 0; relayout();
    }

    public void scrollBy(int delta) {
        // Clamps to [0, maxScroll]. With scroll 3 and maxScroll 4, a delta of +5 gives 4 and a
        // delta of -10 gives 0. An unchanged value skips the redraw.
        int next = Math.max(0, Math.min(scroll + delta, maxScroll));
        if (next == scroll) return; scroll = next; relayout();
    }

    /**
     * Creative draws from the creative catalog and limits it to the current category unless
     * searching or pinning. Hands mode uses hand work. Stations use one category, or every
     * category when a search or pin filter is active.
     */
    List<CraftingRecipes.Recipe> filteredRecipes() {
        List<CraftingRecipes.Recipe> source;
        if (host.creativeMode()) {
            source = CreativeCatalog.all();
            if (search.getValue().isEmpty() && !pinsOnly)
                source = source.stream().filter(r -> r.category == currentCategory).toList();
        } else if (handsMode) source = CraftingRecipes.HAND_WORK;
        else if (search.getValue().isEmpty() && !pinsOnly)
            source = CraftingRecipes.getRecipesForCategory(currentCategory);
        else {
            // Concatenates all categories in enum order so a search or pin filter spans every
            // shelf.
            source = new ArrayList<>();
            for (CraftingRecipes.Category c : CraftingRecipes.Category.values())
                source.addAll(CraftingRecipes.getRecipesForCategory(c));
        }
        if (!host.creativeMode()) source = source.stream().filter(this::isUnlocked).toList(); // Survival hides locked recipes.
        // Search text and pins are applied last, after locked recipes are removed.
        return RecipeCatalog.filter(source, search.getValue(), preferences.pinnedResults(), pinsOnly);
    }

    /**
     * Reports false while hidden, even if the field still holds focus.
     */
    public boolean isSearchFocused() { return isVisible() && search.isFocused(); }
    private void searchFocus(boolean focused) { search.setFocused(focused); }
    public boolean handleKey(KeyInputEvent event) {
        // Only presses are handled, and only while the field is focused. Returning false lets the
        // caller treat the key as a game input.
        if (!isSearchFocused()) return false;
        if (!event.isPressed()) return false;
        // Escape only leaves the field. The screen stays open.
        if (event.getKeyCode() == KeyInput.KEY_ESCAPE) { searchFocus(false); relayout(); return true; }
        String before = search.getValue();
        boolean consumed = search.handleKey(event);
        // Any change to the text resets scroll so new results start at the top.
        if (!before.equals(search.getValue())) { scroll = 0; relayout(); }
        return consumed;
    }
    @Override public boolean handleClick(float x, float y) {
        // A click in the field focuses it. Any other click unfocuses it first and then goes to the
        // base class buttons.
        if (search.contains(x, y)) { searchFocus(true); relayout(); return true; }
        searchFocus(false); return super.handleClick(x, y);
    }
    @Override public void update(float tpf) { if (isVisible()) search.update(tpf); }

    private void clearSearch() { search.clear(); scroll = 0; relayout(); }
    private void togglePin(CraftingRecipes.Recipe recipe) {
        // The toggle returns whether saving worked. The message reads the pin state after the
        // toggle, and the saved flag only picks the suffix, so a failed save still changes pins
        // for this session.
        boolean saved = preferences.toggle(recipe.resultItemName);
        status = (preferences.isPinned(recipe.resultItemName) ? "Pinned " : "Unpinned ")
                + displayName(recipe.resultItemName) + (saved ? "." : " for this session; could not save pins.");
        relayout();
    }
    private void jumpToMakerOf(String itemName) {
        for (CraftingRecipes.Category category : CraftingRecipes.Category.values()) {
            List<CraftingRecipes.Recipe> recipes = CraftingRecipes.getRecipesForCategory(category);
            // The first recipe that makes the item is placed at the top of its tab by scrolling to
            // its index in the displayed list. relayout clamps that index.
            for (int i = 0; i < recipes.size(); i++) if (recipes.get(i).resultItemName.equals(itemName)) {
                currentCategory = category; pinsOnly = false; search.clear(); searchFocus(false);
                // indexOf returns -1 when the item is not in the filtered list, for example when
                // it is locked, and relayout clamps that to 0.
                scroll = filteredRecipes().stream().map(r -> r.resultItemName).toList().indexOf(itemName); relayout(); return;
            }
        }
        // With no recipe for the item, a station hint is shown and spoken instead. Nothing happens
        // if the item is unknown or has no station.
        String station = CraftingRecipes.stationForResult(itemName);
        Item item = Item.getByName(itemName);
        if (station != null && item != null) {
            String hint = item.provenanceLine(); // The item's own provenance wins over the generic station hint.
            status = hint != null ? hint : "Worked at the " + station + ".";
            host.notice(status); relayout();
        }
    }

    /**
     * Returns the first ingredient, in the map's iteration order, that falls short for the whole
     * batch. For example, 3 per batch times 5 batches needs 15, so holding 12 returns that
     * ingredient. The long product guards against int overflow.
     */
    private String firstMissing(CraftingRecipes.Recipe recipe, int batches) {
        if (host.creativeMode()) return null;
        for (java.util.Map.Entry<String, Integer> entry : recipe.ingredients.entrySet())
            if (inventory.countItem(entry.getKey()) < (long) entry.getValue() * batches)
                return entry.getKey();
        return null;
    }

    /**
     * MAX uses the largest possible count, but at least 1, so a row still shows one batch when
     * nothing can be made. The craft button then stays disabled through canAcquire.
     */
    private int requestedBatches(int maximum) { return batchChoice == 0 ? Math.max(1, maximum) : batchChoice; }
    private int maximumAvailable(CraftingRecipes.Recipe recipe) {
        if (!host.creativeMode()) return inventory.maxCraftable(recipe);
        Item item = Item.getByName(recipe.resultItemName);
        // Creative mode counts down from 64 to find the largest stack the inventory can accept,
        // and returns 0 when none fits.
        for (int count = 64; count > 0; count--) if (inventory.canSupply(item, count)) return count;
        return 0;
    }
    private boolean canAcquire(CraftingRecipes.Recipe recipe, int count) {
        // Creative only needs room for the supplied item. Survival needs both ingredients and
        // room.
        return host.creativeMode() ? inventory.canSupply(Item.getByName(recipe.resultItemName), count)
                : inventory.canCraft(recipe, count);
    }

    @Override public void relayout() {
        // The scene graph, buttons and hover areas are cleared together, so clicks and hovers
        // never reach rows that are gone.
        root.detachAllChildren(); buttons.clear(); recipeHovers.clear(); tooltip.hide();
        float w = cam.getWidth(), h = cam.getHeight();
        quad("WorkbenchScrim", UiStyle.SCRIM, 0, 0, w, h, 0);
        // Covers relayout being called before any open set a category.
        if (currentCategory == null) currentCategory = firstUsefulCategory();
        List<CraftingRecipes.Recipe> recipes = filteredRecipes();
        // The card is capped at 920x650 or 94%/92% of the screen, then centred. On 1280x720 that
        // gives cw 920, ch 650, cx 180, cy 35 and top 685.
        float cw = Math.min(920, w * .94f), ch = Math.min(650, h * .92f);
        float cx = (w - cw) / 2f, cy = (h - ch) / 2f, top = cy + ch;
        UiPanel card = new UiPanel(assetManager); card.setBounds(cx, cy, cw, ch); card.setLayer(1); root.attachChild(card);

        label(host.creativeMode() ? "CREATIVE SUPPLIES" : handsMode ? "BY HAND" : "WORKBENCH", UiStyle.ACCENT, 18, cx + 24, top - 18, cw * .45f);
        String header = host.creativeMode() ? "Free supplies. Building keeps the selected item."
                : handsMode ? "A workbench opens the full catalog"
                : CraftingRecipes.displayName(host.unlockedAge());
        label(header, UiStyle.TEXT_DIM, 13, cx + cw * .51f, top - 22, cw * .49f - 24);

        CraftingRecipes.Category[] categories = CraftingRecipes.Category.values();
        // Tabs split the card width minus 24 px margins on each side and 6 px gaps. With cw 920
        // and four tabs, each is (920-48-18)/4 = 213.5.
        float tabWidth = (cw - 48 - 6 * (categories.length - 1)) / categories.length, tabX = cx + 24;
        for (CraftingRecipes.Category category : categories) {
            UiButton tab = button(category.name(), tabX, top - 68, tabWidth, 28, 12, UiButton.Kind.SELECTABLE,
                    () -> selectCategory(category.ordinal()));
            tab.setEnabled(!handsMode);
            // A tab is highlighted only for a plain station category view, because a search or pin
            // list spans every shelf.
            tab.setSelected(!handsMode && search.getValue().isEmpty() && !pinsOnly && category == currentCategory);
            tabX += tabWidth + 6;
        }

        // Leaves at least 250 px of card width for CLEAR and PINNED.
        float searchWidth = Math.min(390, cw - 250);
        search.setBounds(cx + 24, top - 112, searchWidth, 32, 15); search.setLayer(3); root.attachChild(search);
        // The placeholder shows only while the field is empty and unfocused.
        if (search.getValue().isEmpty() && !search.isFocused())
            label("Search recipes or ingredients", UiStyle.TEXT_DIM, 14, cx + 34, top - 89, searchWidth - 24);
        UiButton clear = button("CLEAR", cx + 32 + searchWidth, top - 112, 60, 32, 12, UiButton.Kind.NORMAL, this::clearSearch);
        clear.setEnabled(!search.getValue().isEmpty());
        UiButton pins = button("PINNED", cx + cw - 136, top - 112, 112, 32, 13, UiButton.Kind.SELECTABLE,
                () -> { pinsOnly = !pinsOnly; scroll = 0; relayout(); });
        pins.setSelected(pinsOnly); pins.setEnabled(!handsMode);

        label("BATCHES", UiStyle.TEXT_DIM, 12, cx + 24, top - 139, 65);
        float batchX = cx + 96;
        // The 0 entry becomes the MAX button.
        for (int count : new int[]{1, 5, 0}) {
            UiButton quantity = button(count == 0 ? "MAX" : Integer.toString(count), batchX, top - 153, 48, 28, 13,
                    UiButton.Kind.SELECTABLE, () -> { batchChoice = count; relayout(); });
            quantity.setSelected(count == batchChoice); batchX += 54;
        }
        String countText = recipes.size() + (recipes.size() == 1 ? " recipe" : " recipes")
                + (search.getValue().isEmpty() && !pinsOnly ? "" : " across shelves");
        label(countText, UiStyle.TEXT_DIM, 12, batchX + 14, top - 139, cw - (batchX - cx) - 38);

        // Rows are 72 px tall, and 242 px are reserved for the header and footer. ch 650 gives
        // (650-242)/72 = 5 rows, so 12 recipes give maxScroll 7. Scroll is clamped again because
        // the list may have shrunk.
        int visible = Math.max(1, (int)((ch - 242) / 72)); maxScroll = Math.max(0, recipes.size() - visible);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        float rowTop = top - 174;
        List<CraftingRecipes.Recipe> shown = recipes.subList(scroll, Math.min(recipes.size(), scroll + visible));
        for (CraftingRecipes.Recipe recipe : shown) { drawRecipe(recipe, cx + 24, rowTop, cw - 48); rowTop -= 72; }
        if (shown.isEmpty()) {
            label(pinsOnly ? "No discovered pinned recipes match." : "No discovered recipes match.",
                    UiStyle.TEXT, 17, cx + 38, top - 210, cw - 76);
            label(pinsOnly ? "Use PIN on any recipe to save it here." : "Gather new materials to discover recipes, or clear the search.",
                    UiStyle.TEXT_DIM, 14, cx + 38, top - 236, cw - 76);
        }
        if (maxScroll > 0) {
            // The thumb is sized to the visible share, with a minimum of 24 px. Five of 12 rows on
            // a 352 px track give about 146.7 px. It sits at the top at scroll 0 and at the bottom
            // at maxScroll.
            float trackHeight = visible * 72 - 8, thumbHeight = Math.max(24, trackHeight * visible / recipes.size());
            float trackTop = top - 174;
            quad("RecipeTrack", UiStyle.PANEL_SOFT, cx + cw - 16, trackTop - trackHeight, 4, trackHeight, 3);
            quad("RecipeThumb", UiStyle.ACCENT, cx + cw - 16, trackTop - thumbHeight - (trackHeight - thumbHeight) * scroll / maxScroll, 4, thumbHeight, 4);
        }

        label(status, UiStyle.TEXT_DIM, 12, cx + 24, cy + 44, cw - 180);
        label(host.creativeMode() ? "Jump rises; Sneak descends. MAX takes up to 64 supplies."
                : "1 batch uses the listed recipe once. MAX also checks bag space.", UiStyle.TEXT_DIM, 11, cx + 24, cy + 25, cw - 180);
        button("CLOSE", cx + cw - 144, cy + 16, 120, 38, 15, UiButton.Kind.NORMAL, this::hide);
        // Attached after everything else because detachAllChildren removed it too.
        root.attachChild(tooltip);
    }

    private void drawRecipe(CraftingRecipes.Recipe recipe, float x, float top, float width) {
        boolean unlocked = isUnlocked(recipe);
        // Locked rows count as having a maximum of 0, so MAX still shows one batch for them.
        int maximum = unlocked ? maximumAvailable(recipe) : 0, batches = requestedBatches(maximum);
        boolean craftable = unlocked && canAcquire(recipe, batches);
        String missing = firstMissing(recipe, batches);
        quad("RecipeRow", unlocked ? UiStyle.PANEL_SOFT : UiStyle.PANEL, x, top - 64, width, 64, 2);
        UiButton pin = button(preferences.isPinned(recipe.resultItemName) ? "SAVED" : "PIN",
                x + 6, top - 47, 44, 30, 10, UiButton.Kind.SELECTABLE, () -> togglePin(recipe));
        pin.setSelected(preferences.isPinned(recipe.resultItemName));
        Geometry icon = ItemIcon.forItem(assetManager, recipe.resultItemName, x + 58, top - 47, 32, 3);
        if (icon != null) { ItemIcon.setAvailable(icon, craftable); root.attachChild(icon); }

        float textX = x + 100, textWidth = width - 232;
        // Creative yields one item per batch. Survival yields resultAmount per batch, so 4 per
        // batch times 5 batches makes 20.
        long outputCount = host.creativeMode() ? batches : (long) recipe.resultAmount * batches;
        label(displayName(recipe.resultItemName) + "  x" + outputCount, UiStyle.TEXT, 17, textX, top - 6, textWidth);
        String needs = host.creativeMode() ? "Creative supply — no ingredients needed" : formatIngredients(recipe, batches);
        label(needs, craftable ? UiStyle.TEXT_DIM : UiStyle.DANGER_TEXT, 12, textX, top - 28, textWidth);
        // The detail line is chosen in priority order: locked age, missing ingredient, no bag
        // room, then ready.
        String detail = !unlocked ? "Requires " + CraftingRecipes.displayName(CraftingRecipes.ageOf(recipe))
                : missing != null ? "Missing materials"
                : !craftable ? "Make room in your bag, or try MAX"
                : "Makes " + outputCount + (outputCount == 1 ? " item" : " items");
        label(detail, !unlocked ? UiStyle.TEXT_DISABLED : UiStyle.TEXT_DIM, 11, textX, top - 47, textWidth);

        float actionX = x + width - 120;
        UiButton craft = button((host.creativeMode() ? "TAKE " : "CRAFT ") + outputCount, actionX, top - 35, 108, 28, 13,
                craftable ? UiButton.Kind.PRIMARY : UiButton.Kind.NORMAL, () -> craft(recipe));
        craft.setEnabled(craftable);
        // FIND MATERIAL appears only for an unlocked station row with a missing ingredient that
        // some recipe or station produces. Otherwise the category name fills the slot.
        if (unlocked && missing != null && !handsMode && makesAnything(missing))
            button("FIND MATERIAL", actionX, top - 59, 108, 20, 10, UiButton.Kind.NORMAL, () -> jumpToMakerOf(missing));
        else label(recipe.category.name(), UiStyle.TEXT_DIM, 10, actionX, top - 44, 108);
        // The hover area covers the text column only and keeps the batch count used for this row.
        recipeHovers.add(new RecipeHover(textX, top - 64, textWidth, 64, recipe, batches));
    }

    private String formatIngredients(CraftingRecipes.Recipe recipe, int batches) {
        StringBuilder out = new StringBuilder();
        for (java.util.Map.Entry<String, Integer> entry : recipe.ingredients.entrySet()) {
            if (!out.isEmpty()) out.append(", ");
            // Each entry reads held/needed followed by the name, with the needed amount scaled by
            // the batch count, for example 12/15.
            out.append(inventory.countItem(entry.getKey())).append('/')
                    .append((long) entry.getValue() * batches).append(' ').append(displayName(entry.getKey()));
        }
        return out.toString();
    }

    private void craft(CraftingRecipes.Recipe recipe) {
        // Locked recipes are checked again because the button callback can outlive the layout that
        // enabled it.
        if (!isUnlocked(recipe)) return;
        // MAX here takes maximumAvailable as it is, without the floor of 1 that the row display
        // applies.
        int maximum = maximumAvailable(recipe), batches = batchChoice == 0 ? maximum : batchChoice;
        boolean made = host.creativeMode() ? inventory.supply(Item.getByName(recipe.resultItemName), batches)
                : inventory.craft(recipe, batches);
        if (!made) { status = "Could not craft: check materials and bag space."; relayout(); return; }
        status = "Made " + (host.creativeMode() ? batches : (long) recipe.resultAmount * batches)
                + " x " + displayName(recipe.resultItemName) + ".";
        // Host.crafted runs before the redraw, so any age unlock it makes shows up in the new
        // layout.
        host.crafted(recipe); relayout();
    }

    @Override public void handleMouseMove(float x, float y) {
        super.handleMouseMove(x, y);
        // The first hover area containing the pointer wins. With none, the tooltip is hidden.
        for (RecipeHover hover : recipeHovers) if (hover.contains(x, y)) {
            // Batch total first, then per-ingredient counts, then the recipe's own lines without "Needs:".
            List<String> lines = new ArrayList<>();
            lines.add(hover.batches + (hover.batches == 1 ? " batch" : " batches") + " makes "
                    + (host.creativeMode() ? hover.batches : (long) hover.recipe.resultAmount * hover.batches));
            for (java.util.Map.Entry<String, Integer> ingredient : hover.recipe.ingredients.entrySet())
                lines.add(displayName(ingredient.getKey()) + ": "
                        + inventory.countItem(ingredient.getKey()) + " / "
                        + (long) ingredient.getValue() * hover.batches);
            ItemTooltip.Content original = ItemTooltip.forRecipe(hover.recipe);
            // Keeps the recipe's standard tooltip lines but drops its "Needs:" lines, since the
            // batch-scaled counts above replace them.
            original.lines().stream().filter(line -> !line.startsWith("Needs:")).forEach(lines::add);
            tooltip.show(new ItemTooltip.Content(displayName(hover.recipe.resultItemName), lines),
                    x, y, cam.getWidth(), cam.getHeight());
            return;
        }
        tooltip.hide();
    }

    /**
     * True when any unlocked recipe in the category can be crafted once.
     */
    private boolean hasCraftable(CraftingRecipes.Category category) {
        for (CraftingRecipes.Recipe recipe : CraftingRecipes.getRecipesForCategory(category))
            if (isUnlocked(recipe) && inventory.canCraft(recipe, 1)) return true;
        return false;
    }

    /**
     * Looks for a recipe in any category that makes the item, then falls back to any station that
     * produces it.
     */
    private static boolean makesAnything(String itemName) {
        for (CraftingRecipes.Category c : CraftingRecipes.Category.values())
            for (CraftingRecipes.Recipe r : CraftingRecipes.getRecipesForCategory(c))
                if (r.resultItemName.equals(itemName)) return true;
        return CraftingRecipes.stationForResult(itemName) != null;
    }

    /**
     * Unknown ids are shown as they are.
     */
    private static String displayName(String id) { Item item = Item.getByName(id); return item == null ? id : item.getDisplayName(); }

    /**
     * Layer 4 puts buttons above rows and icons. Adding each button to buttons is what makes it
     * clickable.
     */
    private UiButton button(String title, float x, float y, float w, float h, float size, UiButton.Kind kind, Runnable action) {
        UiButton button = new UiButton(assetManager, title, kind, action); button.setBounds(x, y, w, h, size);
        button.setLayer(4); root.attachChild(button); buttons.add(button); return button;
    }
    /**
     * A solid quad scaled to w by h and placed at depth z.
     */
    private void quad(String name, ColorRGBA color, float x, float y, float w, float h, float z) {
        Geometry quad = UiStyle.solidQuad(assetManager, color, name);
        quad.setLocalScale(w, h, 1); quad.setLocalTranslation(x, y, z); root.attachChild(quad);
    }
    private void label(String value, ColorRGBA color, float size, float x, float y, float maxWidth) {
        BitmapText text = UiStyle.text(assetManager, value, color, size); String fitted = value;
        // Removes one character at a time and appends "..." until the text fits or one character
        // is left. The first check measures the untrimmed text without an ellipsis.
        while (text.getLineWidth() > maxWidth && fitted.length() > 1) { fitted = fitted.substring(0, fitted.length() - 1); text.setText(fitted + "..."); }
        text.setLocalTranslation(x, y, 3); root.attachChild(text);
    }

    private record RecipeHover(float x, float y, float width, float height,
                               CraftingRecipes.Recipe recipe, int batches) {
        /**
         * The rectangle's origin is its bottom-left corner, and all edges count as inside.
         */
        boolean contains(float px, float py) { return px >= x && px <= x + width && py >= y && py <= y + height; }
    }
}
