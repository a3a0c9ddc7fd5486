package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.items.ZItem;

public class ZombieCamoItem implements ZItem {

    private final ZombieApoc plugin;
    private final NamespacedKey itemKey;
    /**
     * 60,000 ms = 60 s of camouflage.
     */
    private static final long CAMO_MS = 60000;

    public ZombieCamoItem(ZombieApoc plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "zombie-camo");
    }

    @Override
    public String getKey() {
        return "zombie-camo";
    }

    @Override
    public ItemStack create() {
        ItemStack item = new ItemStack(Material.ROTTEN_FLESH);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getItemName("zombie-camo"));
            meta.setLore(plugin.getItemLore("zombie-camo"));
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
        item.setAmount(item.getAmount() - 1);
        // FeaturesListener.onEntityTarget keeps zombies off the player until this time passes.
        p.getPersistentDataContainer().set(plugin.getCamoKey(), PersistentDataType.LONG, System.currentTimeMillis() + CAMO_MS);
        p.sendMessage(plugin.getMessage("camo-applied"));
        p.playSound(p.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1f, 0.5f);
    }
}
