package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.items.ZItem;

public class MolotovItem implements ZItem {

    private final ZombieApoc plugin;
    private final NamespacedKey itemKey;
    /**
     * Blocks around the landing spot that catch fire, and how far entities burn.
     */
    private static final int FIRE_RADIUS = 2;
    private static final double BURN_RADIUS = 3.0;
    private static final int BURN_TICKS = 100;

    public MolotovItem(ZombieApoc plugin) {
        this.plugin = plugin;
        this.itemKey = plugin.getMolotovKey();
    }

    @Override
    public String getKey() {
        return "molotov";
    }

    @Override
    public ItemStack create() {
        ItemStack item = new ItemStack(Material.GLASS_BOTTLE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getItemName("molotov"));
            meta.setLore(plugin.getItemLore("molotov"));
            // This marker, not the name or material, is what matches() and onInteract() check.
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public boolean matches(ItemStack itemStack) {
        if (itemStack == null || !itemStack.hasItemMeta())
            return false;
        ItemMeta meta = itemStack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(itemKey, PersistentDataType.BYTE);
    }

    @Override
    public void onInteract(PlayerInteractEvent event) {
        // Left clicks are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        Player p = event.getPlayer();
        ItemStack item = event.getItem();
        if (item == null || !matches(item))
            return;

        // Cancelled so the vanilla use of the item does not run.
        event.setCancelled(true);
        // The thrown potion carries one molotov, so ItemListener can route its landing back here.
        ThrownPotion potion = p.launchProjectile(ThrownPotion.class);
        ItemStack thrown = item.clone();
        thrown.setAmount(1);
        potion.setItem(thrown);
        item.setAmount(item.getAmount() - 1);
        p.playSound(p.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1f, 0.5f);
    }

    @Override
    public void onProjectileHit(ProjectileHitEvent event) {
        Location center = event.getHitEntity() != null ? event.getHitEntity().getLocation()
                : event.getHitBlock() != null ? event.getHitBlock().getLocation().add(0, 1, 0)
                : event.getEntity().getLocation();
        // Fire goes on the free blocks of the landing layer that stand on something solid.
        for (int x = -FIRE_RADIUS; x <= FIRE_RADIUS; x++) {
            for (int z = -FIRE_RADIUS; z <= FIRE_RADIUS; z++) {
                Block b = center.clone().add(x, 0, z).getBlock();
                if (b.getType().isAir() && b.getRelative(BlockFace.DOWN).getType().isSolid()) {
                    b.setType(Material.FIRE);
                }
            }
        }
        for (Entity e : center.getWorld().getNearbyEntities(center, BURN_RADIUS, BURN_RADIUS, BURN_RADIUS)) {
            e.setFireTicks(BURN_TICKS);
        }
        center.getWorld().playSound(center, Sound.BLOCK_SLIME_BLOCK_BREAK, 1f, 1f);
    }
}
