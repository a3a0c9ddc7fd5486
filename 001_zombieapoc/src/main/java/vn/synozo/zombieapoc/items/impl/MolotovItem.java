/*
 * A throwable fire item. A right-click launches a thrown potion carrying one molotov and takes one
 * from the held stack. When it lands, fire is set on open ground around the hit spot and every
 * entity nearby is set alight.
 */
package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

import vn.synozo.zombieapoc.ZombieApoc;

public class MolotovItem extends MarkedItem {
    /**
     * Blocks around the landing spot that catch fire, and how far entities burn.
     */
    private static final int FIRE_RADIUS = 2;
    private static final double BURN_RADIUS = 3.0;
    /**
     * 100 ticks, five seconds of burning.
     */
    private static final int BURN_TICKS = 100;

    public MolotovItem(ZombieApoc plugin) {
        // Uses the plugin's shared molotov key as its marker instead of building one here.
        super(plugin, "molotov", Material.GLASS_BOTTLE, plugin.getMolotovKey());
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = rightClicked(event);
        if (item == null)
            return;

        Player p = event.getPlayer();
        // The thrown potion carries one molotov, so ItemListener can route its landing back here.
        ThrownPotion potion = p.launchProjectile(ThrownPotion.class);
        ItemStack thrown = item.clone();
        thrown.setAmount(1);
        potion.setItem(thrown);
        // Takes one from the hand; a stack of 1 drops to 0.
        item.setAmount(item.getAmount() - 1);
        p.playSound(p.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1f, 0.5f);
    }

    @Override
    public void onProjectileHit(ProjectileHitEvent event) {
        // The fire is centred on a hit entity, otherwise on the block above a hit block, otherwise
        // wherever the projectile is.
        Location center = event.getHitEntity() != null ? event.getHitEntity().getLocation()
                : event.getHitBlock() != null ? event.getHitBlock().getLocation().add(0, 1, 0)
                : event.getEntity().getLocation();
        // Fire goes on the free blocks of the landing layer that stand on something solid.
        for (int x = -FIRE_RADIUS; x <= FIRE_RADIUS; x++) {
            for (int z = -FIRE_RADIUS; z <= FIRE_RADIUS; z++) {
                // Covers a 5 by 5 square on the centre's layer, with x and z running from -2 to 2.
                Block b = center.clone().add(x, 0, z).getBlock();
                if (b.getType().isAir() && b.getRelative(BlockFace.DOWN).getType().isSolid()) {
                    b.setType(Material.FIRE);
                }
            }
        }
        // Every entity in the 3-block box burns, including the thrower if close enough.
        for (Entity e : center.getWorld().getNearbyEntities(center, BURN_RADIUS, BURN_RADIUS, BURN_RADIUS)) {
            e.setFireTicks(BURN_TICKS);
        }
        center.getWorld().playSound(center, Sound.BLOCK_SLIME_BLOCK_BREAK, 1f, 1f);
    }
}
