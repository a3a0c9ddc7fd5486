/*
 * Right-clicking with the marked rotten flesh uses up one item. It stores, in the player's
 * persistent data, the moment 60 s from now when the zombie camouflage ends. The player gets a
 * message and a low-pitched zombie groan.
 */
package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;

public class ZombieCamoItem extends MarkedItem {
    /**
     * 60,000 ms = 60 s of camouflage.
     */
    private static final long CAMO_MS = 60000;

    public ZombieCamoItem(ZombieApoc plugin) {
        super(plugin, "zombie-camo", Material.ROTTEN_FLESH, new NamespacedKey(plugin, "zombie-camo"));
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = rightClicked(event);
        if (item == null)
            return;

        Player p = event.getPlayer();
        // A second use inside the window overwrites the stored expiry rather than adding to it. It
        // restarts the 60 s from now instead of stacking to 120 s.
        item.setAmount(item.getAmount() - 1);
        // FeaturesListener.onEntityTarget keeps zombies off the player until this time passes.
        p.getPersistentDataContainer().set(plugin.getCamoKey(), PersistentDataType.LONG, System.currentTimeMillis() + CAMO_MS);
        p.sendMessage(plugin.getMessage("camo-applied"));
        // A pitch of 0.5 plays the groan at half speed, lower than normal.
        p.playSound(p.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1f, 0.5f);
    }
}
