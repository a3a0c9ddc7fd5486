// Stand-in for Bukkit's CraftingInventory: the crafting grid and its result.
package org.bukkit.inventory;

public class CraftingInventory extends Inventory {
    private final ItemStack[] matrix;
    private ItemStack result;

    public CraftingInventory(ItemStack[] matrix, ItemStack result) {
        // Its slots stay apart from matrix and result, unlike Bukkit.
        super(null, matrix.length + 1, "Crafting");
        this.matrix = matrix;
        this.result = result;
    }

    public ItemStack[] getMatrix() { return matrix.clone(); }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
