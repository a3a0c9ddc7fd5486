// Stand-in for Bukkit's PrepareItemCraftEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Recipe;

/**
 * Lacks Bukkit's repair flag and inventory view.
 */
public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;
    private final Recipe recipe;

    public PrepareItemCraftEvent(CraftingInventory inventory, Recipe recipe) {
        this.inventory = inventory;
        this.recipe = recipe;
    }

    public CraftingInventory getInventory() { return inventory; }
    public Recipe getRecipe() { return recipe; }
}
