// Stand-in for Bukkit's ThrownPotion, carrying the item it was thrown as.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ThrownPotion extends Projectile {
    private ItemStack item;

    public ThrownPotion(Location location) {
        super(EntityType.POTION, location);
    }

    public ItemStack getItem() { return item == null ? null : item.clone(); }
    public void setItem(ItemStack item) { this.item = item.clone(); }
}
