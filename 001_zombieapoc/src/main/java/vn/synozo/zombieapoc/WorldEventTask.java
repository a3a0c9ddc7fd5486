/*
 * Drives two world events from one repeating task that also listens for world unloads: per-world
 * blood moons and timed supply-drop chests. Each run first rolls or ends blood moons in
 * normal-environment worlds, then refreshes strength and speed on every zombie in worlds whose
 * blood moon flag is set, then spawns a drop once the wall-clock deadline passes and schedules the
 * next one. Settings are cached by loadConfig, which the constructor runs before the first drop is
 * scheduled, while loot tables are reread from the events config on each drop. Blood moon state
 * lives in two UUID-keyed maps that onWorldUnload clears.
 */
package vn.synozo.zombieapoc;

import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

import vn.synozo.zombieapoc.api.events.BloodMoonEndEvent;
import vn.synozo.zombieapoc.api.events.BloodMoonStartEvent;
import vn.synozo.zombieapoc.api.events.SupplyDropEvent;
import vn.synozo.zombieapoc.items.ZItem;
import vn.synozo.zombieapoc.items.ZItemRegistry;

/**
 * Implements Listener only for onWorldUnload, so the per-world maps are cleaned up only if this
 * instance is also registered with the plugin manager.
 */
public class WorldEventTask extends BukkitRunnable implements Listener {

    private final ZombieApoc plugin;
    /**
     * Shared generator for player picks, drop radius, loot shuffling, chances and amounts; the
     * drop angle and the blood moon roll use ThreadLocalRandom instead.
     */
    private final Random random = new Random();

    /**
     * Epoch milliseconds, not ticks, because run compares it against System.currentTimeMillis.
     */
    private long nextDropTime;
    /**
     * Null when nobody was online at scheduling time; spawnSupplyDrop then picks its own location.
     */
    private Location nextDropLocation;

    // Per-world blood moon state
    private final Map<java.util.UUID, Boolean> bloodMoonStates = new ConcurrentHashMap<>();

    // Tracks the last rolled day per world to avoid double-rolling
    private final Map<java.util.UUID, Long> bloodMoonRolledDay = new java.util.HashMap<>();

    // === Cached config values ===
    private boolean bloodMoonEnabled;
    /**
     * Compared against nextDouble in [0,1), so it is a fraction: 0.05 gives a 5% chance per
     * eligible night, 1 or more always starts, 0 or less never does.
     */
    private double  bloodMoonChance;
    /**
     * Zero or negative disables natural blood moons, because isCycleDay is then false; with 7,
     * days 0, 7, 14 and so on qualify.
     */
    private int     bloodMoonCycleDays;
    private String  bloodMoonStartMsg;
    private String  bloodMoonEndMsg;

    private boolean supplyDropEnabled;
    /**
     * Interval in ticks, turned into milliseconds at 50 ms per tick: 18000 ticks gives 900000 ms,
     * fifteen minutes.
     */
    private long    supplyDropInterval;
    private boolean supplyDropAnnounceLoc;
    /**
     * Radii in blocks around a random player; when max is not above min the radius is exactly min.
     */
    private int     supplyDropMinRadius;
    private int     supplyDropMaxRadius;

    /**
     * loadConfig must run first, since calculateNextDrop reads the interval and radii it caches.
     */
    public WorldEventTask(ZombieApoc plugin) {
        this.plugin = plugin;
        loadConfig();
        calculateNextDrop();
    }

    /**
     * Reads all event settings from events.yml once and caches them.
     */
    public void loadConfig() {
        // Calling this again refreshes cached values but does not reschedule the pending drop, so
        // a new interval applies only from the next drop on.
        FileConfiguration ev = plugin.getEventsConfig();

        // Blood Moon settings
        bloodMoonEnabled   = ev.getBoolean("blood-moon.enabled", true);
        bloodMoonChance    = ev.getDouble("blood-moon.chance", 0.05);
        bloodMoonCycleDays = ev.getInt("blood-moon.cycle-days", 7);

        // Messages: plugin messages take priority, events.yml is fallback
        bloodMoonStartMsg = plugin.getMessage("blood-moon-start");
        bloodMoonEndMsg   = plugin.getMessage("blood-moon-end");

        // If getMessage returned the unknown-message fallback, try events.yml
        if (bloodMoonStartMsg.startsWith("blood-moon-start")) {
            // colorize is applied only to these events.yml fallbacks; getMessage results are used
            // exactly as returned.
            bloodMoonStartMsg = ZombieApoc.colorize(ev.getString("blood-moon.announce.start", "&cBLOOD MOON RISES!"));
        }
        if (bloodMoonEndMsg.startsWith("blood-moon-end")) {
            bloodMoonEndMsg = ZombieApoc.colorize(ev.getString("blood-moon.announce.end", "&aBlood Moon ended."));
        }

        // Supply Drop settings
        supplyDropEnabled     = ev.getBoolean("supply-drop.enabled", true);
        supplyDropInterval    = ev.getLong("supply-drop.interval", 18000L);
        supplyDropAnnounceLoc = ev.getBoolean("supply-drop.announce-location", false);
        supplyDropMinRadius   = ev.getInt("supply-drop.spawn-radius.min", 100);
        supplyDropMaxRadius   = ev.getInt("supply-drop.spawn-radius.max", 200);
    }

    /**
     * Worlds never set, or removed on unload, read as no blood moon.
     */
    public boolean isBloodMoon(org.bukkit.World world) {
        return bloodMoonStates.getOrDefault(world.getUID(), false);
    }

    /**
     * Only flips the flag, with no broadcast, sound or event, unlike forceStartBloodMoon.
     */
    public void setBloodMoon(org.bukkit.World world, boolean active) {
        bloodMoonStates.put(world.getUID(), active);
    }

    public long getNextDropTime() {
        return nextDropTime;
    }

    public Location getNextDropLocation() {
        return nextDropLocation;
    }

    @Override
    public void run() {
        // Zombie buffs below still apply when natural blood moons are disabled, for worlds flagged
        // through setBloodMoon or forceStartBloodMoon.
        if (bloodMoonEnabled) {
            checkBloodMoon();
        }

        for (org.bukkit.World world : Bukkit.getWorlds()) {
            if (isBloodMoon(world)) {
                for (Zombie z : world.getEntitiesByClass(Zombie.class)) {
                    // 3000 ticks outlasts this task's period, so the buffs stay on while the
                    // blood moon lasts. The last ones run on briefly after it ends.
                    z.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 3000, 0));
                    z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 3000, 0));
                }
            }
        }

        // Wall-clock time keeps the drop on real time regardless of tick lag, but it fires on the
        // first run after the deadline, so up to one task period late.
        if (supplyDropEnabled && System.currentTimeMillis() >= nextDropTime) {
            spawnSupplyDrop();
            // Rescheduled even when spawnSupplyDrop returned early with nobody online, so that
            // interval's drop is simply skipped.
            calculateNextDrop();
        }
    }

    private void checkBloodMoon() {
        for (org.bukkit.World world : Bukkit.getWorlds()) {
            // Nether and End worlds are never rolled or stopped here.
            if (world.getEnvironment() != org.bukkit.World.Environment.NORMAL) continue;

            long time = world.getTime();
            // Full time counts all elapsed ticks; full time 168500 gives day 7, and with a
            // seven-day cycle 7 % 7 is 0, so that night is eligible.
            long day  = world.getFullTime() / 24000L;

            // Night spans day time 13000 through 23000 inclusive; everything else counts as
            // morning for the stop branch.
            boolean isNight       = (time >= 13000 && time <= 23000);
            boolean isCycleDay    = bloodMoonCycleDays > 0 && (day % bloodMoonCycleDays == 0);

            if (isNight && isCycleDay) {
                // Only roll once per day per world
                if (!isBloodMoon(world)) {
                    // A -1 default ensures the first eligible night in a world always gets a roll.
                    Long lastRolledDay = bloodMoonRolledDay.getOrDefault(world.getUID(), -1L);
                    if (lastRolledDay != day) {
                        // The day is stored before rolling, so a failed roll is not retried on
                        // later runs of the same night.
                        bloodMoonRolledDay.put(world.getUID(), day);
                        double roll = ThreadLocalRandom.current().nextDouble();
                        if (roll < bloodMoonChance) {
                            startBloodMoon(world);
                        }
                    }
                }
            } else if (!isNight) {
                // Morning — end blood moon and clear per-day roll tracker
                bloodMoonRolledDay.remove(world.getUID());
                // Also reached for forced blood moons, so one forced during daytime ends on the
                // next run.
                if (isBloodMoon(world)) {
                    stopBloodMoon(world);
                }
            }
            // NOTE: if isNight but not a cycle day, do NOT stop an active blood moon —
            // it should persist for the full night until morning.
        }
    }

    private void startBloodMoon(org.bukkit.World world) {
        setBloodMoon(world, true);
        Bukkit.broadcastMessage(bloodMoonStartMsg);
        // Played at the world spawn rather than near players.
        world.playSound(world.getSpawnLocation(), Sound.EVENT_RAID_HORN, 100f, 0.5f);
        // Listeners run after the flag is set and the message sent, so isBloodMoon already reports
        // true for them.
        Bukkit.getPluginManager().callEvent(new BloodMoonStartEvent(world));
    }

    private void stopBloodMoon(org.bukkit.World world) {
        setBloodMoon(world, false);
        Bukkit.broadcastMessage(bloodMoonEndMsg);
        Bukkit.getPluginManager().callEvent(new BloodMoonEndEvent(world));
    }

    /**
     * Clean up per-world state when a world is unloaded.
     */
    @EventHandler
    public void onWorldUnload(WorldUnloadEvent event) {
        java.util.UUID worldId = event.getWorld().getUID();
        bloodMoonStates.remove(worldId);
        bloodMoonRolledDay.remove(worldId);
    }

    /**
     * Force-starts a Blood Moon in the given world, bypassing chance & cycle-day checks.
     */
    public void forceStartBloodMoon(org.bukkit.World world) {
        // The guard prevents duplicate broadcasts and events; natural checks still end it at the
        // next daytime run.
        if (!isBloodMoon(world)) startBloodMoon(world);
    }

    /**
     * Force-stops any active Blood Moon in the given world.
     */
    public void forceStopBloodMoon(org.bukkit.World world) {
        if (isBloodMoon(world)) stopBloodMoon(world);
    }

    private void calculateNextDrop() {
        // With the default interval of 18000 ticks this is now plus 900000 ms.
        nextDropTime = System.currentTimeMillis() + (supplyDropInterval * 50L);

        java.util.List<? extends Player> online = new java.util.ArrayList<>(Bukkit.getOnlinePlayers());
        if (!online.isEmpty()) {
            // The drop lands in that player's world, so worlds with no players never get one.
            Player randomPlayer = online.get(random.nextInt(online.size()));

            int range = supplyDropMaxRadius - supplyDropMinRadius;
            // nextInt excludes its bound, so min 100 and max 200 give a radius from 100 to 199.
            int radius = supplyDropMinRadius + (range > 0 ? random.nextInt(range) : 0);
            double angle = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;

            // Casting to int truncates toward zero, so the real distance can be slightly under the
            // radius.
            int offsetX = (int) (Math.cos(angle) * radius);
            int offsetZ = (int) (Math.sin(angle) * radius);

            int spawnX = randomPlayer.getLocation().getBlockX() + offsetX;
            int spawnZ = randomPlayer.getLocation().getBlockZ() + offsetZ;
            // The chest goes at this height; spawnSupplyDrop(Location) moves it up one block if
            // that spot holds a solid block.
            int spawnY = randomPlayer.getWorld().getHighestBlockYAt(spawnX, spawnZ);

            nextDropLocation = new Location(randomPlayer.getWorld(), spawnX, spawnY, spawnZ);
        } else {
            nextDropLocation = null;
        }
    }

    public void spawnSupplyDrop() {
        java.util.List<? extends Player> online = new java.util.ArrayList<>(Bukkit.getOnlinePlayers());
        if (online.isEmpty()) return;

        Location loc = nextDropLocation;
        if (loc == null) {
            Player randomPlayer = online.get(random.nextInt(online.size()));
            // Fallback offsets are -100 to 99 on each axis, a square around the player rather than
            // the configured ring.
            int spawnX = randomPlayer.getLocation().getBlockX() + random.nextInt(200) - 100;
            int spawnZ = randomPlayer.getLocation().getBlockZ() + random.nextInt(200) - 100;
            int spawnY = randomPlayer.getWorld().getHighestBlockYAt(spawnX, spawnZ);
            loc = new Location(randomPlayer.getWorld(), spawnX, spawnY, spawnZ);
        }

        spawnSupplyDrop(loc);
    }

    public void spawnSupplyDrop(Location loc) {
        // Fired before the placement checks, so listeners get it even when the drop is then
        // skipped.
        Bukkit.getPluginManager().callEvent(new SupplyDropEvent(loc));

        // Decide where to place the chest: target block directly, or one above if
        // current block is solid.
        Material blockType = loc.getBlock().getType();
        // Only occluding blocks force the move up; anything else that is not air is overwritten by
        // the chest.
        if (!blockType.isAir() && blockType.isOccluding()) {
            // Block is occupied by solid material — try one block above as fallback
            Location above = loc.clone().add(0, 1, 0);
            // The spot above must be air; any other block there aborts the drop.
            if (!above.getBlock().getType().isAir()) {
                // Both positions are occupied — log a warning and abort
                plugin.getLogger().warning("[SupplyDrop] Cannot place chest at " +
                        loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ() +
                        " — block is occupied. Drop skipped.");
                return;
            }
            loc = above;
        }

        loc.getBlock().setType(Material.CHEST);

        // Guards the cast in case the block did not become a chest.
        if (loc.getBlock().getState() instanceof Chest) {
            Chest chest = (Chest) loc.getBlock().getState();

            FileConfiguration ev = plugin.getEventsConfig();
            ConfigurationSection lootSection = ev.getConfigurationSection("supply-drop.loot");
            if (lootSection != null) {
                ConfigurationSection items = lootSection.getConfigurationSection("items");
                int minItems = lootSection.getInt("min-items", 3);
                int maxItems = lootSection.getInt("max-items", 7);

                // With min 3 and max 7 this targets 3 to 7 items; fewer land when entries fail
                // their chance or run out.
                int itemsToPlace = minItems + (maxItems > minItems ? random.nextInt(maxItems - minItems + 1) : 0);
                int placed = 0;

                if (items != null) {
                    java.util.List<String> keys = new java.util.ArrayList<>(items.getKeys(false));
                    // Shuffling gives a random order in which each entry is tried at most once, so
                    // no entry is added twice.
                    Collections.shuffle(keys, random);

                    for (String key : keys) {
                        if (placed >= itemsToPlace) break;
                        ConfigurationSection itemSec = items.getConfigurationSection(key);
                        if (itemSec == null) continue;

                        double chance = itemSec.getDouble("chance", 50.0);
                        // Chance is a percentage: 50 passes when nextDouble*100 is below 50, about
                        // half the time.
                        if (random.nextDouble() * 100.0 >= chance) continue;

                        ItemStack item = null;
                        String type = itemSec.getString("type", "material");
                        if (type.equalsIgnoreCase("custom")) {
                            String itemKey = itemSec.getString("key", "");
                            ZItem zi = ZItemRegistry.getItemByKey(itemKey);
                            // An unknown registry key leaves item null, so the entry is skipped
                            // without counting toward the target.
                            if (zi != null) item = zi.create();
                        } else {
                            String matStr = itemSec.getString("material", "AIR");
                            try {
                                item = new ItemStack(Material.valueOf(matStr.toUpperCase()));
                            } catch (IllegalArgumentException e) {
                                plugin.getLogger().warning("[SupplyDrop] Invalid material: " + matStr);
                            }
                        }

                        // The AIR default for a missing material falls here, and placed counts
                        // only entries actually added.
                        if (item != null && item.getType() != Material.AIR) {
                            String amountStr = itemSec.getString("amount", "1");
                            item.setAmount(parseAmount(amountStr));
                            chest.getInventory().addItem(item);
                            placed++;
                        }
                    }
                }
            } else {
                // Fallback if events.yml has no loot section
                plugin.getLogger().warning("[SupplyDrop] 'supply-drop.loot' not found in events.yml — using fallback loot.");
                ZItem antivirus = ZItemRegistry.getItemByKey("antivirus");
                ZItem bandage   = ZItemRegistry.getItemByKey("bandage");
                if (antivirus != null) chest.getInventory().addItem(antivirus.create());
                if (bandage   != null) chest.getInventory().addItem(bandage.create());
                chest.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 2));
                chest.getInventory().addItem(new ItemStack(Material.IRON_INGOT, 5));
            }

            if (supplyDropAnnounceLoc) {
                String msg = plugin.getMessage("supply-drop-location")
                        .replace("%x%", String.valueOf(loc.getBlockX()))
                        .replace("%y%", String.valueOf(loc.getBlockY()))
                        .replace("%z%", String.valueOf(loc.getBlockZ()));
                Bukkit.broadcastMessage(msg);
            } else {
                Bukkit.broadcastMessage(plugin.getMessage("supply-drop"));
            }
            // The lightning is visual only and marks the chest's final location.
            loc.getWorld().strikeLightningEffect(loc);
        }
    }

    /** Parses "5" or "3-7" into an integer amount */
    private int parseAmount(String raw) {
        // "3-7" yields 3 to 7 inclusive, "7-3" yields 7, and anything unparsable, such as "-5"
        // whose first part is empty, yields 1.
        try {
            if (raw.contains("-")) {
                String[] p = raw.split("-");
                int lo = Integer.parseInt(p[0].trim());
                int hi = Integer.parseInt(p[1].trim());
                return lo + (hi > lo ? random.nextInt(hi - lo + 1) : 0);
            }
            return Integer.parseInt(raw.trim());
        } catch (Exception e) {
            return 1;
        }
    }
}
