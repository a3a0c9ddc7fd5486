/*
 * Routes four Bukkit events to the custom item found by ZItemRegistry.getItem from the relevant
 * stack: the held item for interacts, the attacker's main-hand item for melee damage, and the
 * thrown potion's item for projectile hits. getItem returns null for stacks without item meta, so
 * plain vanilla items are ignored. The listener keeps no state.
 */
package vn.synozo.zombieapoc.listeners;

import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.items.ZItem;
import vn.synozo.zombieapoc.items.ZItemRegistry;

public class ItemListener implements Listener {

    /**
     * The plugin argument is not stored or used.
     */
    public ItemListener(ZombieApoc plugin) {
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent can fire once per hand. Dropping the off-hand call means an item is
        // handled at most once, and only when used from the main hand.
        if (event.getHand() != EquipmentSlot.HAND)
            return;

        ItemStack item = event.getItem();
        if (item == null)
            return;

        ZItem customItem = ZItemRegistry.getItem(item);
        if (customItem != null) {
            customItem.onInteract(event);
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player))
            return;

        Player player = (Player) event.getDamager();
        // This is the main-hand item whatever the cause of the damage; getItem copes with an empty
        // hand.
        ItemStack item = player.getInventory().getItemInMainHand();

        ZItem customItem = ZItemRegistry.getItem(item);
        if (customItem != null) {
            customItem.onDamage(event);
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        // Other projectiles are ignored. A thrown potion carries the item stack that identifies
        // which custom item was thrown.
        if (!(event.getEntity() instanceof ThrownPotion))
            return;

        ThrownPotion potion = (ThrownPotion) event.getEntity();
        ItemStack item = potion.getItem();

        ZItem customItem = ZItemRegistry.getItem(item);
        if (customItem != null) {
            customItem.onProjectileHit(event);
        }
    }

    @EventHandler
    public void onEntityInteract(EntityInteractEvent event) {
        // A player is dispatched only to the item in their main hand.
        if (event.getEntity() instanceof Player player) {
            ItemStack held = player.getInventory().getItemInMainHand();
            ZItem customItem = ZItemRegistry.getItem(held);
            if (customItem != null) {
                customItem.onEntityInteract(event);
            }
        } else {
            // Non-player entities: every registered item gets the event
            for (ZItem item : ZItemRegistry.getAllItems()) {
                // The event carries no item, so it is broadcast. The default onEntityInteract does
                // nothing, so only items that override it react.
                item.onEntityInteract(event);
            }
        }
    }
}
