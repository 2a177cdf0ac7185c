/*
 * Checks that shapes read while the blocks are registered actually arrive: a furniture entry and a
 * bed head have boxes, and a door's two states have different boxes.
 */
package mygame.blocks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class BuildingShapesTest {
    @Test
    void furnitureDoorsAndBedsTakeTheirBoxesFromTheBuildingData() {
        // Registering the blocks reads Building/furniture.json, door.json and bed.json.
        Blocks.init();
        assertFalse(FurnitureShapes.boxes("brewery", 1).isEmpty());
        // An empty list here would mean the bed data gave this block no shape.
        assertFalse(Blocks.BED_HEADS[0].boxes().isEmpty());
        // A door swings: its open half must not fill the space of its closed half.
        assertNotEquals(WoodDoorwayBlock.variant(false, false, true).boxes(),
                WoodDoorwayBlock.variant(true, false, true).boxes());
    }
}
