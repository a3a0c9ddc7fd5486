package vn.synozo.zombieapoc.items;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Process-wide static map from key to item. It is a plain HashMap, so register and lookup must
 * stay on one thread.
 */
public class ZItemRegistry {

    private static final Map<String, ZItem> ITEMS_BY_KEY = new HashMap<>();

    /**
     * Register an item strategy
     */
    public static void register(ZItem item) {
        // A second item with the same key replaces the first.
        ITEMS_BY_KEY.put(item.getKey(), item);
    }

    /**
     * Get item strategy by ID.
     */
    public static ZItem getItemByKey(String key) {
        return ITEMS_BY_KEY.get(key);
    }

    public static Set<String> getAllKeys() {
        // Live view of the map: later register() or clear() calls show through it.
        return ITEMS_BY_KEY.keySet();
    }

    /**
     * Find the item strategy based on ItemStack instance
     */
    public static ZItem getItem(ItemStack itemStack) {
        // Stacks without meta never match any item, so plain vanilla stacks skip the scan.
        if (itemStack == null || !itemStack.hasItemMeta())
            return null;

        // First registered item whose matches() accepts the stack
        for (ZItem item : ITEMS_BY_KEY.values()) {
            // HashMap order is unspecified, so if two items match one stack, which one wins is
            // arbitrary.
            if (item.matches(itemStack)) {
                return item;
            }
        }
        return null;
    }

    public static Collection<ZItem> getAllItems() {
        return ITEMS_BY_KEY.values();
    }

    public static void clear() {
        ITEMS_BY_KEY.clear();
    }

    /**
     * Clears the shared static map, not per-instance state.
     */
    public void cleanup() {
        clear();
    }
}
