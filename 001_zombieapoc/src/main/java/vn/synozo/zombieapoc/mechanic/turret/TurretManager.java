/*
 * Keeps every turret in a concurrent map keyed by block location, stores them in turrets_data.yml
 * in the plugin data folder, and drives combat from a repeating task. The constructor must run
 * initDataFile before loadTurrets, since loading reads the YAML that initDataFile opens, and only
 * then starts the task. On each cycle the task walks all turrets, and each valid, active turret
 * that has a zombie nearby and a spent cooldown shoots the closest one. createTurret and
 * removeTurret rewrite the whole file on each change, and cleanup stops the task, saves, and
 * empties the map.
 */
package vn.synozo.zombieapoc.mechanic.turret;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import vn.synozo.zombieapoc.ZombieApoc;

/**
 * Manages all sentry turrets in the game with file-based persistence.
 */
public class TurretManager {

    private final ZombieApoc plugin;
    /**
     * Keys must be block locations, with whole coordinates and zero yaw and pitch, so that lookups
     * from Block.getLocation() find them.
     */
    private final Map<Location, Turret> turrets;
    private final Random random;
    private BukkitRunnable turretTask;
    private File dataFile;
    private FileConfiguration dataConfig;

    public TurretManager(ZombieApoc plugin) {
        this.plugin = plugin;
        this.turrets = new ConcurrentHashMap<>();
        this.random = new Random();
        initDataFile();
        loadTurrets();
        startTurretTask();
    }

    /**
     * Initialize turrets_data.yml data file.
     */
    private void initDataFile() {
        // A failed create is only logged, and startup continues with whatever loadConfiguration
        // reads.
        dataFile = new File(plugin.getDataFolder(), "turrets_data.yml");
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create turrets_data.yml: " + e.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Load turrets from turrets_data.yml.
     */
    private void loadTurrets() {
        turrets.clear();

        if (!dataConfig.contains("turrets")) return;

        ConfigurationSection section = dataConfig.getConfigurationSection("turrets");
        if (section == null) return;

        int loaded = 0;
        // Entry keys such as t0 or t1 only name the entries; each turret's identity comes from its
        // stored world and coordinates.
        for (String key : section.getKeys(false)) {
            try {
                String worldName = dataConfig.getString("turrets." + key + ".world");
                double x = dataConfig.getDouble("turrets." + key + ".x");
                double y = dataConfig.getDouble("turrets." + key + ".y");
                double z = dataConfig.getDouble("turrets." + key + ".z");
                // Entries with no owner are given to "Server", and entries with no ammo get the
                // configured default-ammo.
                String owner = dataConfig.getString("turrets." + key + ".owner", "Server");
                int ammo = dataConfig.getInt("turrets." + key + ".ammo", plugin.getTurretsConfig().getInt("turrets.default-ammo", 64));

                World world = Bukkit.getWorld(worldName);
                if (world == null) {
                    plugin.getLogger().warning("[Turret] World '" + worldName + "' not found, skipping turret " + key);
                    continue;
                }

                // Range, damage and fire rate are not stored per turret; they come from the
                // current config on every load, so config changes reach existing turrets.
                int range = plugin.getTurretsConfig().getInt("turrets.range", 12);
                int damage = plugin.getTurretsConfig().getInt("turrets.damage", 3);
                int fireRate = plugin.getTurretsConfig().getInt("turrets.fire-rate-ticks", 20);

                boolean active = dataConfig.getBoolean("turrets." + key + ".active", false);
                Location loc = new Location(world, x, y, z);
                Turret turret = new Turret(loc, owner, ammo, range, damage, fireRate);
                turret.setActive(active);
                turrets.put(loc, turret);
                loaded++;
            } catch (Exception e) {
                plugin.getLogger().warning("[Turret] Failed to load turret '" + key + "': " + e.getMessage());
            }
        }

        plugin.getLogger().info("[Turret] Loaded " + loaded + " turrets from turrets_data.yml");
    }

    /**
     * Save all turrets to turrets_data.yml using atomic write.
     */
    private void saveTurrets() {
        // Writes to a temporary file and then moves it over the data file, so a failed write
        // leaves the previous file in place.
        File tmpFile = new File(plugin.getDataFolder(), "turrets_data.tmp");
        FileConfiguration tmp = new YamlConfiguration();

        int i = 0;
        for (var entry : turrets.entrySet()) {
            Location loc = entry.getKey();
            Turret turret = entry.getValue();

            // Keys are renumbered t0 through t(n-1) in map iteration order on every save, so a
            // turret's key can change between saves.
            String base = "turrets.t" + i;
            tmp.set(base + ".world", loc.getWorld().getName());
            tmp.set(base + ".x", loc.getX());
            tmp.set(base + ".y", loc.getY());
            tmp.set(base + ".z", loc.getZ());
            tmp.set(base + ".owner", turret.getOwner());
            tmp.set(base + ".ammo", turret.getAmmo());
            tmp.set(base + ".active", turret.isActive());

            i++;
        }

        try {
            tmp.save(tmpFile);
            Files.move(
                tmpFile.toPath(),
                dataFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            );
            // Reloads dataConfig so that it matches what is now on disk.
            dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        } catch (AtomicMoveNotSupportedException e) {
            try {
                // When an atomic move is not supported, a plain replacing move is used instead.
                Files.move(tmpFile.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                dataConfig = YamlConfiguration.loadConfiguration(dataFile);
            } catch (IOException ex) {
                plugin.getLogger().severe("[Turret] Failed to save turrets_data.yml: " + ex.getMessage());
            }
        } catch (IOException e) {
            plugin.getLogger().severe("[Turret] Failed to save turrets_data.yml: " + e.getMessage());
        }
    }

    /**
     * Create a new turret at the given location.
     */
    public boolean createTurret(Location location, String owner) {
        // A second turret at the same block is refused, and the existing turret is kept unchanged.
        if (turrets.containsKey(location)) {
            return false;
        }

        int ammo = plugin.getTurretsConfig().getInt("turrets.default-ammo", 64);
        int range = plugin.getTurretsConfig().getInt("turrets.range", 12);
        int damage = plugin.getTurretsConfig().getInt("turrets.damage", 3);
        int fireRate = plugin.getTurretsConfig().getInt("turrets.fire-rate-ticks", 20);

        Turret turret = new Turret(location, owner, ammo, range, damage, fireRate);
        turrets.put(location, turret);
        // Every new turret rewrites the whole data file.
        saveTurrets();
        return true;
    }

    /**
     * Remove a turret at the given location.
     */
    public boolean removeTurret(Location location) {
        Turret removed = turrets.remove(location);
        if (removed != null) {
            saveTurrets();
            return true;
        }
        return false;
    }

    /**
     * Get turret at a location.
     */
    public Turret getTurret(Location location) {
        return turrets.get(location);
    }

    /**
     * Get all turrets.
     */
    public Collection<Turret> getAllTurrets() {
        // Returns the map's live values view, so later additions and removals show through it.
        return turrets.values();
    }

    /**
     * Get turret count.
     */
    public int getTurretCount() {
        return turrets.size();
    }

    /**
     * Get all turrets belonging to a player.
     */
    public List<Turret> getPlayerTurrets(String owner) {
        List<Turret> list = new ArrayList<>();
        for (Turret t : turrets.values()) {
            // Owner matching is an exact, case-sensitive name comparison.
            if (t.getOwner().equals(owner)) list.add(t);
        }
        return list;
    }

    /**
     * Start the turret target/fire task.
     */
    private void startTurretTask() {
        turretTask = new BukkitRunnable() {
            @Override
            public void run() {
                processTurrets();
            }
        };
        // Runs on the main thread, first after 10 ticks and then every 10 ticks.
        turretTask.runTaskTimer(plugin, 10L, 10L);
    }

    /**
     * Process all turrets - find and fire at zombies.
     */
    private void processTurrets() {
        for (Turret turret : turrets.values()) {
            // isValid checks the block type on every cycle; a turret whose block has changed stays
            // registered but does not shoot.
            if (!turret.isValid() || !turret.isActive()) continue;

            Location turretLoc = turret.getLocation();
            if (turretLoc.getWorld() == null) continue;

            List<Zombie> nearby = findNearbyZombies(turretLoc, turret.getRange());

            if (nearby.isEmpty()) continue;
            // Because the task runs every 10 ticks, the default fire rate of 20 ticks lets a
            // turret shoot at most every second cycle, and a fire rate below 10 ticks cannot shoot
            // faster than the task runs.
            if (!turret.canFire()) continue;

            Zombie target = findClosestZombie(turretLoc, nearby);
            if (target != null) {
                fireAtZombie(turret, target);
            }
        }
    }

    private List<Zombie> findNearbyZombies(Location center, int range) {
        List<Zombie> list = new ArrayList<>();
        // The search is a box with half-size range around the block's corner, so with range 12 a
        // zombie in a corner can be about 20.8 blocks away.
        for (Entity e : center.getWorld().getNearbyEntities(center, range, range, range)) {
            // Mob types whose interfaces extend Zombie are also matched, and dead ones are
            // skipped.
            if (e instanceof Zombie z && !z.isDead()) {
                list.add(z);
            }
        }
        return list;
    }

    private Zombie findClosestZombie(Location turretLoc, List<Zombie> zombies) {
        Zombie closest = null;
        double minDist = Double.MAX_VALUE;
        for (Zombie z : zombies) {
            // Squared distances give the same order as real distances without computing a square
            // root.
            double d = turretLoc.distanceSquared(z.getLocation());
            if (d < minDist) {
                minDist = d;
                closest = z;
            }
        }
        return closest;
    }

    private void fireAtZombie(Turret turret, Zombie target) {
        Location loc = turret.getLocation();
        // The particle is offset by 0.5 on each axis so that it appears at the centre of the
        // block.
        loc.getWorld().spawnParticle(Particle.CRIT, loc.clone().add(0.5, 0.5, 0.5), 5, 0.1, 0.1, 0.1, 0.1);
        loc.getWorld().playSound(loc, Sound.ENTITY_ARROW_SHOOT, 0.5f, 1.2f);

        // The shot spends one ammo and restarts the cooldown before the damage is dealt.
        turret.fire();
        target.damage(turret.getDamage());

        // The knockback points from the turret block's corner toward the zombie and is scaled to a
        // length of 0.5, then added to the zombie's current velocity.
        Vector kb = target.getLocation().toVector()
            .subtract(loc.toVector())
            .normalize()
            .multiply(0.5);
        target.setVelocity(target.getVelocity().add(kb));

        target.getWorld().spawnParticle(Particle.FLAME, target.getLocation().add(0, 1, 0), 10, 0.2, 0.2, 0.2, 0.1);
    }

    /**
     * Clean up all turrets and stop tasks.
     */
    public void cleanup() {
        // Stops the task first so that no shot changes the ammo values while they are being saved.
        if (turretTask != null) turretTask.cancel();
        saveTurrets();
        turrets.clear();
    }
}
