package vn.synozo.zombieapoc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Main plugin class and its only event listener. The nested task classes are inner classes because
 * they read its private state, such as config and the static helpers.
 */
public final class ZombieApoc extends JavaPlugin implements Listener {

    /**
     * Set first in onEnable so that ZombieUtils and WaveManager can reach the plugin through
     * getInstance() without being handed a reference.
     */
    private static ZombieApoc instance;
    private FileConfiguration config;

    // Wave system
    private Map<World, WaveManager> waveManagers = new HashMap<>();
    private BossBar globalBossBar;

    // Keys
    private NamespacedKey breakerKey, aiKey, infectKey, mutateKey, mutateAgeKey;
    private NamespacedKey screamerKey, spitterKey, sunSlowKey, bloodMoonKey;
    private NamespacedKey bleedingKey;
    
    private NamespacedKey tankKey, explosiveKey, poisonKey, bossKey;
    private NamespacedKey acidKey; // Spitter projectile identifier

    // Breaker
    private Set<Material> breakableBlocks;
    private double breakChance;
    private int breakRadius;

    // Tasks
    private ZombieBreakerTask breakerTask;
    private InfectionTask infectionTask;
    private MutationTask mutationTask;
    private AmbientMoanTask moanTask;
    private ScreamerScreamTask screamerTask;
    private SpitterSpitTask spitterTask;
    private SunEffectTask sunEffectTask;
    private BloodMoonTask bloodMoonTask;
    private TankFootstepTask tankTask;
    private ZombieScentTask scentTask;
    private SupplyDropTask supplyDropTask;
    private BleedingTask bleedingTask;

    // Spawn control
    private boolean spawnControlEnabled;
    private boolean onlyZombies;
    private boolean vanillaZombiesAllowed;
    private Set<EntityType> allowedVanillaZombies = new HashSet<>();

    // Sun
    private String sunMode;
    private int sunSlowLevel;
    private boolean sunOnlyDay;
    private int sunLightThreshold;

    /**
     * Returns false for every world when the blood-moon task was never started because
     * blood-moon.enabled is false.
     */
    public boolean isBloodMoon(World world) {
        return bloodMoonTask != null && bloodMoonTask.isBloodMoon(world);
    }

    @Override
    public void onEnable() {
        instance = this;
        getLogger().info("Starting ZombieApocalypseSSS...");

        // saveDefaultConfig writes into this folder, so the folder has to exist before the config
        // step below.
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
            getLogger().info("Created data folder.");
        }

        try {
            saveDefaultConfig();
            getLogger().info("Config check passed.");
        } catch (Exception e) {
            getLogger().severe("Error saving config: " + e.getMessage());
            e.printStackTrace();
        }

        config = getConfig();
        // A config that parses but has no keys would leave every lookup on its default, so the
        // bundled config.yml is copied over it and reread.
        if (config.getKeys(true).isEmpty()) {
            getLogger().warning("Config appears empty. Forcing reset...");
            saveResource("config.yml", true);
            reloadConfig();
            config = getConfig();
        }

        // Keys and settings must be loaded before events are registered and tasks are started,
        // because both use the keys straight away.
        loadConfig();

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null when plugin.yml does not declare the command. Without this
        // check, setExecutor would throw and abort the whole enable.
        if (getCommand("zapoc") == null) {
            getLogger().severe("Command 'zapoc' is missing from plugin.yml");
        } else {
            getCommand("zapoc").setExecutor(this);
        }

        // Managers are only created here, not started. Waves begin only through the start or
        // hgstart commands.
        for (String worldName : config.getStringList("worlds.enabled")) {
            World w = Bukkit.getWorld(worldName);
            if (w != null) {
                waveManagers.put(w, new WaveManager(w));
                getLogger().info("Enabled apocalypse in world: " + worldName);
            } else {
                getLogger().warning("World not found: " + worldName);
            }
        }

        // Start all tasks
        startTasks();

        // Crafting
        ShapelessRecipe bandageRecipe = new ShapelessRecipe(new NamespacedKey(this, "bandage"), ZombieUtils.getBandage());
        // The bandage recipe is shapeless: two paper and one white wool in any grid positions.
        bandageRecipe.addIngredient(2, Material.PAPER);
        bandageRecipe.addIngredient(1, Material.WHITE_WOOL);
        getServer().addRecipe(bandageRecipe);

        getLogger().info("NovaZombieApoc FULL loaded! Variants, AI, Blood Moon, Sun Effects \ud83d\ude80\ud83e\udddf\u200d\u2642\ufe0f");
    }
    
    /**
     * Tasks are created fresh on every call. Callers must cancel the previous ones first, or each
     * timer will run twice.
     */
    private void startTasks() {
        if (config.getBoolean("zombie-breaking.enabled", true)) {
            breakerTask = new ZombieBreakerTask(this);
            breakerTask.runTaskTimer(this, 0, config.getLong("zombie-breaking.delay-ticks", 40L));
        }
        if (config.getBoolean("infection.enabled", true)) {
            infectionTask = new InfectionTask(this);
            infectionTask.runTaskTimer(this, 0, 20L);
        }
        if (config.getBoolean("mutation.enabled", true)) {
            mutationTask = new MutationTask(this);
            mutationTask.runTaskTimer(this, 0, 20L);
        }
        if (config.getBoolean("moans.enabled", true)) {
            moanTask = new AmbientMoanTask(this);
            moanTask.runTaskTimer(this, 0, config.getLong("moans.interval-ticks", 200L));
        }
        // These two tasks only start when their type has a weight above zero, since no zombie
        // could carry their tag otherwise.
        if (config.getDouble("zombies.types.screamer", 0) > 0) {
            screamerTask = new ScreamerScreamTask(this);
            screamerTask.runTaskTimer(this, 0, 40L);
        }
        if (config.getDouble("zombies.types.spitter", 0) > 0) {
            spitterTask = new SpitterSpitTask(this);
            spitterTask.runTaskTimer(this, 0, 40L);
        }
        if (config.getBoolean("sun-effect.enabled", true)) {
            sunEffectTask = new SunEffectTask(this);
            sunEffectTask.runTaskTimer(this, 0, 40L);
        }
        if (config.getBoolean("blood-moon.enabled", true)) {
            bloodMoonTask = new BloodMoonTask(this);
            // Runs every 2400 ticks (2 minutes). That spacing decides how often the start window
            // below gets checked.
            bloodMoonTask.runTaskTimer(this, 0L, 2400L); // Check every 2 min
        }
        
        tankTask = new TankFootstepTask(this);
        tankTask.runTaskTimer(this, 0, 15L); // Every 0.75s
        
        scentTask = new ZombieScentTask(this);
        scentTask.runTaskTimer(this, 0, 60L); // Every 3s
        
        supplyDropTask = new SupplyDropTask(this);
        // Run every 15 min (18000 ticks)
        supplyDropTask.runTaskTimer(this, 18000L, 18000L);
        
        bleedingTask = new BleedingTask(this);
        bleedingTask.runTaskTimer(this, 0, 40L); // Every 2s
    }

    @Override
    public void onDisable() {
        // Boss bar players are removed first so that no client keeps a stale bar after the plugin
        // unloads.
        if (globalBossBar != null) globalBossBar.removeAll();
        waveManagers.values().forEach(WaveManager::stop);
        if (breakerTask != null) breakerTask.cancel();
        if (infectionTask != null) infectionTask.cancel();
        if (mutationTask != null) mutationTask.cancel();
        if (moanTask != null) moanTask.cancel();
        if (screamerTask != null) screamerTask.cancel();
        if (spitterTask != null) spitterTask.cancel();
        if (sunEffectTask != null) sunEffectTask.cancel();
        if (bloodMoonTask != null) bloodMoonTask.cancel();
        if (tankTask != null) tankTask.cancel();
        if (scentTask != null) scentTask.cancel();
        if (supplyDropTask != null) supplyDropTask.cancel();
        if (bleedingTask != null) bleedingTask.cancel();
    }

    /**
     * Called again on reload, so any collection that is reused here must be reset rather than
     * appended to.
     */
    private void loadConfig() {
        breakableBlocks = new HashSet<>();
        for (String line : config.getStringList("zombie-breaking.blocks")) {
            try {
                // Names are upper-cased to match Material constants. Unknown names are logged and
                // skipped, not fatal.
                breakableBlocks.add(Material.valueOf(line.toUpperCase()));
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid block in config: " + line);
            }
        }
        // The config holds a percentage: the default 30 becomes 0.3 per check.
        breakChance = config.getDouble("zombie-breaking.chance", 30) / 100.0;
        breakRadius = config.getInt("zombie-breaking.radius", 1);

        breakerKey = new NamespacedKey(this, "apoc-breaker");
        aiKey = new NamespacedKey(this, "apoc-ai");
        infectKey = new NamespacedKey(this, "apoc-infect-timer");
        mutateKey = new NamespacedKey(this, "apoc-mutate-level");
        mutateAgeKey = new NamespacedKey(this, "apoc-mutate-age");
        screamerKey = new NamespacedKey(this, "screamer");
        spitterKey = new NamespacedKey(this, "spitter");
        sunSlowKey = new NamespacedKey(this, "sun-slowed");
        bloodMoonKey = new NamespacedKey(this, "blood-moon-active");
        bleedingKey = new NamespacedKey(this, "apoc-bleeding");
        tankKey = new NamespacedKey(this, "apoc-tank");
        explosiveKey = new NamespacedKey(this, "apoc-explosive");
        poisonKey = new NamespacedKey(this, "apoc-poison");
        bossKey = new NamespacedKey(this, "apoc-boss");
        acidKey = new NamespacedKey(this, "apoc-acid");

        spawnControlEnabled = config.getBoolean("spawn-control.enabled", true);
        onlyZombies = config.getBoolean("spawn-control.only-zombies", true);
        vanillaZombiesAllowed = config.getBoolean("spawn-control.vanilla-zombies", true);

        // The same set instance lives across reloads, so it is cleared before refilling.
        allowedVanillaZombies.clear();
        for (String typeStr : config.getStringList("spawn-control.allowed-zombie-types")) {
            try {
                EntityType type = EntityType.valueOf(typeStr.toUpperCase());
                allowedVanillaZombies.add(type);
            } catch (Exception e) {
                getLogger().warning("Invalid zombie type: " + typeStr);
            }
        }

        sunMode = config.getString("sun-effect.mode", "slow");
        sunSlowLevel = config.getInt("sun-effect.slow-level", 1);
        sunOnlyDay = config.getBoolean("sun-effect.slow-only-day", true);
        sunLightThreshold = config.getInt("sun-effect.light-threshold", 7);
    }

    public static ZombieApoc getInstance() { return instance; }
    public FileConfiguration getPluginConfig() { return config; }
    public NamespacedKey getBreakerKey() { return breakerKey; }
    public NamespacedKey getAiKey() { return aiKey; }
    public NamespacedKey getInfectKey() { return infectKey; }
    public NamespacedKey getMutateKey() { return mutateKey; }
    public NamespacedKey getMutateAgeKey() { return mutateAgeKey; }
    public NamespacedKey getScreamerKey() { return screamerKey; }
    public NamespacedKey getSpitterKey() { return spitterKey; }
    public NamespacedKey getSunSlowKey() { return sunSlowKey; }
    public NamespacedKey getBloodMoonKey() { return bloodMoonKey; }
    public NamespacedKey getBleedingKey() { return bleedingKey; }
    public NamespacedKey getTankKey() { return tankKey; }
    public NamespacedKey getExplosiveKey() { return explosiveKey; }
    public NamespacedKey getPoisonKey() { return poisonKey; }
    public NamespacedKey getBossKey() { return bossKey; }
    public NamespacedKey getAcidKey() { return acidKey; }

    public Set<Material> getBreakableBlocks() { return breakableBlocks; }
    public double getBreakChance() { return breakChance; }
    public int getBreakRadius() { return breakRadius; }

    /**
     * Null maps to an empty string so that callers can pass config lookups that may be missing.
     */
    private static String colorize(String s) {
        if (s == null) return "";
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    private static void sendActionBar(Player p, String msg) {
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(msg));
    }

    /**
     * Created lazily and shared by every world. Any wave in any world overwrites the single title.
     */
    public BossBar getBossBar() {
        if (globalBossBar == null) {
            globalBossBar = Bukkit.createBossBar("\u00a7cNext Wave...", BarColor.RED, BarStyle.SEGMENTED_10);
            globalBossBar.setProgress(1.0);
        }
        return globalBossBar;
    }

    /**
     * Creates a manager on demand, so commands work in worlds that are not listed under
     * worlds.enabled.
     */
    public WaveManager getWaveManager(World world) {
        return waveManagers.computeIfAbsent(world, WaveManager::new);
    }

    /**
     * Runs numbered waves for one world. currentWave counts only the waves fired by its own timer.
     */
    public class WaveManager {
        private final World world;
        private int currentWave = 0;
        private BukkitRunnable waveTask;

        public WaveManager(World world) { this.world = world; }

        /**
         * stop() runs first so that a second start never leaves two timers firing waves.
         */
        public void start() {
            stop();
            currentWave = 0;
            waveTask = new BukkitRunnable() {
                @Override
                public void run() {
                    currentWave++;
                    spawnWave(currentWave);
                }
            };
            // The interval is in ticks: 6000 ticks is 5 minutes. The timer has a delay of 0, so
            // wave 1 fires immediately.
            long interval = config.getLong("waves.interval", 6000); // 5 min
            waveTask.runTaskTimer(ZombieApoc.getInstance(), 0, interval);
        }

        public void stop() {
            if (waveTask != null) {
                waveTask.cancel();
                waveTask = null;
            }
        }

        /**
         * Spawns the given wave number once and leaves currentWave and the timer untouched.
         */
        public void forceWave(int wave) {
            spawnWave(wave);
        }

        private void spawnWave(int wave) {
            // With no players there is nobody to spawn around. This return also keeps nextInt from
            // being called with a size of 0 below.
            if (world.getPlayers().isEmpty()) return;

            int baseMobs = config.getInt("waves.base-mobs", 10);
            double multiplier = config.getDouble("waves.multiplier", 1.2);
            // Wave size grows geometrically and is truncated. For example, base 10 and multiplier
            // 1.2 give wave 1 = 10, wave 3 = 10 × 1.44 = 14.
            int amount = (int) (baseMobs * Math.pow(multiplier, wave - 1));

            ZombieApoc.getInstance().getBossBar().setTitle("\u00a7cWave " + wave + " started! Zombies: " + amount);
            for (Player p : world.getPlayers()) {
                ZombieApoc.getInstance().getBossBar().addPlayer(p);
                p.sendMessage("\u00a7c\u00a7lWAVE " + wave + " HAS STARTED!");
                p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f);
            }

            for (int i = 0; i < amount; i++) {
                // Each zombie picks a random player and an offset of -10 to 9 blocks on x and z
                // around that player.
                Location loc = world.getPlayers().get(new Random().nextInt(world.getPlayers().size())).getLocation()
                        .add(new Random().nextInt(20) - 10, 0, new Random().nextInt(20) - 10);
                // Y is moved to one above the highest block so the zombie stands on the surface
                // and not inside terrain.
                loc.setY(world.getHighestBlockYAt(loc) + 1);
                ZombieUtils.spawnCustomZombie(world, loc);
            }

            // Boss every Nth wave
            int bossEvery = config.getInt("boss.wave-every", 5);
            // boss.wave-every must be non-zero for this modulo. With the default of 5, waves 5,
            // 10, 15 and so on get a boss.
            if (wave % bossEvery == 0) {
                Player target = world.getPlayers().get(new Random().nextInt(world.getPlayers().size()));
                ZombieUtils.spawnBossZombie(world, target.getLocation());
            }
        }
    }

    /**
     * Static helpers for the plugin's custom items and zombies.
     */
    public static class ZombieUtils {
        private static final Random RAND = new Random();

        /**
         * Built fresh on every call. onPlayerInteract recognises the syringe by comparing against
         * this exact name and lore.
         */
        public static ItemStack getAntivirus() {
            ItemStack item = new ItemStack(Material.IRON_NUGGET);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName("\u00a7aAntivirus Syringe");
            meta.setLore(List.of("\u00a77Right-click to cure infection."));
            item.setItemMeta(meta);
            return item;
        }

        /**
         * Also the recipe result, and compared with isSimilar on use. A renamed bandage no longer
         * counts.
         */
        public static ItemStack getBandage() {
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName("\u00a7fBandage");
            meta.setLore(List.of("\u00a77Stops bleeding."));
            item.setItemMeta(meta);
            return item;
        }

        /**
         * Spawns a zombie, rolls its variant from the zombies.types weights, applies that
         * variant's stats and tags, and marks it for the breaker and mutation tasks.
         */
        public static Zombie spawnCustomZombie(World world, Location loc) {
            Zombie z = (Zombie) world.spawnEntity(loc, EntityType.ZOMBIE);

            // Roll custom type from config
            ConfigurationSection typesCfg = ZombieApoc.getInstance().getPluginConfig().getConfigurationSection("zombies.types");
            Map<String, Double> typeChances;
            if (typesCfg == null) {
                typeChances = Map.of("normal", 100.0);
            } else {
                // Every key in the section counts as a variant name, and its number is a weight.
                typeChances = typesCfg.getKeys(false).stream()
                    .collect(Collectors.toMap(k -> k, typesCfg::getDouble));
                if (typeChances.isEmpty()) {
                    typeChances = Map.of("normal", 100.0);
                }
            }

            // The values are relative weights, not percentages. With tank 10 and normal 90, the
            // total is 100, and a roll below 10 picks tank.
            double total = typeChances.values().stream().mapToDouble(Double::doubleValue).sum();
            double roll = RAND.nextDouble() * total;
            double current = 0;
            String chosen = "normal";
            for (Map.Entry<String, Double> e : typeChances.entrySet()) {
                current += e.getValue();
                // The strict less-than means a weight of 0 is never picked. If all weights are 0,
                // the roll is 0 and the result stays "normal".
                if (roll < current) {
                    chosen = e.getKey().toLowerCase();
                    break;
                }
            }

            // Apply custom behavior
            PersistentDataContainer pdc = z.getPersistentDataContainer();
            // Every variant scales this number. The default 20 × 1.5 gives 30, so a tank is set to
            // 120.
            double baseHealth = 20 * ZombieApoc.getInstance().getPluginConfig().getDouble("zombies.health-multi", 1.5);

            switch (chosen) {
                // Only tank, explosive, poison, screamer and spitter get a persistent tag. Other
                // variants are told apart only by their effects and name.
                case "tank" -> {
                    z.setHealth(baseHealth * 4);
                    z.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 1, true, false));
                    z.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, Integer.MAX_VALUE, 2, true, false));
                    world.playSound(loc, Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 0.8f);
                    z.setCustomName("\u00a7c\u00a7lTANK");
                    z.setCustomNameVisible(true);
                    pdc.set(ZombieApoc.getInstance().getTankKey(), PersistentDataType.BYTE, (byte)1);
                }
                case "explosive" -> {
                    z.setHealth(baseHealth * 1.2);
                    z.setCustomName("\u00a7eExplosive Zombie");
                    z.setCustomNameVisible(true);
                    pdc.set(ZombieApoc.getInstance().getExplosiveKey(), PersistentDataType.BYTE, (byte)1);
                }
                case "poison" -> {
                    z.setHealth(baseHealth);
                    z.getEquipment().setHelmet(new ItemStack(Material.LIME_CONCRETE));
                    z.setCustomName("\u00a72Poison Zombie");
                    z.setCustomNameVisible(true);
                    pdc.set(ZombieApoc.getInstance().getPoisonKey(), PersistentDataType.BYTE, (byte)1);
                }
                case "blind" -> {
                    z.setHealth(baseHealth * 1.1);
                    z.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 0, false, false));
                    world.spawnParticle(Particle.LARGE_SMOKE, loc.add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
                    z.setCustomName("\u00a78Blind Zombie");
                    z.setCustomNameVisible(true);
                }
                case "crawler" -> {
                    z.setBaby();
                    z.setHealth(baseHealth * 0.6);
                    z.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 2, true, false));
                    z.setCustomName("\u00a77Crawler");
                    z.setCustomNameVisible(true);
                }
                case "fast" -> {
                    z.setHealth(baseHealth * 0.8);
                    z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 1, true, false));
                    world.spawnParticle(Particle.ENTITY_EFFECT, loc.add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0.1);
                    z.setCustomName("\u00a7bFast Zombie");
                    z.setCustomNameVisible(true);
                }
                case "screamer" -> {
                    z.setHealth(baseHealth * 0.7);
                    z.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0, false, false));
                    world.spawnParticle(Particle.PORTAL, loc.add(0, 1, 0), 20, 0.3, 0.3, 0.3, 0.1);
                    z.setCustomName("\u00a75Screamer Zombie");
                    z.setCustomNameVisible(true);
                    pdc.set(ZombieApoc.getInstance().getScreamerKey(), PersistentDataType.BYTE, (byte)1);
                }
                case "spitter" -> {
                    z.setHealth(baseHealth * 0.9);
                    z.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 0, false, false));
                    world.spawnParticle(Particle.ITEM_SLIME, loc.add(0, 1, 0), 20, 0.4, 0.4, 0.4, 0.1);
                    z.setCustomName("\u00a72Spitter Zombie");
                    z.setCustomNameVisible(true);
                    pdc.set(ZombieApoc.getInstance().getSpitterKey(), PersistentDataType.BYTE, (byte)1);
                }
                // Covers "normal" as well as any config key that matches no case above.
                default -> z.setHealth(baseHealth);
            }

            // Common persistent flags
            pdc.set(ZombieApoc.getInstance().getBreakerKey(), PersistentDataType.BYTE, (byte)1);
            pdc.set(ZombieApoc.getInstance().getMutateAgeKey(), PersistentDataType.INTEGER, 0);
            pdc.set(ZombieApoc.getInstance().getMutateKey(), PersistentDataType.INTEGER, 0);

            // AI upgrade
            ZombieAIApplier.applyAI(z, ZombieApoc.getInstance());
            return z;
        }

        /**
         * Built on a normal custom spawn, so a boss also carries whatever variant tag it rolled.
         * The name and health set here replace the variant's.
         */
        public static Zombie spawnBossZombie(World world, Location loc) {
            Zombie boss = spawnCustomZombie(world, loc);
            boss.setCustomName("\u00a7c\u00a7lZOMBIE BOSS");
            boss.setCustomNameVisible(true);
            boss.setHealth(150);
            boss.getPersistentDataContainer().set(ZombieApoc.getInstance().getBossKey(), PersistentDataType.BYTE, (byte)1);
            boss.getEquipment().setArmorContents(new ItemStack[]{
                new ItemStack(Material.DIAMOND_HELMET),
                new ItemStack(Material.DIAMOND_CHESTPLATE),
                null, null
            });
            world.playSound(loc, Sound.ENTITY_WITHER_SPAWN, 1f, 0.8f);
            return boss;
        }
    }

    public static class ZombieAIApplier {
        public static void applyAI(Zombie zombie, ZombieApoc plugin) {
            // Increase follow range
            AttributeInstance followRange = zombie.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
            if (followRange != null) followRange.setBaseValue(40);
        }
    }

    // Breaker task
    public class ZombieBreakerTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public ZombieBreakerTask(ZombieApoc plugin) { this.plugin = plugin; }

        @Override
        public void run() {
            for (World world : Bukkit.getWorlds()) {
                for (Zombie zombie : world.getEntitiesByClass(Zombie.class)) {
                    // Only zombies from spawnCustomZombie carry this tag.
                    if (!zombie.getPersistentDataContainer().has(plugin.getBreakerKey(), PersistentDataType.BYTE)) continue;

                    // Scan the surrounding blocks for the first door, trapdoor, fence gate or other openable
                    Block nearest = null;
                    // Scans feet and head height in a 3×3 area: 18 blocks. The nearest == null
                    // guards stop the outer loops after the inner break, so the first hit in scan
                    // order wins, not the closest one.
                    for (int x = -1; x <= 1 && nearest == null; x++) for (int y = 0; y <= 1 && nearest == null; y++) for (int z = -1; z <= 1; z++) {
                        Block b = zombie.getLocation().add(x, y, z).getBlock();
                        if (b.getBlockData() instanceof org.bukkit.block.data.Openable ||
                            org.bukkit.Tag.DOORS.isTagged(b.getType()) ||
                            org.bukkit.Tag.TRAPDOORS.isTagged(b.getType()) ||
                            org.bukkit.Tag.FENCE_GATES.isTagged(b.getType())) {
                            nearest = b;
                            break;
                        }
                    }
                    // Falls back to the block the zombie faces, at most 2 blocks away.
                    if (nearest == null) nearest = zombie.getTargetBlockExact(2);

                    // Openable blocks qualify even when they are missing from
                    // zombie-breaking.blocks.
                    if (nearest != null && (plugin.getBreakableBlocks().contains(nearest.getType()) ||
                        nearest.getBlockData() instanceof org.bukkit.block.data.Openable)) {
                        // Two rolls per run. The first plays the hit sound, and the second breaks
                        // at 30%. At the default 0.3 chance, that is 0.09 per run.
                        if (Math.random() < plugin.getBreakChance()) {
                            world.playSound(nearest.getLocation(), Sound.BLOCK_WOOD_BREAK, 1f, 1f);
                            if (Math.random() < 0.3) {
                                nearest.breakNaturally();
                                world.playSound(nearest.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 1f, 1f);
                            }
                        }
                    }
                }
            }
        }
    }

    // Infection task
    public class InfectionTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public InfectionTask(ZombieApoc plugin) { this.plugin = plugin; }

        @Override
        public void run() {
            for (Player p : Bukkit.getOnlinePlayers()) {
                PersistentDataContainer pdc = p.getPersistentDataContainer();
                if (!pdc.has(plugin.getInfectKey(), PersistentDataType.INTEGER)) continue;

                // Counts down to zero and below. The default 12000 ticks takes 600 runs, about 10
                // minutes.
                int remaining = pdc.get(plugin.getInfectKey(), PersistentDataType.INTEGER);
                if (remaining > 0) {
                    pdc.set(plugin.getInfectKey(), PersistentDataType.INTEGER, remaining - 20);
                } else {
                    p.setHealth(0);
                    // The key is removed so the death and zombie spawn do not repeat on the next
                    // run.
                    pdc.remove(plugin.getInfectKey());
                    Bukkit.broadcastMessage(p.getName() + " succumbed to the infection!");
                    ZombieUtils.spawnCustomZombie(p.getWorld(), p.getLocation());
                }
            }
        }
    }

    // Mutation task
    public class MutationTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public MutationTask(ZombieApoc plugin) { this.plugin = plugin; }

        @Override
        public void run() {
            int interval = plugin.getPluginConfig().getInt("mutation.interval-ticks", 2400);
            int maxStages = plugin.getPluginConfig().getInt("mutation.max-mutations", 3);

            for (World world : Bukkit.getWorlds()) {
                for (Zombie zombie : world.getEntitiesByClass(Zombie.class)) {
                    PersistentDataContainer pdc = zombie.getPersistentDataContainer();
                    if (!pdc.has(plugin.getMutateAgeKey(), PersistentDataType.INTEGER)) continue;

                    int age = pdc.get(plugin.getMutateAgeKey(), PersistentDataType.INTEGER);
                    // 20 matches the 20-tick run period, so age is kept in game ticks. The default
                    // 2400 means one stage every 2 minutes.
                    age += 20;

                    if (age >= interval) {
                        int stage = pdc.getOrDefault(plugin.getMutateKey(), PersistentDataType.INTEGER, 0);
                        if (stage < maxStages) {
                            stage++;
                            pdc.set(plugin.getMutateKey(), PersistentDataType.INTEGER, stage);
                            pdc.set(plugin.getMutateAgeKey(), PersistentDataType.INTEGER, 0);

                            AttributeInstance maxHealth = zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                            if (maxHealth != null) {
                                // This compounds each stage: 20 becomes 24, then 28.8, then 34.56.
                                // The zombie is then healed to the new maximum.
                                maxHealth.setBaseValue(maxHealth.getBaseValue() * 1.2);
                                zombie.setHealth(maxHealth.getValue());
                            }
                            zombie.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, Integer.MAX_VALUE, stage - 1));
                            zombie.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 0));

                            world.spawnParticle(Particle.FLAME, zombie.getLocation().add(0, 1, 0), 10, 0.3, 0.5, 0.3, 0.05);
                            world.playSound(zombie.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, 1f, 1.5f);
                        } else {
                            // At the stage cap the age keeps growing instead of resetting, so no
                            // further stage is ever added.
                            pdc.set(plugin.getMutateAgeKey(), PersistentDataType.INTEGER, age);
                        }
                    } else {
                        pdc.set(plugin.getMutateAgeKey(), PersistentDataType.INTEGER, age);
                    }
                }
            }
        }
    }

    public class AmbientMoanTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public AmbientMoanTask(ZombieApoc plugin) { this.plugin = plugin; }

        @Override
        public void run() {
            for (World world : Bukkit.getWorlds()) {
                for (Zombie zombie : world.getEntitiesByClass(Zombie.class)) {
                    // Each zombie moans with a 10% chance per run, at a lower pitch than usual.
                    if (Math.random() < 0.1) {
                        world.playSound(zombie.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, 1f, 0.5f);
                    }
                }
            }
        }
    }

    public class ScreamerScreamTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public ScreamerScreamTask(ZombieApoc plugin) { this.plugin = plugin; }

        @Override
        public void run() {
            for (World world : Bukkit.getWorlds()) {
                for (Zombie zombie : world.getEntitiesByClass(Zombie.class)) {
                    if (!zombie.getPersistentDataContainer().has(plugin.getScreamerKey(), PersistentDataType.BYTE)) continue;
                    // A 20% chance per 40-tick run. Darkness lasts 100 ticks (5 seconds) for every
                    // player within a 10-block box.
                    if (Math.random() < 0.2) {
                        world.playSound(zombie.getLocation(), Sound.ENTITY_WARDEN_ROAR, 1.5f, 0.8f);
                        world.spawnParticle(Particle.SONIC_BOOM, zombie.getLocation().add(0, 1.5, 0), 1);
                        for (Entity nearby : zombie.getNearbyEntities(10, 10, 10)) {
                            if (nearby instanceof Player p) {
                                p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 100, 0, false, false));
                                p.sendMessage("\u00a75The Screamer deafens you!");
                            }
                        }
                    }
                }
            }
        }
    }

    public class SpitterSpitTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public SpitterSpitTask(ZombieApoc plugin) { this.plugin = plugin; }

        @Override
        public void run() {
            for (World world : Bukkit.getWorlds()) {
                for (Zombie zombie : world.getEntitiesByClass(Zombie.class)) {
                    if (!zombie.getPersistentDataContainer().has(plugin.getSpitterKey(), PersistentDataType.BYTE)) continue;
                    Player target = null;
                    // Starts above the 20-block cutoff, so only players within 20 blocks can be
                    // chosen, and the closest one wins.
                    double dist = 100;
                    for (Player p : world.getPlayers()) {
                        double d = p.getLocation().distance(zombie.getLocation());
                        if (d < 20 && d < dist) {
                            dist = d;
                            target = p;
                        }
                    }
                    if (target != null) {
                        Snowball ball = zombie.launchProjectile(Snowball.class);
                        ball.setCustomName("spitter_acid");
                        // The tag in the persistent data container is what onProjectileHit checks.
                        // The custom name is not used for that check.
                        ball.getPersistentDataContainer().set(plugin.getAcidKey(), PersistentDataType.BYTE, (byte)1); // Tag as Acid
                        // Aims from eye to eye at speed 1.5, overriding the launch velocity.
                        ball.setVelocity(target.getEyeLocation().toVector().subtract(zombie.getEyeLocation().toVector()).normalize().multiply(1.5));
                    }
                }
            }
        }
    }

    /**
     * In the overworld, zombies under open sky get slowness and have their burning cleared,
     * instead of taking sun damage.
     */
    public class SunEffectTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public SunEffectTask(ZombieApoc plugin) { this.plugin = plugin; }

        @Override
        public void run() {
            String mode = plugin.getPluginConfig().getString("sun-effect.mode", "slow");
            int threshold = plugin.getPluginConfig().getInt("sun-effect.light-threshold", 7);
            boolean onlyDay = plugin.getPluginConfig().getBoolean("sun-effect.slow-only-day", true);
            int slowLvl = plugin.getPluginConfig().getInt("sun-effect.slow-level", 1);

            for (World world : Bukkit.getWorlds()) {
                if (world.getEnvironment() != World.Environment.NORMAL) continue;
                // Day is ticks 0–12999 and 23001–23999 of the 24000-tick cycle.
                boolean isDay = world.getTime() < 13000 || world.getTime() > 23000;
                if (onlyDay && !isDay) continue;

                for (Zombie zombie : world.getEntitiesByClass(Zombie.class)) {
                    Block block = zombie.getLocation().getBlock();
                    // Sky light only, so torches never count. The default threshold of 7 needs sky
                    // light of 8 or more.
                    if (block.getLightFromSky() > threshold) {
                        if ("slow".equalsIgnoreCase(mode)) {
                            // 60 ticks outlasts the 40-tick run period, so the slowness stays on
                            // without gaps.
                            zombie.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, slowLvl));
                        }
                        zombie.setFireTicks(0);
                    }
                }
            }
        }
    }

    // Blood Moon
    public class BloodMoonTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        private final Map<World, Boolean> activeWorlds = new HashMap<>();

        public BloodMoonTask(ZombieApoc plugin) { this.plugin = plugin; }

        public boolean isBloodMoon(World world) { return activeWorlds.getOrDefault(world, false); }

        @Override
        public void run() {
            if (!plugin.getPluginConfig().getBoolean("blood-moon.enabled", true)) return;

            for (World world : Bukkit.getWorlds()) {
                if (world.getEnvironment() != World.Environment.NORMAL) continue;

                long time = world.getTime();
                // Night is ticks 13000–22999. Leaving that range while active ends the blood moon.
                boolean isNight = time >= 13000 && time < 23000;
                boolean isBlood = activeWorlds.getOrDefault(world, false);

                if (isNight && !isBlood) {
                    // Starting is only tried in the first 2000 ticks of night. That window is
                    // shorter than the 2400-tick period, so there is at most one try per night.
                    if (time >= 13000 && time < 15000) {
                        // Whole days since the world was created. Day 0 is excluded, so with cycle
                        // 14 the forced nights are days 14, 28 and so on.
                        long fullDay = world.getFullTime() / 24000L;
                        int cycle = plugin.getPluginConfig().getInt("blood-moon.cycle-days", 14);
                        double chance = plugin.getPluginConfig().getDouble("blood-moon.chance-per-night", 0.08);

                        boolean start = false;
                        if (cycle > 0 && fullDay > 0 && fullDay % cycle == 0) {
                            start = true;
                        } else if (Math.random() < chance) {
                            start = true;
                        }

                        if (start) {
                            activeWorlds.put(world, true);
                            isBlood = true;
                            Bukkit.broadcastMessage(ZombieApoc.colorize(plugin.getPluginConfig().getString("blood-moon.announce.start", "&cBLOOD MOON RISES!")));
                            world.playSound(world.getSpawnLocation(), Sound.EVENT_RAID_HORN, 100f, 0.5f);
                        }
                    }
                } else if (!isNight && isBlood) {
                    activeWorlds.put(world, false);
                    isBlood = false;
                    Bukkit.broadcastMessage(ZombieApoc.colorize(plugin.getPluginConfig().getString("blood-moon.announce.end", "&aBlood Moon ended.")));
                }

                if (isBlood) {
                    for (Zombie z : world.getEntitiesByClass(Zombie.class)) {
                        // 3000 ticks outlasts the 2400-tick period, so the buffs stay continuous
                        // while the blood moon lasts. The last ones run on briefly after it ends.
                        z.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 3000, 0));
                        z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 3000, 0));
                    }
                }
            }
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!config.getBoolean("infection.enabled", true)) return;

        // Handles melee hits from any zombie, tagged or not. Projectile hits are ignored because
        // the damager would be the snowball.
        if (event.getEntity() instanceof Player p && event.getDamager() instanceof Zombie z) {
            // Config value is a percentage: 15 becomes 0.15.
            double chance = config.getDouble("infection.chance-per-hit", 15) / 100.0;

            // Infection check
            if (Math.random() < chance) {
                // Overwrites any running countdown, so a new infecting hit restarts the full
                // incubation.
                p.getPersistentDataContainer().set(getInfectKey(), PersistentDataType.INTEGER, (int) config.getLong("infection.incubation-ticks", 12000));
                // %time% is always filled with the text 10m, whatever incubation-ticks is set to.
                p.sendMessage(colorize(config.getString("infection.infect-message", "&4Infected! &c%time%s").replace("%time%", "10m")));
            }
            
            // Bleeding check (20%)
            if (Math.random() < 0.20) {
                PersistentDataContainer pdc = p.getPersistentDataContainer();
                // The stored value is only a marker. Bleeding is not stacked by further hits and
                // lasts until a bandage is used.
                if (!pdc.has(getBleedingKey(), PersistentDataType.INTEGER)) {
                    pdc.set(getBleedingKey(), PersistentDataType.INTEGER, 1);
                    p.sendMessage("\u00a7cYou are bleeding! Find a bandage!");
                }
            }
            
            // Toxic Bite
            if (z.getPersistentDataContainer().has(getPoisonKey(), PersistentDataType.BYTE)) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 160, 1, true, true));
                p.getWorld().spawnParticle(Particle.ITEM_SLIME, p.getLocation().add(0,1,0), 15, 0.3, 0.3, 0.3, 0.1);
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (config.getBoolean("hg.no-netherite-drop", true)) {
            // Matches any material whose name contains NETHERITE.
            event.getDrops().removeIf(item -> item.getType().name().contains("NETHERITE"));
        }

        Player p = event.getEntity();
        // Corpse: spawn a zombie wearing the player's gear
        Location loc = p.getLocation();
        // spawnEntity uses the CUSTOM spawn reason, so onCreatureSpawn lets this corpse through.
        Zombie corpse = (Zombie) loc.getWorld().spawnEntity(loc, EntityType.ZOMBIE);
        corpse.setCustomName("\u00a7cCorpse of " + p.getName());
        corpse.setCustomNameVisible(true);
        // Keeps the corpse from despawning when players walk away.
        corpse.setRemoveWhenFarAway(false);
        // Equip same armor and held items
        corpse.getEquipment().setArmorContents(p.getInventory().getArmorContents());
        corpse.getEquipment().setItemInMainHand(p.getInventory().getItemInMainHand());
        corpse.getEquipment().setItemInOffHand(p.getInventory().getItemInOffHand());
        event.getDrops().clear(); // No drops; the gear is shown on the corpse
        
        // Setup AI for corpse
        ZombieAIApplier.applyAI(corpse, this);
    }
    
    @EventHandler
    public void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent event) {
        if (event.getEntity() instanceof Zombie z) {
            PersistentDataContainer pdc = z.getPersistentDataContainer();
            // Because of the else-if, a boss that also rolled explosive explodes and never gets
            // the antivirus roll.
            if (pdc.has(getExplosiveKey(), PersistentDataType.BYTE)) {
                // Explode
                Location loc = z.getLocation();
                // Power 3, with no fire and no block damage.
                z.getWorld().createExplosion(loc, 3f, false, false);
                z.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 10, 0.5,0.5,0.5, 0.1);
            } else if (pdc.has(getBossKey(), PersistentDataType.BYTE)) {
                 // A 5% antivirus drop from bosses only.
                 if(Math.random() < 0.05) event.getDrops().add(ZombieUtils.getAntivirus());
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        // Only right-clicks count. Left-clicks and physical triggers are ignored.
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_AIR && event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        
        Player p = event.getPlayer();
        ItemStack item = event.getItem();
        if (item == null) return;

        // isSimilar compares type and meta but not amount, so a whole stack matches. Cancelling
        // stops the vanilla use of the nugget or paper.
        if (item.isSimilar(ZombieUtils.getAntivirus())) {
            event.setCancelled(true);
            PersistentDataContainer pdc = p.getPersistentDataContainer();
            if (pdc.has(getInfectKey(), PersistentDataType.INTEGER)) {
                pdc.remove(getInfectKey());
                p.sendMessage("\u00a7aYou have been cured of the infection!");
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
                // Only used up when it actually cured something.
                item.subtract(1);
            } else {
                p.sendMessage("\u00a7cYou are not infected!");
            }
        } else if (item.isSimilar(ZombieUtils.getBandage())) {
            event.setCancelled(true);
            PersistentDataContainer pdc = p.getPersistentDataContainer();
            if (pdc.has(getBleedingKey(), PersistentDataType.INTEGER)) {
                pdc.remove(getBleedingKey());
                p.sendMessage("\u00a7aYou patched your wounds. Bleeding stopped!");
                p.playSound(p.getLocation(), Sound.ITEM_ARMOR_EQUIP_LEATHER, 1f, 1f);
                item.subtract(1);
            } else {
                p.sendMessage("\u00a7cYou are not bleeding!");
            }
        }
    }

    @EventHandler
    public void onProjectileHit(org.bukkit.event.entity.ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Snowball snowball)) return;
        // Only snowballs tagged by SpitterSpitTask count. Other snowballs keep vanilla behaviour.
        if (!snowball.getPersistentDataContainer().has(getAcidKey(), PersistentDataType.BYTE)) return;

        Location loc = event.getEntity().getLocation();
        World world = loc.getWorld();
        
        // Spread effect
        int radius = config.getInt("zombies.spitter.spit-area-radius", 3);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Location particleLoc = loc.clone().add(dx, dy, dz);
                    if (particleLoc.distance(loc) <= radius) {
                        world.spawnParticle(Particle.ITEM_SLIME, particleLoc.add(0.5, 0.5, 0.5), 5, 0.3, 0.3, 0.3, 0);
                        
                        // Damage nearby players standing in it
                        world.getNearbyEntities(particleLoc, radius, radius, radius, ent -> ent instanceof Player).forEach(ent -> {
                            Player p = (Player) ent;
                            p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, config.getInt("zombies.spitter.spit-potion-duration", 160), config.getInt("zombies.spitter.spit-potion-amplifier", 1), true, true));
                            
                            // Attribute the damage to the shooter when it is an entity
                            double damage = config.getDouble("zombies.spitter.spit-damage", 4);
                            // Naming the shooting zombie as the source credits it with the hit and
                            // any kill.
                            if (snowball.getShooter() instanceof Entity shooter) {
                                p.damage(damage, shooter);
                            } else {
                                p.damage(damage);
                            }
                        });
                    }
                }
            }
        }
        
        world.spawnParticle(Particle.ITEM_SLIME, loc, 30, 0.5, 0.5, 0.5, 0.1);
        world.playSound(loc, Sound.BLOCK_SLIME_BLOCK_BREAK, 1f, 0.8f);
        // Removed here so the acid snowball cannot trigger a second time.
        snowball.remove();
    }

    // Spawn control
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!spawnControlEnabled) return;
        EntityType type = event.getEntityType();
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();

        // Every spawn made by this plugin uses the CUSTOM reason. Exempting it keeps custom
        // zombies alive and stops the replacement spawn below from looping back here.
        if (reason == CreatureSpawnEvent.SpawnReason.CUSTOM) return;

        // Any listed hostile type not in allowed-zombie-types is blocked. With that list empty,
        // even plain zombies are blocked.
        if (onlyZombies && isHostileMob(type) && !allowedVanillaZombies.contains(type)) {
            event.setCancelled(true);
            return;
        }

        // Allowed types that spawn naturally or from spawners are swapped for a custom zombie at
        // the same spot.
        if (!vanillaZombiesAllowed && allowedVanillaZombies.contains(type) &&
            (reason == CreatureSpawnEvent.SpawnReason.NATURAL || reason == CreatureSpawnEvent.SpawnReason.SPAWNER)) {
            event.setCancelled(true);
            Location loc = event.getLocation();
            // Marked persistent so the replacement is not despawned like a normal natural mob.
            ZombieUtils.spawnCustomZombie(loc.getWorld(), loc).setPersistent(true);
        }
    }

    /**
     * Types missing from this list, such as passive mobs, are never blocked by onlyZombies.
     */
    private boolean isHostileMob(EntityType type) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIFIED_PIGLIN, ZOMBIE_VILLAGER, SKELETON, STRAY, SPIDER, CAVE_SPIDER,
                 CREEPER, WITCH, ENDERMITE, VEX, VINDICATOR, EVOKER, PILLAGER, RAVAGER, HOGLIN, ZOGLIN,
                 PHANTOM, WARDEN, BOGGED, GHAST, BLAZE, MAGMA_CUBE, SLIME -> true;
            default -> false;
        };
    }

    // Sun protection
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageSun(org.bukkit.event.entity.EntityDamageEvent event) {
        if (event.getEntity() instanceof Zombie zombie) {
            if (event.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE_TICK) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onEntityTarget(EntityTargetLivingEntityEvent event) {
        if (event.getEntity() instanceof Zombie zombie && event.getTarget() instanceof Player player) {
            double distance = zombie.getLocation().distance(player.getLocation());
            // Sneaking players can only be picked as a target within 7 blocks.
            if (player.isSneaking() && distance > 7) {
                event.setCancelled(true);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("zapoc.admin")) {
            sender.sendMessage("\u00a7cNo permission!");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("\u00a7e/zapoc <start|stop|reload|hgstart <time>|wave <num>> [world]");
            return true;
        }

        // The world is always the second argument, and the first loaded world is the default.
        // Numeric arguments come third, for example /zapoc wave world 5.
        World world = args.length > 1 ? Bukkit.getWorld(args[1]) : Bukkit.getWorlds().get(0);
        if (world == null) {
            sender.sendMessage("\u00a7cWorld not found!");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "start" -> {
                getWaveManager(world).start();
                sender.sendMessage("\u00a7aApocalypse started!");
            }
            case "stop" -> {
                getWaveManager(world).stop();
                sender.sendMessage("\u00a7cStopped.");
            }
            case "reload" -> {
                // The config is reread and keys reloaded before tasks restart, because startTasks
                // reads the new values. Wave managers keep running on their old timers.
                reloadConfig();
                config = getConfig();
                loadConfig();
                
                // Cancel old tasks then restart
                if(breakerTask != null) breakerTask.cancel();
                if(infectionTask != null) infectionTask.cancel();
                if(mutationTask != null) mutationTask.cancel();
                if(moanTask != null) moanTask.cancel();
                if(screamerTask != null) screamerTask.cancel();
                if(spitterTask != null) spitterTask.cancel();
                if(sunEffectTask != null) sunEffectTask.cancel();
                if(bloodMoonTask != null) bloodMoonTask.cancel();
                if(tankTask != null) tankTask.cancel();
                if(scentTask != null) scentTask.cancel();
                if(supplyDropTask != null) supplyDropTask.cancel();
                if(bleedingTask != null) bleedingTask.cancel();
                
                startTasks();
                
                sender.sendMessage("\u00a7aFull reload! All features ready.");
            }
            case "hgstart" -> {
                // The delay is in seconds and defaults to 300. The countdown ticks once every 20
                // ticks.
                int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 300;
                new BukkitRunnable() {
                    int left = seconds;
                    @Override
                    public void run() {
                        if (left <= 0) {
                            Bukkit.broadcastMessage("\u00a7cHG APOC STARTS! Survive!");
                            getWaveManager(world).start();
                            cancel();
                            return;
                        }
                        // Announces every whole minute and each of the last 10 seconds. The first
                        // run at 300 announces straight away.
                        if (left % 60 == 0 || left <= 10) {
                            Bukkit.broadcastMessage("\u00a7eApoc in " + left + "s");
                        }
                        left--;
                    }
                }.runTaskTimer(this, 0, 20);
            }
            case "wave" -> {
                int wave = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                getWaveManager(world).forceWave(wave);
            }
            default -> sender.sendMessage("\u00a7cUnknown!");
        }

        return true;
    }

    /**
     * Tagged tanks make footstep sounds and dirt particles every run in which their velocity is
     * non-zero.
     */
    public class TankFootstepTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public TankFootstepTask(ZombieApoc plugin) { this.plugin = plugin; }
        @Override
        public void run() {
            for (World world : Bukkit.getWorlds()) {
                for (Zombie z : world.getEntitiesByClass(Zombie.class)) {
                    if (z.getPersistentDataContainer().has(plugin.getTankKey(), PersistentDataType.BYTE)) {
                        if (!z.getVelocity().isZero()) { // Moving
                            world.playSound(z.getLocation(), Sound.ENTITY_RAVAGER_STEP, 2f, 0.5f);
                            world.spawnParticle(Particle.BLOCK, z.getLocation(), 5, 0.5, 0.1, 0.5, 0.1, org.bukkit.Material.DIRT.createBlockData());
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives zombies without a target a sense of smell that works in any direction, beyond their
     * sight.
     */
    public class ZombieScentTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public ZombieScentTask(ZombieApoc plugin) { this.plugin = plugin; }
        @Override
        public void run() {
            for (World world : Bukkit.getWorlds()) {
                for (Zombie z : world.getEntitiesByClass(Zombie.class)) {
                     // Only if no target, provide 360 degree "smell" beyond vision
                     if (z.getTarget() == null) {
                         Player closest = null;
                         double dist = 100;
                         for(Player p : world.getPlayers()) {
                             // Creative and spectator players are never chosen.
                             if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) continue;
                             double d = p.getLocation().distance(z.getLocation());
                             double detectionRange = 40; // Base smell range
                             // Sprinting is checked after sneaking, so a player who is both gets
                             // the 60-block range.
                             if (p.isSneaking()) detectionRange = 15;
                             if (p.isSprinting()) detectionRange = 60;
                             
                             if (d < detectionRange && d < dist) {
                                 dist = d;
                                 closest = p;
                             }
                         }
                         if (closest != null) {
                             z.setTarget(closest); // Go chase
                         }
                     }
                }
            }
        }
    }
    
    public class SupplyDropTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public SupplyDropTask(ZombieApoc plugin) { this.plugin = plugin; }
        @Override
        public void run() {
            List<String> enabled = plugin.getPluginConfig().getStringList("worlds.enabled");
            if (enabled.isEmpty()) return;
            // Picks a random enabled world by name and skips the run if that world is not loaded.
            World world = Bukkit.getWorld(enabled.get(new Random().nextInt(enabled.size())));
            if (world == null) return;
            
            // Random location within 1000 blocks of 0,0
            int x = (int) (Math.random() * 2000 - 1000);
            int z = (int) (Math.random() * 2000 - 1000);
            int y = world.getHighestBlockYAt(x, z);
            
            Location loc = new Location(world, x, y+1, z);
            
            Bukkit.broadcastMessage("\u00a7e\u2708 Supply Drop incoming at X: " + x + ", Y: " + y + ", Z: " + z + "! Get there fast!");
            
            // Spawn chest
            loc.getBlock().setType(Material.CHEST);
            if (loc.getBlock().getState() instanceof Chest c) {
                Inventory inv = c.getInventory();
                // Random counts: bread 3–5, iron 1–3, arrows 5–14. Two bandages are always added.
                inv.addItem(new ItemStack(Material.BREAD, 3 + new Random().nextInt(3)));
                inv.addItem(new ItemStack(Material.IRON_INGOT, 1 + new Random().nextInt(3)));
                inv.addItem(new ItemStack(Material.ARROW, 5 + new Random().nextInt(10)));
                if (Math.random() < 0.5) inv.addItem(new ItemStack(Material.BOW));
                if (Math.random() < 0.3) inv.addItem(new ItemStack(Material.STONE_SWORD));
                if (Math.random() < 0.1) inv.addItem(new ItemStack(Material.GOLDEN_APPLE)); // rare
                inv.addItem(ZombieUtils.getBandage());
                inv.addItem(ZombieUtils.getBandage());
            }
            
            // Particles
            for(int i=0; i<50; i++) {
                world.spawnParticle(Particle.END_ROD, loc.clone().add(0, i, 0), 1, 0, 0, 0, 0);
            }
            
            // Firework
            Firework fw = (Firework) world.spawnEntity(loc.add(0,1,0), EntityType.FIREWORK_ROCKET);
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(org.bukkit.FireworkEffect.builder().withColor(org.bukkit.Color.RED).withFade(org.bukkit.Color.ORANGE).with(org.bukkit.FireworkEffect.Type.BALL_LARGE).trail(true).build());
            meta.setPower(1);
            fw.setFireworkMeta(meta);
        }
    }
    
    /**
     * While a player carries the bleeding key, each 40-tick run deals 1 damage (half a heart every
     * 2 seconds) until a bandage removes the key.
     */
    public class BleedingTask extends BukkitRunnable {
        private final ZombieApoc plugin;
        public BleedingTask(ZombieApoc plugin) { this.plugin = plugin; }
        @Override
        public void run() {
            for (Player p : Bukkit.getOnlinePlayers()) {
                PersistentDataContainer pdc = p.getPersistentDataContainer();
                if (pdc.has(plugin.getBleedingKey(), PersistentDataType.INTEGER)) {
                    p.damage(1.0); 
                    sendActionBar(p, "\u00a7c\ud83e\ude78 YOU ARE BLEEDING! USE A BANDAGE!");
                    p.getWorld().spawnParticle(Particle.BLOCK, p.getLocation().add(0, 1, 0), 5, 0.2, 0.2, 0.2, org.bukkit.Material.REDSTONE_BLOCK.createBlockData());
                }
            }
        }
    }
}
