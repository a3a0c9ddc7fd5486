// Stand-in for Bukkit's Chest block state.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends Container {
    Chest(Block block, Inventory inventory) {
        super(block, inventory);
    }
}
