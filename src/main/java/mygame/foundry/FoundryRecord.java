/*
 * Holds one smelter's mutable state at a block position: the running melt batch, which exists
 * while activeRecipeId is non-null, and the molten metal in its tank.
 */
package mygame.foundry;

import java.util.ArrayList;
import java.util.List;

public class FoundryRecord {
    public int x;
    public int y;
    public int z;
    public String activeRecipeId;
    public float meltSecondsRemaining;
    public String pendingMetalId;
    public int pendingUnits;
    public List<FoundryStack> batchInputs = new ArrayList<>();
    public String moltenMetalId;
    public int moltenUnits;

    public boolean isMelting() { return activeRecipeId != null; }

    public boolean isEmpty() { return !isMelting() && moltenUnits == 0; }
}
