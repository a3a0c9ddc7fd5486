/*
 * A right-click item that stops bleeding by removing the player's bleeding marker. It uses up one
 * bandage only when that marker was present.
 */
package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;

public class BandageItem extends MarkedItem {

    public BandageItem(ZombieApoc plugin) {
        super(plugin, "bandage", Material.PAPER, new NamespacedKey(plugin, "bandage"));
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = rightClicked(event);
        if (item == null)
            return;

        Player p = event.getPlayer();
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        // Only the marker's presence matters. ZombieBehaviorService sets it to 1 when a zombie hit
        // rolls bleeding.
        if (pdc.has(plugin.getBleedingKey(), PersistentDataType.INTEGER)) {
            pdc.remove(plugin.getBleedingKey());
            p.sendMessage("\u00a7aYou patched your wounds. Bleeding stopped!");
            p.playSound(p.getLocation(), Sound.ITEM_ARMOR_EQUIP_LEATHER, 1f, 1f);
            item.subtract(1);
        } else {
            // The bandage is kept when the player is not bleeding.
            p.sendMessage("\u00a7cYou are not bleeding!");
        }
    }
}
