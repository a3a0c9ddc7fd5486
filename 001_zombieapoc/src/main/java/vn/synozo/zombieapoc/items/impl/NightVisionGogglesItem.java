/*
 * Lets a player wear the marked leather-helmet goggles by right-clicking with them. Any helmet
 * already worn goes back into the inventory, and the held stack shrinks by one.
 */
package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

import vn.synozo.zombieapoc.ZombieApoc;

public class NightVisionGogglesItem extends MarkedItem {

    public NightVisionGogglesItem(ZombieApoc plugin) {
        super(plugin, "night-vision-goggles", Material.LEATHER_HELMET, plugin.getGogglesKey());
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = rightClicked(event);
        if (item == null)
            return;

        Player p = event.getPlayer();
        // The goggles go on the head; a helmet already there goes back into the inventory.
        ItemStack worn = p.getInventory().getHelmet();
        // The clone is cut to one item so that right-clicking with a stack of three puts one pair
        // on the head and leaves two in the hand. Setting the amount to 0 when only one was held
        // leaves the hand slot empty.
        ItemStack goggles = item.clone();
        goggles.setAmount(1);
        p.getInventory().setHelmet(goggles);
        item.setAmount(item.getAmount() - 1);
        if (worn != null && worn.getType() != Material.AIR) {
            p.getInventory().addItem(worn);
        }
        p.sendMessage(plugin.getMessage("goggles-equipped"));
    }
}
