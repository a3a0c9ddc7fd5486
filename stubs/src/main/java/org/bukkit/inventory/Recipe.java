// Stand-in for Bukkit's Recipe: something crafted into a result, kept by its key.
package org.bukkit.inventory;

import org.bukkit.Keyed;

public interface Recipe extends Keyed {
    ItemStack getResult();

    /** Whether a crafting table's 3x3 grid (row by row, null for an empty cell) makes this recipe. */
    boolean matches(ItemStack[] grid);
}
