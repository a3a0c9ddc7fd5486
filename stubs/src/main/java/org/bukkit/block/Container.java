// Stand-in for Bukkit's Container: a block state with the block's inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    Container(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
