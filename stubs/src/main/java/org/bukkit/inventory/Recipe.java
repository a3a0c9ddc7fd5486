// Stand-in for Bukkit's Recipe: something crafted into a result, kept by its key.
package org.bukkit.inventory;

import org.bukkit.Keyed;

public interface Recipe extends Keyed {
    ItemStack getResult();
}
