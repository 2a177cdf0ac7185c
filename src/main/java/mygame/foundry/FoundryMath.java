/*
 * Holds the static rules for a smelter tank and a casting table, and changes the records passed in
 * directly. beginBatch checks a melt request against a FoundryRecord and stores its pending metal,
 * units and inputs. advanceFoundry runs that timer down and adds the pending units to the tank.
 * beginPour takes units from the tank into a CastingRecord set to POURING. advanceCasting then
 * moves the record through COOLING to SOLID, and finishExtraction returns the table to READY or
 * EMPTY.
 */
package mygame.foundry;

import java.util.ArrayList;
import java.util.Map;

public final class FoundryMath {
    /**
     * Total units the tank holds, counting both the molten units and the pending units of a
     * running melt.
     */
    public static final int TANK_CAPACITY = 12;
    public static final float POUR_SECONDS = 1.2f;
    /**
     * A phase counts as finished once its remaining time is at or below this, so float rounding
     * after subtraction cannot leave a tiny leftover that never runs out.
     */
    private static final float TIMER_EPSILON = 0.0001f;

    public enum BatchResult {
        STARTED,
        BUSY,
        WRONG_METAL,
        TANK_FULL,
        INVALID_RECIPE
    }

    public enum PourResult {
        STARTED,
        TABLE_BUSY,
        NO_CAST,
        NO_METAL,
        INCOMPATIBLE_CAST,
        NOT_ENOUGH_METAL
    }

    private FoundryMath() {}

    /**
     * Gives 0 when the tank holds a different metal. While a melt runs, its pending units count as
     * already used. Example: 5 molten and 3 pending while melting gives 12 - 5 - 3 = 4.
     */
    public static int tankRoom(FoundryRecord foundry, MetalSpec metal) {
        if (foundry == null || metal == null) return 0;
        if (foundry.moltenUnits > 0 && !metal.id().equals(foundry.moltenMetalId)) return 0;
        int reserved = foundry.isMelting() ? Math.max(0, foundry.pendingUnits) : 0;
        return Math.max(0, TANK_CAPACITY - foundry.moltenUnits - reserved);
    }

    /**
     * The checks run in a fixed order: arguments, busy, wrong metal, then room. The record is
     * written only when the result is STARTED.
     */
    public static BatchResult beginBatch(FoundryRecord foundry, FoundryRecipe recipe, int units,
                                         Map<String, Integer> inputs) {
        if (foundry == null || recipe == null || units <= 0 || inputs == null || inputs.isEmpty()) {
            return BatchResult.INVALID_RECIPE;
        }
        // Because a running melt returns BUSY here, the tankRoom call below never has pending
        // units to subtract.
        if (foundry.isMelting()) return BatchResult.BUSY;
        if (foundry.moltenUnits > 0 && !recipe.metal().id().equals(foundry.moltenMetalId)) {
            return BatchResult.WRONG_METAL;
        }
        if (units > tankRoom(foundry, recipe.metal())) return BatchResult.TANK_FULL;
        foundry.activeRecipeId = recipe.id();
        foundry.meltSecondsRemaining = recipe.seconds();
        foundry.pendingMetalId = recipe.metal().id();
        foundry.pendingUnits = units;
        // The previous input list is replaced rather than added to. Entries with a null or
        // non-positive count are dropped.
        foundry.batchInputs = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : inputs.entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0) {
                foundry.batchInputs.add(new FoundryStack(entry.getKey(), entry.getValue()));
            }
        }
        return BatchResult.STARTED;
    }

    /**
     * Returns true only on the call that ends the melt. That call clears the batch even when the
     * pending units could not be added.
     */
    public static boolean advanceFoundry(FoundryRecord foundry, float seconds) {
        if (foundry == null || !foundry.isMelting() || seconds <= 0f) return false;
        // Time beyond what the melt needed is dropped, not carried into anything else.
        foundry.meltSecondsRemaining = Math.max(0f, foundry.meltSecondsRemaining - seconds);
        if (foundry.meltSecondsRemaining > 0f) return false;
        MetalSpec metal = MetalSpec.byId(foundry.pendingMetalId);
        // Room is checked against the molten units alone, because the pending units are the ones
        // being added. Example: 5 copper molten and 3 pending gives 7 room, so the tank becomes 8.
        // If the metal id no longer resolves or the room is too small, the units are not added.
        if (metal != null && foundry.pendingUnits > 0
                && foundry.pendingUnits <= tankRoomWithoutPending(foundry, metal)) {
            foundry.moltenMetalId = metal.id();
            foundry.moltenUnits += foundry.pendingUnits;
        }
        clearBatch(foundry);
        return true;
    }

    /**
     * Same as tankRoom but without the running melt's reservation.
     */
    private static int tankRoomWithoutPending(FoundryRecord foundry, MetalSpec metal) {
        if (foundry.moltenUnits > 0 && !metal.id().equals(foundry.moltenMetalId)) return 0;
        return Math.max(0, TANK_CAPACITY - foundry.moltenUnits);
    }

    /**
     * Nulling activeRecipeId is what makes isMelting false afterwards.
     */
    private static void clearBatch(FoundryRecord foundry) {
        foundry.activeRecipeId = null;
        foundry.meltSecondsRemaining = 0f;
        foundry.pendingMetalId = null;
        foundry.pendingUnits = 0;
        foundry.batchInputs = new ArrayList<>();
    }

    /**
     * A null or non-READY table reports TABLE_BUSY. A cast with no plan for the molten metal, or
     * one with no durability left, reports INCOMPATIBLE_CAST. The tank is only touched once every
     * check has passed.
     */
    public static PourResult beginPour(FoundryRecord foundry, CastingRecord casting, int castMaxDurability) {
        if (casting == null || !"READY".equals(casting.phase)) return PourResult.TABLE_BUSY;
        if (!casting.hasCast()) return PourResult.NO_CAST;
        if (foundry == null || foundry.moltenUnits <= 0 || MetalSpec.byId(foundry.moltenMetalId) == null) {
            return PourResult.NO_METAL;
        }
        CastSpec.PourPlan plan = CastSpec.plan(casting.castItemName, foundry.moltenMetalId);
        if (plan == null || castMaxDurability <= 0 || casting.castDamage >= castMaxDurability) {
            return PourResult.INCOMPATIBLE_CAST;
        }
        if (foundry.moltenUnits < plan.units()) return PourResult.NOT_ENOUGH_METAL;

        // The id is kept before the next lines can null it when the tank empties.
        String pourMetalId = foundry.moltenMetalId;
        foundry.moltenUnits -= plan.units();
        if (foundry.moltenUnits == 0) foundry.moltenMetalId = null;
        casting.phase = "POURING";
        casting.metalId = pourMetalId;
        casting.unitsReserved = plan.units();
        casting.resultItemName = plan.resultItemName();
        casting.secondsRemaining = POUR_SECONDS;
        casting.sourceSmelterX = foundry.x;
        casting.sourceSmelterY = foundry.y;
        casting.sourceSmelterZ = foundry.z;
        // Each pour wears the cast by one. Example: max durability 4 and damage 3 gives damage 4,
        // so the cast breaks on extraction.
        casting.castDamage++;
        casting.breakAfterExtraction = casting.castDamage >= castMaxDurability;
        return PourResult.STARTED;
    }

    /**
     * Spends the elapsed time across phases, so one long step can finish POURING and carry on into
     * COOLING. Returns true when the phase changed, or when the result was reset.
     */
    public static boolean advanceCasting(CastingRecord casting, float seconds) {
        if (casting == null || seconds <= 0f) return false;
        boolean changed = false;
        float left = seconds;
        while (left > 0f && ("POURING".equals(casting.phase) || "COOLING".equals(casting.phase))) {
            // A negative remaining time is treated as 0, so no time is spent on it.
            float spend = Math.min(left, Math.max(0f, casting.secondsRemaining));
            casting.secondsRemaining -= spend;
            left -= spend;
            // Example: POURING with 1.2 s left and a 5 s step spends 1.2 and switches to COOLING
            // with 3.8 s still to spend. If coolingSeconds is 4, 0.2 s remains and the loop stops
            // here.
            if (casting.secondsRemaining > TIMER_EPSILON) break;
            casting.secondsRemaining = 0f;
            if ("POURING".equals(casting.phase)) {
                MetalSpec metal = MetalSpec.byId(casting.metalId);
                // An unknown metal clears the result fields and returns at once; the phase field
                // itself is not changed here.
                if (metal == null) {
                    resetResult(casting);
                    return true;
                }
                casting.phase = "COOLING";
                casting.secondsRemaining = metal.coolingSeconds();
                changed = true;
            } else {
                casting.phase = "SOLID";
                casting.secondsRemaining = 0f;
                changed = true;
            }
            // When time is left, the loop continues into the next phase. SOLID ends the loop
            // through its condition.
            if (left <= 0f) break;
        }
        return changed;
    }

    /**
     * Does nothing unless the phase is SOLID. The break flag is read first because resetResult
     * clears it.
     */
    public static void finishExtraction(CastingRecord casting) {
        if (casting == null || !"SOLID".equals(casting.phase)) return;
        boolean broken = casting.breakAfterExtraction;
        resetResult(casting);
        if (broken) {
            casting.castItemName = null;
            casting.castDamage = 0;
            casting.phase = "EMPTY";
        } else {
            // A cast that is still present puts the table back to READY for another pour.
            casting.phase = casting.hasCast() ? "READY" : "EMPTY";
        }
    }

    /**
     * Leaves phase, castItemName and castDamage untouched; callers set those.
     */
    private static void resetResult(CastingRecord casting) {
        casting.metalId = null;
        casting.unitsReserved = 0;
        casting.resultItemName = null;
        casting.secondsRemaining = 0f;
        casting.sourceSmelterX = 0;
        casting.sourceSmelterY = 0;
        casting.sourceSmelterZ = 0;
        casting.breakAfterExtraction = false;
    }
}
