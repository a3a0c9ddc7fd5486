package vn.synozo.zombieapoc.listeners;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.items.ZItem;
import vn.synozo.zombieapoc.items.ZItemRegistry;
import vn.synozo.zombieapoc.items.gun.ZGunStats;

/**
 * Restores the correct CustomModelData on custom items in anvil results
 * and clicked inventory slots.
 */
public class ItemProtectionListener implements Listener {

    private final ZombieApoc plugin;
    private final NamespacedKey gunTypeKey;

    public ItemProtectionListener(ZombieApoc plugin) {
        this.plugin = plugin;
        this.gunTypeKey = new NamespacedKey(plugin, "gun_type");
    }

    /**
     * HIGHEST runs late, so this sees the result other anvil listeners have already set.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        ItemStack result = event.getResult();
        if (result == null || result.getType() == Material.AIR)
            return;

        // Force re-apply custom item data to result
        boolean changed = validateAndFix(result);

        if (changed) {
            event.setResult(result);
        }
    }

    /**
     * Fixes the clicked slot's stack before the click moves it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        ItemStack current = event.getCurrentItem();

        // Check validity
        if (current == null || current.getType() == Material.AIR)
            return;

        // Fix custom items if needed
        boolean changed = validateAndFix(current);

        if (changed) {
            // If changed, update the item in the slot
            event.setCurrentItem(current);
        }
    }

    /**
     * Fixes the CustomModelData of guns (gun_type PDC) and registered custom items
     * when it differs from the configured value.
     * 
     * @return true if the item was modified.
     */
    private boolean validateAndFix(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return false;

        // Changes to meta reach the item only through the setItemMeta call at the end.
        ItemMeta meta = item.getItemMeta();
        boolean modified = false;

        // Check for Gun Type
        if (meta.getPersistentDataContainer().has(gunTypeKey, PersistentDataType.STRING)) {
            // The value is a ZGunArsenal key.
            String gunId = meta.getPersistentDataContainer().get(gunTypeKey, PersistentDataType.STRING);

            // Get correct model data
            if (plugin.getZGunArsenal() != null) {
                ZGunStats stats = plugin.getZGunArsenal().getGun(gunId);
                if (stats != null) {
                    // Check if mismatch
                    if (!meta.hasCustomModelData() || meta.getCustomModelData() != stats.getCustomModelData()) {
                        meta.setCustomModelData(stats.getCustomModelData());
                        modified = true;
                    }
                }
            }
        }

        // Check for other custom items (through registry)
        ZItem zItem = ZItemRegistry.getItem(item);
        if (zItem != null) {
            // Fix CustomModelData
            String key = zItem.getKey();
            // For example, key "adrenaline" reads items.adrenaline.custom-model-data.
            int correctCmd = plugin.getItemsConfig().getInt("items." + key + ".custom-model-data", 0);

            // For registry items, 0 means not configured, and the existing model data is kept.
            if (correctCmd != 0) {
                if (!meta.hasCustomModelData() || meta.getCustomModelData() != correctCmd) {
                    meta.setCustomModelData(correctCmd);
                    modified = true;
                }
            }
        }

        if (modified) {
            item.setItemMeta(meta);
        }
        return modified;
    }
}
