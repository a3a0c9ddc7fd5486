package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.WorldEventTask;
import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.items.ZItem;

public class RadioItem implements ZItem {

    private final ZombieApoc plugin;
    private final NamespacedKey itemKey;

    public RadioItem(ZombieApoc plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "radio");
    }

    @Override
    public String getKey() {
        return "radio";
    }

    @Override
    public ItemStack create() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getItemName("radio"));
            meta.setLore(plugin.getItemLore("radio"));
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
        WorldEventTask events = plugin.getWorldEventTask();
        Location drop = events == null ? null : events.getNextDropLocation();
        if (drop == null) {
            p.sendMessage(plugin.getMessage("radio-static"));
            return;
        }
        // Rounded up, so a drop under a minute away reads as 1 minute.
        long minutes = Math.max(0, (events.getNextDropTime() - System.currentTimeMillis() + 59999) / 60000);
        p.sendMessage(plugin.getMessage("radio-drop")
                .replace("%x%", String.valueOf(drop.getBlockX()))
                .replace("%y%", String.valueOf(drop.getBlockY()))
                .replace("%z%", String.valueOf(drop.getBlockZ()))
                .replace("%minutes%", String.valueOf(minutes)));
    }
}
