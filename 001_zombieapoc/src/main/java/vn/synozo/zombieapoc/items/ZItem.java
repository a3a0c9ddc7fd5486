package vn.synozo.zombieapoc.items;

import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * One custom item type. The registry routes an event to the first item whose matches() accepts the
 * stack, so matches() must reject other items' stacks.
 */
public interface ZItem {

    /**
     * Unique ID / key of item.
     * ALSO identifies the config key (items config -> items.<KEY>)
     */
    String getKey();

    /**
     * Create new item stack
     */
    ItemStack create();

    /**
     * Check if item stack is this item type
     */
    boolean matches(ItemStack itemStack);

    /**
     * Handle using item (right-click usually)
     */
    void onInteract(PlayerInteractEvent event);

    /**
     * Handle attacking with item (left click entity)
     */
    default void onDamage(EntityDamageByEntityEvent event) {
    }

    /**
     * Handle projectile hits (e.g., thrown potions)
     */
    default void onProjectileHit(ProjectileHitEvent event) {
    }

    /**
     * Handle when an entity interacts with this item.
     */
    default void onEntityInteract(EntityInteractEvent event) {
    }

    /**
     * return item category
     */
    default ItemCategory getCategory() {
        return ItemCategory.MISC;
    }
}
