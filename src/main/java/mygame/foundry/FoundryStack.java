/*
 * Pairs an item name with a count for one entry of a batch's inputs.
 */
package mygame.foundry;

public class FoundryStack {
    public String itemName;
    public int amount;

    public FoundryStack() {}

    public FoundryStack(String itemName, int amount) {
        this.itemName = itemName;
        this.amount = amount;
    }
}
