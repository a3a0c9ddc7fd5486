/*
 * Tracks tiered campfires as zombie-free zones. Placing a campfire whose item carries a tier
 * marker registers it in a map keyed by block location, and breaking it removes it; the map is
 * written to the data file after each change and read back at construction. A timer started by the
 * constructor runs guardCampfires once a second, pushing zombies out of each zone and clearing
 * their player targets. Zombies close to a fire drain its health until it goes out. Radius and
 * health per tier come from the mechanics config through reload, and isInsideSafeZone checks
 * locations against the same map.
 */
package vn.synozo.zombieapoc;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Campfires of Hope: a placed tiered campfire is a safe zone that keeps zombies out while its
 * health lasts. Saved in campfires.yml.
 */
public class CampfireManager implements Listener {

    /**
     * Zombies this close to the fire wear down its health, one point each per run.
     */
    private static final double ATTACK_DISTANCE = 2.0;

    private final ZombieApoc plugin;
    private final NamespacedKey tierKey;
    /**
     * Keyed by block location, so the Location built on load from whole coordinates equals the one
     * a later break event reports. The concurrent map lets guardCampfires remove entries while
     * iterating over it.
     */
    private final Map<Location, Campfire> campfires = new ConcurrentHashMap<>();
    private final File dataFile;
    /**
     * Indexed by tier 1 to 3; slot 0 is never filled.
     */
    private final int[] tierRadius = new int[4];
    private final double[] tierHealth = new double[4];
    private final BukkitRunnable task;

    /**
     * One placed campfire: its tier and the health it has left.
     */
    private static final class Campfire {
        private final Location location;
        private final int tier;
        /**
         * Lowered by guardCampfires and written to disk only when saveCampfires runs.
         */
        private double health;

        private Campfire(Location location, int tier, double health) {
            this.location = location;
            this.tier = tier;
            this.health = health;
        }
    }

    public CampfireManager(ZombieApoc plugin) {
        this.plugin = plugin;
        // The key ZombieUtils.makeCampfire stores the tier under.
        this.tierKey = new NamespacedKey(plugin, "campfire_tier");
        this.dataFile = new File(plugin.getDataFolder(), "campfires.yml");
        // reload must run before loadCampfires, which falls back to tierHealth for entries saved
        // without a health value.
        reload();
        loadCampfires();
        registerUpgradeRecipes();
        task = new BukkitRunnable() {
            @Override
            public void run() {
                guardCampfires();
            }
        };
        // Starts after 20 ticks and repeats every 20 ticks, so one guard pass per second.
        task.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Rereads each tier's radius and health from mechanics.yml (the guide: 10/20/30 blocks,
     * 50/100/200 health).
     */
    public void reload() {
        FileConfiguration mech = plugin.getMechanicsConfig();
        for (int tier = 1; tier <= 3; tier++) {
            tierRadius[tier] = mech.getInt("campfires.tier" + tier + ".radius", 10 * tier);
            // The default doubles per tier: 1 << (tier - 1) gives 1, 2 and 4, so 50, 100 and 200
            // health. The radius default is 10, 20 and 30.
            tierHealth[tier] = mech.getDouble("campfires.tier" + tier + ".health", 50.0 * (1 << (tier - 1)));
        }
    }

    /**
     * Each tier is crafted from the previous one: four iron ingots make tier 2, four diamonds tier 3.
     * FeaturesListener.onPrepareCraft refuses a plain campfire in place of the lower tier.
     */
    private void registerUpgradeRecipes() {
        ShapelessRecipe tier2 = new ShapelessRecipe(new NamespacedKey(plugin, "campfire_tier2"), ZombieUtils.makeCampfire(2));
        tier2.addIngredient(Material.CAMPFIRE);
        tier2.addIngredient(4, Material.IRON_INGOT);
        Bukkit.addRecipe(tier2);

        ShapelessRecipe tier3 = new ShapelessRecipe(new NamespacedKey(plugin, "campfire_tier3"), ZombieUtils.makeCampfire(3));
        tier3.addIngredient(Material.CAMPFIRE);
        tier3.addIngredient(4, Material.DIAMOND);
        Bukkit.addRecipe(tier3);
    }

    private void loadCampfires() {
        FileConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = data.getConfigurationSection("campfires");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            World world = Bukkit.getWorld(section.getString(key + ".world", ""));
            int tier = section.getInt(key + ".tier", 1);
            // A missing or unloaded world gives null. Tiers outside 1 to 3 have no slot in the
            // tier arrays, so both cases are skipped.
            if (world == null || tier < 1 || tier > 3) {
                plugin.getLogger().warning("[Campfire] Skipping campfire '" + key + "': unknown world or tier");
                continue;
            }
            Location loc = new Location(world, section.getInt(key + ".x"), section.getInt(key + ".y"), section.getInt(key + ".z"));
            // Saved health is restored as it was, so a worn fire stays worn across restarts. An
            // entry with no health value gets the full health for its tier.
            campfires.put(loc, new Campfire(loc, tier, section.getDouble(key + ".health", tierHealth[tier])));
        }
        plugin.getLogger().info("[Campfire] Loaded " + campfires.size() + " campfires from campfires.yml");
    }

    public void saveCampfires() {
        FileConfiguration data = new YamlConfiguration();
        int i = 0;
        for (Campfire c : campfires.values()) {
            // Entries are renumbered c0, c1 and so on each time, and the whole file is rewritten.
            // loadCampfires uses the key names only in warnings.
            String base = "campfires.c" + i++;
            data.set(base + ".world", c.location.getWorld().getName());
            data.set(base + ".x", c.location.getBlockX());
            data.set(base + ".y", c.location.getBlockY());
            data.set(base + ".z", c.location.getBlockZ());
            data.set(base + ".tier", c.tier);
            data.set(base + ".health", c.health);
        }
        try {
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("[Campfire] Failed to save campfires.yml: " + e.getMessage());
        }
    }

    /**
     * True within the radius of any campfire in the same world.
     */
    public boolean isInsideSafeZone(Location loc) {
        for (Campfire c : campfires.values()) {
            // The world check comes first because Location.distanceSquared throws for locations in
            // different worlds. Comparing squares avoids a root: a tier 1 fire with radius 10
            // accepts squared distances up to 100, so a point 9 blocks away (81) is inside.
            if (c.location.getWorld().equals(loc.getWorld())
                    && c.location.distanceSquared(loc) <= (double) tierRadius[c.tier] * tierRadius[c.tier]) {
                return true;
            }
        }
        return false;
    }

    /**
     * MONITOR with ignoreCancelled means only placements that actually stood are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCampfirePlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (item == null || item.getType() != Material.CAMPFIRE || !item.hasItemMeta()) return;
        Integer tier = item.getItemMeta().getPersistentDataContainer().get(tierKey, PersistentDataType.INTEGER);
        // Campfires with no valid tier marker, plain ones included, are not tracked and give no
        // safe zone.
        if (tier == null || tier < 1 || tier > 3) return;

        Location loc = event.getBlockPlaced().getLocation();
        // A new fire starts at full health for its tier. A put on an existing key replaces that
        // entry.
        campfires.put(loc, new Campfire(loc, tier, tierHealth[tier]));
        saveCampfires();
        event.getPlayer().sendMessage(plugin.getMessage("prefix") + plugin.getMessage("campfire-placed")
                .replace("%tier%", String.valueOf(tier))
                .replace("%radius%", String.valueOf(tierRadius[tier])));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCampfireBreak(BlockBreakEvent event) {
        // Every broken block is checked, but only a tracked location leads to the save and the
        // message.
        if (campfires.remove(event.getBlock().getLocation()) != null) {
            saveCampfires();
            event.getPlayer().sendMessage(plugin.getMessage("prefix") + plugin.getMessage("campfire-removed"));
        }
    }

    /**
     * Pushes zombies out of each zone and drops their target; zombies beside the fire wear it down,
     * and at 0 health the fire goes out.
     */
    private void guardCampfires() {
        for (Campfire c : campfires.values()) {
            Location center = c.location.clone().add(0.5, 0, 0.5);
            // A fire whose block is no longer a campfire is dropped from the map without saving
            // the file here.
            if (c.location.getBlock().getType() != Material.CAMPFIRE) {
                campfires.remove(c.location);
                continue;
            }
            int radius = tierRadius[c.tier];
            // getNearbyEntities searches a box with half-size radius; the distance test on the
            // next line trims it to a sphere.
            for (Entity e : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
                if (!(e instanceof Zombie zombie) || zombie.getLocation().distance(center) > radius) continue;
                if (zombie.getTarget() instanceof Player) zombie.setTarget(null);
                Vector away = zombie.getLocation().toVector().subtract(center.toVector()).setY(0);
                // A zombie almost exactly on the centre gives a near-zero vector that cannot be
                // normalised, so it is pushed along +x instead.
                if (away.lengthSquared() < 0.01) away = new Vector(1, 0, 0);
                zombie.setVelocity(away.normalize().multiply(0.8).setY(0.2));
                if (zombie.getLocation().distance(center) <= ATTACK_DISTANCE) {
                    // Each zombie within 2 blocks costs one health per pass. Five of them drain a
                    // tier 1 fire with 50 health in 10 passes, about 10 seconds.
                    c.health -= 1;
                }
            }
            if (c.health <= 0) {
                campfires.remove(c.location);
                // At zero or below, the entry is removed, the block is cleared and the change is
                // saved.
                c.location.getBlock().setType(Material.AIR);
                center.getWorld().spawnParticle(Particle.LARGE_SMOKE, center, 20, 0.5, 0.5, 0.5, 0.05);
                plugin.getLogger().info("[Campfire] A tier " + c.tier + " campfire at " + c.location.getBlockX() + ","
                        + c.location.getBlockY() + "," + c.location.getBlockZ() + " went out.");
                saveCampfires();
            }
        }
    }

    public void shutdown() {
        // Only stops the timer. Health lowered since the last save is not written here.
        task.cancel();
    }
}
