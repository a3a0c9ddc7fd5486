// Stand-in for Bukkit's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's event, it carries no click type, action, cursor item or inventory view.
 */
public class InventoryClickEvent extends CancellableEvent {
    private final Player who;
    private final Inventory inventory;
    private final int rawSlot;
    private ItemStack current;

    public InventoryClickEvent(Player who, Inventory inventory, int rawSlot, ItemStack current) {
        this.who = who;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
        this.current = current;
    }

    public Player getWhoClicked() { return who; }
    public Inventory getInventory() { return inventory; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return current; }
    public void setCurrentItem(ItemStack item) { this.current = item; }
}
