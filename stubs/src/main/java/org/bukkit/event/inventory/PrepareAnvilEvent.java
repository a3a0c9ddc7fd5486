// Stand-in for Bukkit's PrepareAnvilEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Has no anvil inventory or view, unlike Bukkit's.
 */
public class PrepareAnvilEvent extends Event {
    private ItemStack result;

    public PrepareAnvilEvent(ItemStack result) {
        this.result = result;
    }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
