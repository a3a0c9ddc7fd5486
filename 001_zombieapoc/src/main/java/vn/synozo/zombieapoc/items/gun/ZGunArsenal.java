/*
 * Loads gun definitions from the items.guns section of the plugin's items config into an in-memory
 * map of ZGunStats, keyed by each child section's name. The constructor runs loadGuns once, and
 * calling it again does a full reload. Missing values fall back to built-in defaults. A bad
 * material logs a warning and falls back, while a bad sound name falls back silently. Other code
 * reads the result through getGun or getAllGuns.
 */
package vn.synozo.zombieapoc.items.gun;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;

import vn.synozo.zombieapoc.ZombieApoc;

public class ZGunArsenal {

    private final ZombieApoc plugin;
    /**
     * Filled only by loadGuns. getAllGuns hands out this same map instance, so callers see later
     * reloads and any changes they make to it.
     */
    private final Map<String, ZGunStats> guns = new HashMap<>();

    public ZGunArsenal(ZombieApoc plugin) {
        this.plugin = plugin;
        // Loading in the constructor means getGun returns real data as soon as the arsenal exists.
        loadGuns();
    }

    public void loadGuns() {
        // Clearing first makes each call a full reload, so guns removed from the config disappear
        // instead of lingering from an earlier load.
        guns.clear();
        // If items.guns is absent, the map stays empty and no "Loaded" line is logged.
        ConfigurationSection section = plugin.getItemsConfig().getConfigurationSection("items.guns");
        if (section == null)
            return;

        // getKeys(false) returns only direct children, so each gun id sits one level below
        // items.guns. A child that is a plain value rather than a section is skipped by the null
        // check below.
        Set<String> keys = section.getKeys(false);
        for (String key : keys) {
            ConfigurationSection s = section.getConfigurationSection(key);
            if (s == null)
                continue;

            // The display name falls back to the key itself, e.g. a section "ak47" with no name
            // gets the name "ak47".
            String name = s.getString("name", key);
            // Ammo type is the ID of the ammo item
            String ammoType = s.getString("ammo-type", "ammo");

            // Parse Material
            Material mat;
            try {
                // Material.valueOf needs the exact, case-sensitive enum constant name. A value
                // such as "iron_hoe" throws IllegalArgumentException and lands in the fallback
                // below.
                mat = Material.valueOf(s.getString("material", "CARROT_ON_A_STICK"));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material for gun " + key + ": " + s.getString("material")
                        + ", using default CARROT_ON_A_STICK");
                mat = Material.CARROT_ON_A_STICK;
            }

            int cmd = s.getInt("custom-model-data", 0);

            double damage = s.getDouble("damage", 5.0);
            double headshot = s.getDouble("headshot-multiplier", 2.0);
            int ammo = s.getInt("max-ammo", 30);
            long fireRate = s.getLong("fire-rate-ticks", 10);
            long reload = s.getLong("reload-ticks", 40);

            double acc = s.getDouble("accuracy", 0.9);
            double recX = s.getDouble("recoil-x", 0.1);
            double recY = s.getDouble("recoil-y", 0.2);

            double range = s.getDouble("range", 50.0); // Default range 50
            int zoom = s.getInt("zoom-level", 0);

            Sound fireSound;
            try {
                // The catch covers any Exception, so every failed lookup silently uses the default
                // sound, unlike the material, which logs a warning.
                fireSound = Sound.valueOf(s.getString("fire-sound", "ENTITY_FIREWORK_ROCKET_BLAST"));
            } catch (Exception e) {
                fireSound = Sound.ENTITY_FIREWORK_ROCKET_BLAST;
            }

            Sound reloadSound;
            try {
                reloadSound = Sound.valueOf(s.getString("reload-sound", "BLOCK_IRON_DOOR_OPEN"));
            } catch (Exception e) {
                reloadSound = Sound.BLOCK_IRON_DOOR_OPEN;
            }

            // Create ZGunStats
            ZGunStats data = new ZGunStats(key, name, ammoType, mat, cmd, damage, headshot, ammo, fireRate,
                    reload, acc, recX, recY, fireSound, reloadSound, range, zoom);

            guns.put(key, data);
        }

        plugin.getLogger().info("Loaded " + guns.size() + " guns.");
    }

    /**
     * Returns null for an unknown id, which callers such as ItemProtectionListener check for.
     */
    public ZGunStats getGun(String id) {
        return guns.get(id);
    }

    /**
     * This is the internal map, not a copy, and the next loadGuns wipes and refills it.
     */
    public Map<String, ZGunStats> getAllGuns() {
        return guns;
    }
}
