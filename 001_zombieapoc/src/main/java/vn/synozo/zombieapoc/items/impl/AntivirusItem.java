/*
 * A right-click item that removes both of a player's infection markers from their persistent data.
 * It uses up one item only when there was a marker to remove.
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

public class AntivirusItem extends MarkedItem {

    public AntivirusItem(ZombieApoc plugin) {
        // The language key and the marker key share the name antivirus. create and matches both
        // depend on this marker key.
        super(plugin, "antivirus", Material.IRON_NUGGET, new NamespacedKey(plugin, "antivirus"));
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = rightClicked(event);
        if (item == null)
            return;

        Player p = event.getPlayer();
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        // Either infection state counts, and both are removed, as /zapoc cure does.
        if (pdc.has(plugin.getInfectKey(), PersistentDataType.INTEGER)
                || pdc.has(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER)) {
            pdc.remove(plugin.getInfectKey());
            pdc.remove(plugin.getInfectionPointsKey());
            p.sendMessage("\u00a7aYou have been cured of the infection!");
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            // Only used up when it actually cured something.
            item.subtract(1);
        } else {
            // Nothing is consumed when the player has neither marker.
            p.sendMessage("\u00a7cYou are not infected!");
        }
    }
}
