package vn.synozo.zombieapoc.items.impl;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.items.ZItem;

/**
 * A custom item told apart by a marker in its meta's persistent data, as AdrenalineItem is, with its
 * name and lore from the language files under its key.
 */
abstract class MarkedItem implements ZItem {

    protected final ZombieApoc plugin;
    private final String key;
    private final Material material;
    private final NamespacedKey itemKey;

    MarkedItem(ZombieApoc plugin, String key, Material material, NamespacedKey itemKey) {
        this.plugin = plugin;
        this.key = key;
        this.material = material;
        this.itemKey = itemKey;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ItemStack create() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getItemName(key));
            meta.setLore(plugin.getItemLore(key));
            // This marker, not the name or material, is what matches() checks.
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

    /**
     * The stack of this item that was right-clicked, with its vanilla use cancelled; null for left
     * clicks and other items.
     */
    protected ItemStack rightClicked(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return null;
        ItemStack item = event.getItem();
        if (item == null || !matches(item))
            return null;
        event.setCancelled(true);
        return item;
    }
}
