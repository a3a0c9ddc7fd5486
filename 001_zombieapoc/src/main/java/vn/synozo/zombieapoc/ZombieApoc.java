package vn.synozo.zombieapoc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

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
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

import vn.synozo.zombieapoc.api.ZombieApocAPI;
import vn.synozo.zombieapoc.items.ZItemRegistry;
import vn.synozo.zombieapoc.items.gun.ZGunArsenal;
import vn.synozo.zombieapoc.items.impl.AdrenalineItem;
import vn.synozo.zombieapoc.items.impl.AntivirusItem;
import vn.synozo.zombieapoc.items.impl.BandageItem;
import vn.synozo.zombieapoc.items.impl.MolotovItem;
import vn.synozo.zombieapoc.items.impl.NightVisionGogglesItem;
import vn.synozo.zombieapoc.items.impl.RadioItem;
import vn.synozo.zombieapoc.items.impl.ZombieCamoItem;
import vn.synozo.zombieapoc.listeners.ItemListener;
import vn.synozo.zombieapoc.listeners.ItemProtectionListener;
import vn.synozo.zombieapoc.listeners.SurvivalGuideListener;
import vn.synozo.zombieapoc.listeners.ZombieCleanupListener;
import vn.synozo.zombieapoc.mechanic.turret.TurretListener;
import vn.synozo.zombieapoc.mechanic.turret.TurretManager;
import vn.synozo.zombieapoc.structure.StructureManager;

public final class ZombieApoc extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    private static ZombieApoc instance;
    private FileConfiguration config;
    private FileConfiguration zombiesConfig;
    private FileConfiguration itemsConfig;
    private FileConfiguration eventsConfig;
    private FileConfiguration mechanicsConfig;
    private FileConfiguration messagesConfig;
    private FileConfiguration turretsConfig;
    private FileConfiguration sunEffectConfig;
    private FileConfiguration spawnControlConfig;

    private File dataFile;
    private FileConfiguration dataConfig;
    private AtomicLong serverActiveSeconds = new AtomicLong(0);
    // Wave system
    private Map<World, WaveManager> waveManagers = new HashMap<>();
    private BossBar globalBossBar;
    private int activeTimeTaskId;
    private InfectionTask infectionTask;

    private static final long TASK_ACTIVE_TIME_PERIOD = 20L;
    private static final long TASK_BEHAVIOR_PERIOD = 10L;
    private static final long TASK_PLAYER_STATUS_PERIOD = 20L;
    private static final long TASK_WORLD_EVENT_PERIOD = 100L;
    private static final long TASK_HORROR_PERIOD = 1L; // Separate task for horror effects

    private NamespacedKey breakerKey;
    private NamespacedKey aiKey;
    private NamespacedKey infectKey;
    private NamespacedKey mutateKey;
    private NamespacedKey mutateAgeKey;
    private NamespacedKey screamerKey;
    private NamespacedKey spitterKey;
    private NamespacedKey sunSlowKey;
    private NamespacedKey bloodMoonKey;

    private NamespacedKey bleedingKey;
    private NamespacedKey tankKey;
    private NamespacedKey explosiveKey;
    private NamespacedKey poisonKey;
    private NamespacedKey acidKey;
    private NamespacedKey assassinKey;
    private NamespacedKey frozenKey;
    private NamespacedKey blindKey;
    private NamespacedKey minerKey;
    private NamespacedKey chargerKey;
    private NamespacedKey fastKey;
    private NamespacedKey customTypeKey; // Stores the config key ID
    private NamespacedKey bossKey;
    private NamespacedKey sanityKey;
    private NamespacedKey daysSurvivedKey;
    private NamespacedKey infectionPointsKey;
    private NamespacedKey stalkerKey;
    private NamespacedKey crawlerKey;
    private NamespacedKey feignDeathKey;
    private NamespacedKey hasFeignedKey;
    private NamespacedKey feignActiveKey;
    private NamespacedKey gogglesKey;
    private NamespacedKey molotovKey;
    private NamespacedKey camoKey;

    private Set<Material> breakableBlocks;
    private double breakChance;
    private int breakRadius;
    private final Map<UUID, Long> panicCooldowns = new HashMap<>();
    private ZombieBehaviorTask zombieBehaviorTask;
    private PlayerStatusTask playerStatusTask;
    private WorldEventTask worldEventTask;
    private PsychologicalHorrorTask psychologicalHorrorTask;
    private HallucinationListener hallucinationListener;
    private SpecialZombieListener specialZombieListener;
    private CampfireManager campfireManager;
    private StructureManager structureManager;
    private TurretManager turretManager;
    private TurretListener turretListener;
    private ZombieEvolutionService evolutionService;
    private ZGunArsenal zGunArsenal;
    private UpdateChecker updateChecker;
    
    // CombatGunSSS integration
    private Object combatGunAPI = null;
    private boolean combatGunEnabled = false;

    // Spawn Control
    private boolean spawnControlEnabled;
    private boolean onlyZombies;
    private boolean vanillaZombiesAllowed;
    private Set<EntityType> allowedVanillaZombies = new HashSet<>();

    // Sun Effect
    private String sunMode;
    private int sunSlowLevel;
    private boolean sunOnlyDay;
    private int sunLightThreshold;

    // Zombie Types
    private Map<String, ZombieTypeData> zombieTypes = new HashMap<>();

    public Map<String, ZombieTypeData> getZombieTypes() {
        return zombieTypes;
    }

    public boolean isBloodMoon(World world) {
        return worldEventTask != null && worldEventTask.isBloodMoon(world);
    }

    // Custom zombies currently tracked by the plugin
    private final Map<UUID, Zombie> trackedZombies = new ConcurrentHashMap<>();

    public Collection<Zombie> getTrackedZombies() {
        return trackedZombies.values();
    }

    public void addZombie(Zombie z) {
        if (z == null || !z.isValid())
            return;
        trackedZombies.put(z.getUniqueId(), z);
    }

    public void removeZombie(UUID uuid) {
        trackedZombies.remove(uuid);
    }

    public void scanExistingZombies() {
        trackedZombies.clear();
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Zombie z : world.getEntitiesByClass(Zombie.class)) {
                if (!z.isValid())
                    continue;
                if (z.getPersistentDataContainer().has(getAiKey(), PersistentDataType.BYTE) ||
                        z.getPersistentDataContainer().has(getCustomTypeKey(), PersistentDataType.STRING)) {
                    trackedZombies.put(z.getUniqueId(), z);
                    count++;
                }
            }
        }
        getLogger().info("Scanned and tracked " + count + " existing custom zombies.");
    }

    public WorldEventTask getWorldEventTask() {
        return worldEventTask;
    }

    public void loadData() {
        dataFile = new File(getDataFolder(), "data.yml");
        boolean isNew = !dataFile.exists();
        if (isNew) {
            try {
                if (!dataFile.createNewFile()) {
                    throw new IOException("Failed to create data.yml");
                }
            } catch (IOException e) {
                getLogger().severe("Could not create data.yml: " + e.getMessage());
                return;
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        if (isNew) {
            dataConfig.set("server-active-seconds", 0);
            dataConfig.set("note", "This file stores plugin data. Do not edit manually.");
            saveData();
        }
        serverActiveSeconds.set(dataConfig.getLong("server-active-seconds", 0));
    }

    public void saveData() {
        if (dataConfig == null || dataFile == null)
            return;
        dataConfig.set("server-active-seconds", serverActiveSeconds.get());
        dataConfig.set("note", "This file stores plugin data. Do not edit manually.");
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save data.yml!");
        }
    }

    public double getServerActiveDays() {
        return serverActiveSeconds.get() / (double) ZombieConstants.SECONDS_PER_MC_DAY;
    }

    public ZombieEvolutionService getEvolutionService() {
        return evolutionService;
    }

    public ZGunArsenal getZGunArsenal() {
        return zGunArsenal;
    }

    public FileConfiguration getMessages() {
        return messagesConfig;
    }

    @Override
    public void onEnable() {
        instance = this;
        getLogger().info("Starting ZombieApocalypseSSS...");

        if (!getDataFolder().exists())
            getDataFolder().mkdirs();

        saveDefaultConfigs();
        config = getConfig();
        // A config that parses but has no keys would leave every lookup on its default, so the
        // bundled config.yml is copied over it and reread.
        if (config.getKeys(true).isEmpty()) {
            getLogger().warning("Config appears empty. Forcing reset...");
            saveResource("config.yml", true);
            reloadConfig();
            config = getConfig();
        }
        loadAllConfigs();
        loadData();
        this.zGunArsenal = new ZGunArsenal(this);
        
        // Check for CombatGunSSS integration
        checkCombatGunIntegration();

        initializeCustomItems();

        this.evolutionService = new ZombieEvolutionService(this);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new ZombieBehaviorService(this), this);
        getServer().getPluginManager().registerEvents(new FeaturesListener(this), this);
        getServer().getPluginManager().registerEvents(new ItemListener(this), this);
        getServer().getPluginManager().registerEvents(new SpawnListener(this), this);
        getServer().getPluginManager().registerEvents(new InfectionListener(this), this);

        specialZombieListener = new SpecialZombieListener(this);
        getServer().getPluginManager().registerEvents(specialZombieListener, this);

        getServer().getPluginManager().registerEvents(new ItemProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new ZombieCleanupListener(this), this);
        getServer().getPluginManager().registerEvents(new SurvivalGuideListener(this), this);

        // getCommand returns null when plugin.yml does not declare the command. Without this
        // check, setExecutor would throw and abort the whole enable.
        if (getCommand("zapoc") == null) {
            getLogger().severe("Command 'zapoc' is missing from plugin.yml");
        } else {
            getCommand("zapoc").setExecutor(this);
            getCommand("zapoc").setTabCompleter(this);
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

        ZombieApocAPI.init(this);

        startTasks();

        campfireManager = new CampfireManager(this);
        getServer().getPluginManager().registerEvents(campfireManager, this);

        structureManager = new StructureManager(this);
        getServer().getPluginManager().registerEvents(structureManager, this);

        turretManager = new TurretManager(this);
        turretListener = new TurretListener(this, turretManager);
        getServer().getPluginManager().registerEvents(turretListener, this);

        registerRecipes();

        scanExistingZombies();

        updateChecker = new UpdateChecker(this);
        getServer().getPluginManager().registerEvents(updateChecker, this);
        updateChecker.check();

        getLogger().info("DuongZombieApoc FULL loaded! Multi-file Configs, Variants, AI, Blood Moon, Sun Effects \ud83d\ude80\ud83e\udddf\u200d\u2642\ufe0f");
        
        if (combatGunEnabled) {
            getLogger().info("\u2705 CombatGunSSS integration enabled! Starter kits will include Desert Eagle + ammo.");
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("ZombieApocalypseSSS shutting down...");
        try {
            waveManagers.values().forEach(WaveManager::stop);
            cancelAllTasks();
            saveData();
            savePersistentData();
            trackedZombies.clear();
            cleanupZombies();
            cleanupResources();
            if (campfireManager != null)
                campfireManager.shutdown();
            if (turretManager != null)
                turretManager.cleanup();
            getLogger().info("\u2705 ZombieApocalypseSSS fully disabled.");
        } catch (Exception e) {
            getLogger().severe("Error during shutdown: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void initializeCustomItems() {
        ZItemRegistry.clear();
        ZItemRegistry.register(new BandageItem(this));
        ZItemRegistry.register(new AntivirusItem(this));
        ZItemRegistry.register(new AdrenalineItem(this));
        ZItemRegistry.register(new ZombieCamoItem(this));
        ZItemRegistry.register(new RadioItem(this));
        ZItemRegistry.register(new MolotovItem(this));
        ZItemRegistry.register(new NightVisionGogglesItem(this));
    }

    private void startTasks() {
        activeTimeTaskId = new BukkitRunnable() {
            @Override
            public void run() {
                if (!Bukkit.getOnlinePlayers().isEmpty()) {
                    serverActiveSeconds.incrementAndGet();
                }
            }
        }.runTaskTimer(this, TASK_ACTIVE_TIME_PERIOD, TASK_ACTIVE_TIME_PERIOD).getTaskId();

        if (config.getBoolean("infection.enabled", true)) {
            infectionTask = new InfectionTask(this);
            infectionTask.runTaskTimer(this, 0, 20L);
        }

        zombieBehaviorTask = new ZombieBehaviorTask(this);
        zombieBehaviorTask.runTaskTimer(this, 0L, TASK_BEHAVIOR_PERIOD);

        playerStatusTask = new PlayerStatusTask(this);
        playerStatusTask.runTaskTimer(this, 0L, TASK_PLAYER_STATUS_PERIOD);

        if (worldEventTask != null && !worldEventTask.isCancelled()) {
            worldEventTask.cancel();
        }
        worldEventTask = new WorldEventTask(this);
        getServer().getPluginManager().registerEvents(worldEventTask, this);
        worldEventTask.runTaskTimer(this, 0L, TASK_WORLD_EVENT_PERIOD);

        if (mechanicsConfig.getBoolean("psychological-horror.enabled", true)) {
            if (psychologicalHorrorTask != null && !psychologicalHorrorTask.isCancelled()) {
                psychologicalHorrorTask.cancel();
            }
            if (psychologicalHorrorTask != null) {
                HandlerList.unregisterAll(psychologicalHorrorTask);
            }

            psychologicalHorrorTask = new PsychologicalHorrorTask(this);
            getServer().getPluginManager().registerEvents(psychologicalHorrorTask, this);

            if (hallucinationListener != null) {
                HandlerList.unregisterAll(hallucinationListener);
                hallucinationListener = null;
            }
            hallucinationListener = new HallucinationListener(this);
            getServer().getPluginManager().registerEvents(hallucinationListener, this);

            psychologicalHorrorTask.runTaskTimer(this, 0L, TASK_HORROR_PERIOD);
        }
    }

    private void cancelAllTasks() {
        Bukkit.getScheduler().cancelTask(activeTimeTaskId);

        if (infectionTask != null) infectionTask.cancel();
        if (zombieBehaviorTask != null && !zombieBehaviorTask.isCancelled())
            zombieBehaviorTask.cancel();
        if (playerStatusTask != null && !playerStatusTask.isCancelled())
            playerStatusTask.cancel();
        if (worldEventTask != null && !worldEventTask.isCancelled())
            worldEventTask.cancel();
        if (worldEventTask != null) {
            HandlerList.unregisterAll(worldEventTask);
            worldEventTask = null;
        }
        if (psychologicalHorrorTask != null && !psychologicalHorrorTask.isCancelled()) {
            psychologicalHorrorTask.removeBossBars();
            psychologicalHorrorTask.cancel();
        }
        if (psychologicalHorrorTask != null) {
            HandlerList.unregisterAll(psychologicalHorrorTask);
            psychologicalHorrorTask = null;
        }
        if (hallucinationListener != null) {
            HandlerList.unregisterAll(hallucinationListener);
            hallucinationListener = null;
        }
    }

    private void savePersistentData() {
        if (campfireManager != null) {
            try {
                campfireManager.saveCampfires();
                getLogger().info("\u2713 Campfires saved");
            } catch (Exception e) {
                getLogger().warning("Error saving campfires: " + e.getMessage());
            }
        }
    }

    private void cleanupZombies() {
        for (World world : Bukkit.getWorlds()) {
            List<Entity> toRemove = new ArrayList<>();
            for (Zombie z : world.getEntitiesByClass(Zombie.class)) {
                PersistentDataContainer pdc = z.getPersistentDataContainer();
                if (pdc.has(getAiKey(), PersistentDataType.BYTE) || pdc.has(getCustomTypeKey(), PersistentDataType.STRING)) {
                    toRemove.add(z);
                }
            }
            toRemove.forEach(Entity::remove);
            if (!toRemove.isEmpty()) {
                getLogger().info("\u2713 Cleaned up " + toRemove.size() + " zombies from " + world.getName());
            }
        }
    }

    private void cleanupResources() {
        if (this.globalBossBar != null) {
            try {
                this.globalBossBar.removeAll();
            } catch (Exception e) {
                getLogger().warning("Error removing bossbar: " + e.getMessage());
            }
            this.globalBossBar = null;
        }
    }

    private void saveDefaultConfigs() {
        saveDefaultConfig();
        saveResourceIfNotExists("zombies.yml");
        saveResourceIfNotExists("items.yml");
        saveResourceIfNotExists("events.yml");
        saveResourceIfNotExists("mechanics.yml");
        saveResourceIfNotExists("turrets.yml");
        saveResourceIfNotExists("sun-effect.yml");
        saveResourceIfNotExists("spawn-control.yml");
    }

    private void saveResourceIfNotExists(String name) {
        File file = new File(getDataFolder(), name);
        if (!file.exists())
            saveResource(name, false);
    }

    private void loadAllConfigs() {
        reloadConfig();
        config = getConfig();

        zombiesConfig = loadCustomConfig("zombies.yml");
        itemsConfig = loadCustomConfig("items.yml");
        eventsConfig = loadCustomConfig("events.yml");
        mechanicsConfig = loadCustomConfig("mechanics.yml");
        turretsConfig = loadCustomConfig("turrets.yml");
        sunEffectConfig = loadCustomConfig("sun-effect.yml");
        spawnControlConfig = loadCustomConfig("spawn-control.yml");

        loadConfig();
    }

    private FileConfiguration loadCustomConfig(String fileName) {
        File file = new File(getDataFolder(), fileName);
        if (!file.exists())
            saveResource(fileName, false);
        return YamlConfiguration.loadConfiguration(file);
    }

    private void validateConfigIntegrity() {
        if (!zombiesConfig.contains("zombies.types")) {
            getLogger().warning("Config is missing 'zombies.types' section in zombies.yml! Zombie variants may not work.");
        }
        if (!spawnControlConfig.contains("spawn-control")) {
            getLogger().warning("Config is missing 'spawn-control' section in spawn-control.yml! Using defaults.");
        }
        if (!sunEffectConfig.contains("sun-effect")) {
            getLogger().warning("Config is missing 'sun-effect' section in sun-effect.yml! Using defaults.");
        }
        if (!turretsConfig.contains("turrets")) {
            getLogger().warning("Config is missing 'turrets' section in turrets.yml! Using defaults.");
        }
    }

    private void loadConfig() {
        validateConfigIntegrity();
        trackedZombies.clear();

        String lang = config.getString("language", "vi");
        File langFile = new File(getDataFolder(), "language/messages_" + lang + ".yml");
        if (!langFile.exists()) {
            langFile.getParentFile().mkdirs();
            saveResource("language/messages_" + lang + ".yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(langFile);

        breakableBlocks = new HashSet<>();
        for (String s : zombiesConfig.getStringList("zombie-breaking.blocks")) {
            try {
                breakableBlocks.add(Material.valueOf(s.toUpperCase()));
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid block in config: " + s);
            }
        }
        breakChance = Math.max(0, Math.min(1, zombiesConfig.getDouble("zombie-breaking.chance", 30) / 100.0));
        breakRadius = Math.max(1, Math.min(10, zombiesConfig.getInt("zombie-breaking.radius", 1)));

        breakerKey = new NamespacedKey(this, "apoc-breaker");
        aiKey = new NamespacedKey(this, "apoc-ai");
        infectKey = new NamespacedKey(this, "apoc-infect-timer");
        mutateKey = new NamespacedKey(this, "apoc-mutate-level");
        mutateAgeKey = new NamespacedKey(this, "apoc-mutate-age");
        spitterKey = new NamespacedKey(this, "spitter");
        sunSlowKey = new NamespacedKey(this, "sun-slowed");
        bloodMoonKey = new NamespacedKey(this, "blood-moon-active");

        bleedingKey = new NamespacedKey(this, "apoc-bleeding");
        tankKey = new NamespacedKey(this, "apoc-tank");
        explosiveKey = new NamespacedKey(this, "apoc-explosive");
        poisonKey = new NamespacedKey(this, "apoc-poison");
        bossKey = new NamespacedKey(this, "apoc-boss");
        acidKey = new NamespacedKey(this, "apoc-acid");

        assassinKey = new NamespacedKey(this, "apoc-assassin");
        frozenKey = new NamespacedKey(this, "apoc-frozen");
        blindKey = new NamespacedKey(this, "apoc-blind");
        minerKey = new NamespacedKey(this, "apoc-miner");
        chargerKey = new NamespacedKey(this, "apoc-charger");
        fastKey = new NamespacedKey(this, "apoc-fast");
        customTypeKey = new NamespacedKey(this, "apoc-custom-type");
        sanityKey = new NamespacedKey(this, "sanity");
        daysSurvivedKey = new NamespacedKey(this, "days_survived");
        infectionPointsKey = new NamespacedKey(this, "infection_points");

        screamerKey = new NamespacedKey(this, "type_screamer");
        stalkerKey = new NamespacedKey(this, "type_stalker");
        crawlerKey = new NamespacedKey(this, "type_crawler");
        feignDeathKey = new NamespacedKey(this, "type_feign_death");
        hasFeignedKey = new NamespacedKey(this, "has_feigned");
        feignActiveKey = new NamespacedKey(this, "feign_active");

        gogglesKey = new NamespacedKey(this, "nv_goggles");
        molotovKey = new NamespacedKey(this, "molotov");
        camoKey = new NamespacedKey(this, "apoc-camo");

        // Load Spawn Control
        spawnControlEnabled = spawnControlConfig.getBoolean("spawn-control.enabled", true);
        onlyZombies = spawnControlConfig.getBoolean("spawn-control.only-zombies", true);
        vanillaZombiesAllowed = spawnControlConfig.getBoolean("spawn-control.vanilla-zombies", true);
        allowedVanillaZombies.clear();
        List<String> allowedList = spawnControlConfig.getStringList("spawn-control.allowed-zombie-types");
        for (String typeStr : allowedList) {
            try {
                allowedVanillaZombies.add(EntityType.valueOf(typeStr.toUpperCase()));
            } catch (Exception e) {
                getLogger().warning("Invalid zombie type: " + typeStr);
            }
        }

        // Load Sun Effect
        sunMode = sunEffectConfig.getString("sun-effect.mode", "slow");
        sunSlowLevel = Math.max(0, sunEffectConfig.getInt("sun-effect.slow-level", 1));
        sunOnlyDay = sunEffectConfig.getBoolean("sun-effect.slow-only-day", true);
        sunLightThreshold = sunEffectConfig.getInt("sun-effect.light-threshold", 7);

        // Load Zombie Types
        zombieTypes.clear();
        ConfigurationSection types = zombiesConfig.getConfigurationSection("zombies.types");
        if (types != null) {
            double totalChance = 0;
            for (String key : types.getKeys(false)) {
                ConfigurationSection s = types.getConfigurationSection(key);
                if (s == null) continue;
                String name = s.getString("name", "");
                double chance = s.getDouble("chance", 0);
                double healthMulti = s.getDouble("health-multi", 1.0);
                int speedLevel = s.contains("speed-level") ? s.getInt("speed-level") : 0;
                int slownessLevel = s.contains("slowness-level") ? s.getInt("slowness-level") : 0;
                int strengthLevel = s.contains("strength-level") ? s.getInt("strength-level") : 0;
                int customModelData = s.getInt("custom-model-data", 0);

                if (chance < 0) chance = 0;
                if (healthMulti <= 0) healthMulti = 1.0;
                if (speedLevel > 20) speedLevel = 20;

                totalChance += chance;
                zombieTypes.put(key, new ZombieTypeData(key, name, chance, healthMulti, speedLevel, slownessLevel, strengthLevel, customModelData));
            }
            getLogger().info("Loaded " + zombieTypes.size() + " zombie types. Total chance: " + totalChance);
        }
    }

    // Getters for Configs
    public FileConfiguration getZombiesConfig() {
        return zombiesConfig;
    }

    public FileConfiguration getItemsConfig() {
        return itemsConfig;
    }

    public FileConfiguration getEventsConfig() {
        return eventsConfig;
    }

    public FileConfiguration getMechanicsConfig() {
        return mechanicsConfig;
    }

    public FileConfiguration getTurretsConfig() {
        return turretsConfig;
    }

    public FileConfiguration getSunEffectConfig() {
        return sunEffectConfig;
    }

    public FileConfiguration getSpawnControlConfig() {
        return spawnControlConfig;
    }

    public static ZombieApoc getInstance() {
        if (instance == null)
            throw new IllegalStateException("ZombieApocalypseSSS plugin is not initialized!");
        return instance;
    }

    public FileConfiguration getPluginConfig() {
        return config;
    }

    public NamespacedKey getBreakerKey() {
        return breakerKey;
    }

    public NamespacedKey getAiKey() {
        return aiKey;
    }

    public NamespacedKey getInfectKey() {
        return infectKey;
    }

    public NamespacedKey getMutateKey() {
        return mutateKey;
    }

    public NamespacedKey getMutateAgeKey() {
        return mutateAgeKey;
    }

    public NamespacedKey getScreamerKey() {
        return screamerKey;
    }

    public NamespacedKey getSpitterKey() {
        return spitterKey;
    }

    public NamespacedKey getSunSlowKey() {
        return sunSlowKey;
    }

    public NamespacedKey getBloodMoonKey() {
        return bloodMoonKey;
    }

    public NamespacedKey getBleedingKey() {
        return bleedingKey;
    }

    public NamespacedKey getTankKey() {
        return tankKey;
    }

    public NamespacedKey getInfectionPointsKey() {
        return infectionPointsKey;
    }

    public NamespacedKey getStalkerKey() {
        return stalkerKey;
    }

    public NamespacedKey getCrawlerKey() {
        return crawlerKey;
    }

    public NamespacedKey getFeignDeathKey() {
        return feignDeathKey;
    }

    public NamespacedKey getHasFeignedKey() {
        return hasFeignedKey;
    }

    public NamespacedKey getFeignActiveKey() {
        return feignActiveKey;
    }

    public NamespacedKey getExplosiveKey() {
        return explosiveKey;
    }

    public NamespacedKey getPoisonKey() {
        return poisonKey;
    }

    public NamespacedKey getBossKey() {
        return bossKey;
    }

    public NamespacedKey getAcidKey() {
        return acidKey;
    }

    public Set<Material> getBreakableBlocks() {
        return breakableBlocks;
    }

    public double getBreakChance() {
        return breakChance;
    }

    public int getBreakRadius() {
        return breakRadius;
    }

    public NamespacedKey getAssassinKey() {
        return assassinKey;
    }

    public NamespacedKey getFrozenKey() {
        return frozenKey;
    }

    public NamespacedKey getBlindKey() {
        return blindKey;
    }

    public NamespacedKey getMinerKey() {
        return minerKey;
    }

    public NamespacedKey getChargerKey() {
        return chargerKey;
    }

    public NamespacedKey getFastKey() {
        return fastKey;
    }

    public NamespacedKey getCustomTypeKey() {
        return customTypeKey;
    }

    public NamespacedKey getDaysSurvivedKey() {
        return daysSurvivedKey;
    }

    public NamespacedKey getGogglesKey() {
        return gogglesKey;
    }

    public NamespacedKey getMolotovKey() {
        return molotovKey;
    }

    public NamespacedKey getCamoKey() {
        return camoKey;
    }

    public NamespacedKey getSanityKey() {
        return sanityKey;
    }

    public CampfireManager getCampfireManager() {
        return campfireManager;
    }

    public SpecialZombieListener getSpecialZombieListener() {
        return specialZombieListener;
    }

    public String getMessage(String key) {
        return colorize(messagesConfig.getString("messages." + key, "&cMissing key: " + key));
    }

    public String getItemName(String key) {
        return colorize(messagesConfig.getString("items." + key + ".name", key));
    }

    public List<String> getItemLore(String key) {
        List<String> lore = messagesConfig.getStringList("items." + key + ".lore");
        return lore.stream().map(ZombieApoc::colorize).collect(Collectors.toList());
    }

    public static String colorize(String input) {
        if (input == null)
            return "";
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    public static void sendActionBar(Player player, String message) {
        player.sendActionBar(LegacyComponentSerializer.legacySection()
                .deserialize(ChatColor.translateAlternateColorCodes('&', message)));
    }

    public double getSanity(Player p) {
        double maxSanity = (mechanicsConfig != null)
                ? mechanicsConfig.getDouble("psychological-horror.sanity.max", 100.0)
                : 100.0;

        return p.getPersistentDataContainer().getOrDefault(sanityKey, PersistentDataType.DOUBLE, maxSanity);
    }

    public void setSanity(Player p, double value) {
        p.getPersistentDataContainer().set(sanityKey, PersistentDataType.DOUBLE, value);
    }

    public boolean isInfected(Player p) {
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        return pdc.has(infectionPointsKey, PersistentDataType.INTEGER) &&
                pdc.get(infectionPointsKey, PersistentDataType.INTEGER) > 0;
    }

    private void registerRecipes() {
        ShapelessRecipe paperBandageRecipe = new ShapelessRecipe(new NamespacedKey(this, "bandage"), ZombieUtils.getBandage());
        // The bandage recipe is shapeless: two paper and one white wool in any grid positions.
        paperBandageRecipe.addIngredient(2, Material.PAPER);
        paperBandageRecipe.addIngredient(1, Material.WHITE_WOOL);
        getServer().addRecipe(paperBandageRecipe);

        ItemStack bandage = ZombieUtils.getBandage();
        bandage.setAmount(2);
        NamespacedKey bandageKey = new NamespacedKey(this, "bandage_vanilla");
        ShapelessRecipe bandageRecipe = new ShapelessRecipe(bandageKey, bandage);
        bandageRecipe.addIngredient(2, Material.PAPER);
        bandageRecipe.addIngredient(1, Material.STRING);
        Bukkit.addRecipe(bandageRecipe);

        NamespacedKey antivirusKey = new NamespacedKey(this, "antivirus_vanilla");
        ShapelessRecipe antivirusRecipe = new ShapelessRecipe(antivirusKey, ZombieUtils.getAntivirus());
        antivirusRecipe.addIngredient(Material.GOLDEN_APPLE);
        antivirusRecipe.addIngredient(Material.POTION);
        antivirusRecipe.addIngredient(Material.FERMENTED_SPIDER_EYE);
        Bukkit.addRecipe(antivirusRecipe);

        NamespacedKey adrenalineKey = new NamespacedKey(this, "adrenaline_vanilla");
        ShapelessRecipe adrenalineRecipe = new ShapelessRecipe(adrenalineKey, ZombieUtils.getAdrenaline());
        adrenalineRecipe.addIngredient(Material.SUGAR);
        adrenalineRecipe.addIngredient(Material.GLOWSTONE_DUST);
        adrenalineRecipe.addIngredient(Material.SPIDER_EYE);
        Bukkit.addRecipe(adrenalineRecipe);

        NamespacedKey camoKey = new NamespacedKey(this, "camo_vanilla");
        ShapedRecipe camoRecipe = new ShapedRecipe(camoKey, ZombieUtils.getZombieCamo());
        camoRecipe.shape("RRR", "RSR", "RRR");
        camoRecipe.setIngredient('R', Material.ROTTEN_FLESH);
        camoRecipe.setIngredient('S', Material.SLIME_BALL);
        Bukkit.addRecipe(camoRecipe);

        NamespacedKey radioKey = new NamespacedKey(this, "radio_vanilla");
        ShapedRecipe radioRecipe = new ShapedRecipe(radioKey, ZombieUtils.getRadio());
        radioRecipe.shape("CCC", "CCC", "CCC");
        radioRecipe.setIngredient('C', Material.COMPASS);
        Bukkit.addRecipe(radioRecipe);

        // Turret Recipe (Shaped: Iron Ingots + Dispenser + Redstone)
        ItemStack turretItem = new ItemStack(Material.DISPENSER);
        ItemMeta turretMeta = turretItem.getItemMeta();
        turretMeta.displayName(
                Component.text("Sentry Turret", NamedTextColor.GOLD));
        turretItem.setItemMeta(turretMeta);

        NamespacedKey turretKey = new NamespacedKey(this, "turret_vanilla");
        ShapedRecipe turretRecipe = new ShapedRecipe(turretKey, turretItem);
        turretRecipe.shape("III", "IDI", "IRI");
        turretRecipe.setIngredient('I', Material.IRON_INGOT);
        turretRecipe.setIngredient('D', Material.DISPENSER);
        turretRecipe.setIngredient('R', Material.REDSTONE);
        Bukkit.addRecipe(turretRecipe);
    }

    private ItemStack asAmount(ItemStack item, int amount) {
        item.setAmount(amount);
        return item;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(getMessage("usage"));
            return true;
        }

        if (args[0].equalsIgnoreCase("book")) {
            if (sender instanceof Player p) {
                p.getInventory().addItem(ZombieUtils.getGuideBook());
                p.sendMessage(getMessage("prefix") + "\u00a7a"
                        + (config.getString("language", "vi").equals("vi") ? "B\u1ea1n \u0111\u00e3 nh\u1eadn \u0111\u01b0\u1ee3c S\u1ed5 Tay Sinh T\u1ed3n!"
                                : "You received a Survival Guide!"));
            } else {
                sender.sendMessage("Only players can use this command.");
            }
            return true;
        }

        if (!sender.hasPermission("zapoc.admin")) {
            sender.sendMessage(getMessage("no-permission"));
            return true;
        }

        World targetWorld = args.length > 1 ? Bukkit.getWorld(args[1]) : Bukkit.getWorlds().get(0);
        if (targetWorld == null)
            targetWorld = Bukkit.getWorlds().get(0);

        switch (args[0].toLowerCase()) {
            case "reload":
                loadAllConfigs();
                cancelAllTasks();
                // Re-register structure listener
                if (structureManager != null)
                    HandlerList.unregisterAll(structureManager);
                structureManager = new StructureManager(this);
                getServer().getPluginManager().registerEvents(structureManager, this);

                if (campfireManager != null)
                    campfireManager.reload();
                if (turretManager != null)
                    turretManager.cleanup();
                turretManager = new TurretManager(this);
                if (turretListener != null)
                    HandlerList.unregisterAll(turretListener);
                turretListener = new TurretListener(this, turretManager);
                getServer().getPluginManager().registerEvents(turretListener, this);

                if (globalBossBar != null) {
                    globalBossBar.removeAll();
                    globalBossBar = null;
                }
                startTasks();
                scanExistingZombies();
                sender.sendMessage(getMessage("reloaded"));
                break;
            case "debug":
                if (args.length > 1 && args[1].equalsIgnoreCase("item") && sender instanceof Player p) {
                    ItemStack item = p.getInventory().getItemInMainHand();
                    if (item == null || item.getType() == Material.AIR) {
                        p.sendMessage("\u00a7cHand is empty.");
                        return true;
                    }
                    p.sendMessage("\u00a7eItem Debug:");
                    p.sendMessage("\u00a77Type: " + item.getType());
                    if (item.hasItemMeta()) {
                        ItemMeta meta = item.getItemMeta();
                        if (meta.hasCustomModelData())
                            p.sendMessage("\u00a7aCustomModelData: " + meta.getCustomModelData());
                        else
                            p.sendMessage("\u00a7cNo CustomModelData");

                        // Check for ZGun specific keys
                        NamespacedKey typeKey = new NamespacedKey(this, "gun_type");
                        PersistentDataContainer pdc = meta.getPersistentDataContainer();
                        if (pdc.has(typeKey, PersistentDataType.STRING)) {
                            p.sendMessage("\u00a7bGun ID: " + pdc.get(typeKey, PersistentDataType.STRING));
                        }
                    } else {
                        p.sendMessage("\u00a7cNo ItemMeta");
                    }
                } else {
                    sender.sendMessage("\u00a7cUsage: /zapoc debug item");
                }
                break;
            case "give":
                if (args.length < 2) {
                    sender.sendMessage("\u00a7cUsage: /zapoc give <item> [player]");
                    return true;
                }
                String itemName = args[1].toLowerCase();
                Player target = args.length > 2 ? Bukkit.getPlayer(args[2])
                        : (sender instanceof Player ? (Player) sender : null);
                if (target == null) {
                    sender.sendMessage(getMessage("player-not-found"));
                    return true;
                }

                ItemStack item = null;
                // Check Guns first
                if (zGunArsenal.getGun(itemName) != null) {
                    sender.sendMessage("\u00a7cGun items are not available as give-able items yet.");
                    return true;
                }

                if (ZItemRegistry.getItemByKey(itemName) != null) {
                    item = ZItemRegistry.getItemByKey(itemName).create();
                } else if (ZItemRegistry.getItemByKey(itemName.replace("_", "-")) != null) {
                    item = ZItemRegistry.getItemByKey(itemName.replace("_", "-")).create();
                }

                if (item == null) {
                    switch (itemName) {
                        case "campfire_tier1":
                            item = ZombieUtils.makeCampfire(1);
                            break;
                        case "campfire_tier2":
                            item = ZombieUtils.makeCampfire(2);
                            break;
                        case "campfire_tier3":
                            item = ZombieUtils.makeCampfire(3);
                            break;
                        default:
                            sender.sendMessage("\u00a7cUnknown item: " + itemName);
                            return true;
                    }
                }
                if (item != null) {
                    target.getInventory().addItem(item);
                    sender.sendMessage(getMessage("prefix") + "\u00a7aGiven " + itemName + " to " + target.getName());
                }
                break;
            case "summon":
                if (args.length < 2) {
                    sender.sendMessage("\u00a7cUsage: /zapoc summon <type> [player]");
                    return true;
                }
                String type = args[1].toLowerCase();
                Player p = args.length > 2 ? Bukkit.getPlayer(args[2])
                        : (sender instanceof Player ? (Player) sender : null);
                if (p == null) {
                    sender.sendMessage("\u00a7cPlayer not found or console must specify player.");
                    return true;
                }
                Location loc = p.getLocation();
                if (type.equalsIgnoreCase("boss")) {
                    ZombieSpawnService.spawnBossZombie(loc.getWorld(), loc);
                } else {
                    Zombie z = (Zombie) loc.getWorld().spawnEntity(loc, EntityType.ZOMBIE);
                    ZombieSpawnService.transformZombie(z, type);
                }
                sender.sendMessage(getMessage("prefix") + "\u00a7aSummoned " + type);
                break;
            case "infect":
                if (args.length < 2) {
                    sender.sendMessage("\u00a7cUsage: /zapoc infect <player>");
                    return true;
                }
                target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage(getMessage("player-not-found"));
                    return true;
                }

                int incubationTicks = mechanicsConfig.getInt("player-infection.incubation-ticks", 12000);
                long incubationSeconds = incubationTicks / 20;
                String timeDisplay = incubationSeconds >= 60 ? (incubationSeconds / 60) + "m" : incubationSeconds + "s";

                target.getPersistentDataContainer().set(getInfectionPointsKey(), PersistentDataType.INTEGER, 50);
                target.sendMessage(getMessage("infected").replace("%time%", timeDisplay));
                sender.sendMessage(getMessage("prefix") + "\u00a7aInfected " + target.getName());
                break;
            case "cure":
                if (args.length < 2) {
                    sender.sendMessage("\u00a7cUsage: /zapoc cure <player>");
                    return true;
                }
                target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage(getMessage("player-not-found"));
                    return true;
                }

                if (!target.getPersistentDataContainer().has(getInfectionPointsKey(), PersistentDataType.INTEGER) &&
                        !target.getPersistentDataContainer().has(getInfectKey(), PersistentDataType.INTEGER)) {
                    sender.sendMessage(getMessage("prefix") + "\u00a7cPlayer is not infected.");
                    return true;
                }

                target.getPersistentDataContainer().remove(getInfectionPointsKey());
                target.getPersistentDataContainer().remove(getInfectKey());
                target.sendMessage(getMessage("cured"));
                sender.sendMessage(getMessage("prefix") + "\u00a7aCured " + target.getName());
                break;
            case "status":
                sender.sendMessage("\u00a7e--- Zombie Apocalypse Status ---");
                sender.sendMessage("\u00a77World: \u00a7f" + targetWorld.getName());
                // Counts every zombie in the world
                long count = targetWorld.getEntitiesByClass(Zombie.class).size();
                sender.sendMessage("\u00a77Zombies: \u00a7c" + count);
                break;
            case "panic":
                if (sender instanceof Player pp) {
                    UUID id = pp.getUniqueId();
                    long now = System.currentTimeMillis();
                    if (panicCooldowns.containsKey(id) && now - panicCooldowns.get(id) < 60000) {
                        long timeLeft = (60000 - (now - panicCooldowns.get(id))) / 1000;
                        pp.sendMessage("\u00a7cPlease wait " + timeLeft + "s before using panic mode again!");
                        return true;
                    }
                    panicCooldowns.put(id, now);
                    sender.sendMessage(getMessage("prefix") + "\u00a7c\u00a7lPANIC MODE ACTIVATED! GOOD LUCK!");
                    // Spawn randomized zombies near player
                    for (int i = 0; i < 15; i++) {
                        Location l = pp.getLocation().add(ThreadLocalRandom.current().nextDouble() * 10 - 5, 0,
                                ThreadLocalRandom.current().nextDouble() * 10 - 5);
                        l.setY(pp.getWorld().getHighestBlockYAt(l) + 1);
                        Zombie z = (Zombie) pp.getWorld().spawnEntity(l, EntityType.ZOMBIE);
                        ZombieSpawnService.randomizeZombie(z);
                    }
                } else {
                    sender.sendMessage("\u00a7cPlayers only.");
                }
                break;
            case "bloodmoon":
                if (args.length < 2) {
                    sender.sendMessage("\u00a7cUsage: /zapoc bloodmoon <start|stop>");
                    return true;
                }
                if (worldEventTask == null) {
                    sender.sendMessage("\u00a7cWorldEventTask is not running.");
                    return true;
                }

                // Validate world
                World w = (sender instanceof Player) ? ((Player) sender).getWorld() : Bukkit.getWorlds().get(0);
                if (!config.getStringList("worlds.enabled").contains(w.getName())) {
                    sender.sendMessage("\u00a7cThis command is not available in this world.");
                    return true;
                }

                if (args[1].equalsIgnoreCase("start")) {
                    worldEventTask.forceStartBloodMoon(w);
                    sender.sendMessage("\u00a7cBlood Moon force started!");
                } else if (args[1].equalsIgnoreCase("stop")) {
                    worldEventTask.forceStopBloodMoon(w);
                    sender.sendMessage("\u00a7aBlood Moon force stopped!");
                }
                break;
            case "supplydrop":
                if (sender instanceof Player pp) {
                    if (worldEventTask == null) {
                        sender.sendMessage("\u00a7cWorldEventTask is not running.");
                        return true;
                    }
                    worldEventTask.spawnSupplyDrop(pp.getLocation());
                    sender.sendMessage("\u00a7eSupply Drop spawned at your location!");
                } else {
                    sender.sendMessage("\u00a7cPlayers only.");
                }
                break;
            case "structure":
                if (args.length < 2) {
                    sender.sendMessage("\u00a7cUsage: /zapoc structure <type>");
                    return true;
                }
                if (sender instanceof Player pp) {
                    String structureType = args[1];
                    if (structureManager.spawnStructure(structureType, pp.getLocation())) {
                        sender.sendMessage("\u00a7aStructure " + structureType + " spawned!");
                    } else {
                        sender.sendMessage("\u00a7cStructure not found or invalid.");
                    }
                } else {
                    sender.sendMessage("\u00a7cPlayers only.");
                }
                break;
            case "stats":
                target = (args.length > 1) ? Bukkit.getPlayer(args[1])
                        : (sender instanceof Player ? (Player) sender : null);
                if (target == null) {
                    sender.sendMessage(getMessage("player-not-found"));
                    return true;
                }
                sender.sendMessage("\u00a7e--- Stats: " + target.getName() + " ---");
                int infPoints = target.getPersistentDataContainer().getOrDefault(getInfectionPointsKey(),
                        PersistentDataType.INTEGER, 0);
                sender.sendMessage("\u00a77Infected: "
                        + (infPoints > 0 ? "\u00a7cYES \u00a77(" + infPoints + "/100 pts)" : "\u00a7aNO"));
                sender.sendMessage("\u00a77Sanity: \u00a7b" + String.format("%.1f", getSanity(target)) + "%");
                boolean bleeding = target.getPersistentDataContainer().has(getBleedingKey(), PersistentDataType.INTEGER);
                sender.sendMessage("\u00a77Bleeding: " + (bleeding ? "\u00a7cYES" : "\u00a7aNO"));
                List<String> effects = target.getActivePotionEffects().stream().map(e -> e.getType().getName())
                        .collect(Collectors.toList());
                sender.sendMessage("\u00a77Effects: \u00a7f" + String.join(", ", effects));
                break;
            case "butchery":
                int c = 0;
                for (World world : Bukkit.getWorlds()) {
                    for (Zombie e : world.getEntitiesByClass(Zombie.class)) {
                        PersistentDataContainer pdc = e.getPersistentDataContainer();
                        if (pdc.has(getAiKey(), PersistentDataType.BYTE)
                                || pdc.has(getCustomTypeKey(), PersistentDataType.STRING)) {
                            e.remove();
                            c++;
                        }
                    }
                }
                sender.sendMessage(getMessage("prefix") + "\u00a7aButchered " + c + " custom zombies.");
                break;
            case "start":
                getWaveManager(targetWorld).start();
                sender.sendMessage("\u00a7aApocalypse started!");
                break;
            case "stop":
                getWaveManager(targetWorld).stop();
                sender.sendMessage("\u00a7cStopped.");
                break;
            case "hgstart":
                // The delay is in seconds and defaults to 300. The countdown ticks once every 20
                // ticks.
                int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 300;
                World hgWorld = targetWorld;
                new BukkitRunnable() {
                    int left = seconds;
                    @Override
                    public void run() {
                        if (left <= 0) {
                            Bukkit.broadcastMessage("\u00a7cHG APOC STARTS! Survive!");
                            getWaveManager(hgWorld).start();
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
                break;
            case "wave":
                int wave = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                getWaveManager(targetWorld).forceWave(wave);
                break;
            default:
                sender.sendMessage(getMessage("unknown-command"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            String[] cmds = { "reload", "book", "give", "summon", "infect", "cure", "status", "panic", "bloodmoon",
                    "supplydrop", "structure", "stats", "butchery", "start", "stop", "hgstart", "wave" };
            for (String c : cmds) {
                if (c.toLowerCase().startsWith(args[0].toLowerCase()))
                    completions.add(c);
            }
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("give")) {
                Set<String> items = new HashSet<>(Arrays.asList("antivirus", "bandage", "radio", "adrenaline",
                        "zombie-camo", "campfire_tier1", "campfire_tier2", "campfire_tier3"));
                items.addAll(ZItemRegistry.getAllKeys());
                for (String i : items) {
                    if (i.toLowerCase().startsWith(args[1].toLowerCase()))
                        completions.add(i);
                }
            } else if (args[0].equalsIgnoreCase("summon")) {
                List<String> types = new ArrayList<>(zombieTypes.keySet());
                types.add("boss");
                for (String t : types) {
                    if (t.toLowerCase().startsWith(args[1].toLowerCase()))
                        completions.add(t);
                }
            } else if (args[0].equalsIgnoreCase("bloodmoon")) {
                completions.add("start");
                completions.add("stop");
            } else if (args[0].equalsIgnoreCase("structure")) {
                completions.addAll(structureManager.getStructureNames());
            } else if (args[0].equalsIgnoreCase("stats") || args[0].equalsIgnoreCase("infect")
                    || args[0].equalsIgnoreCase("cure")) {
                return null; // Default player completion
            }
        }
        return completions;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (globalBossBar != null) {
            globalBossBar.removePlayer(event.getPlayer());
        }
        panicCooldowns.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        NamespacedKey bookKey = new NamespacedKey(this, "apoc-guide-book-received");
        NamespacedKey kitKey = new NamespacedKey(this, "apoc-starter-kit-received");
        PersistentDataContainer pdc = p.getPersistentDataContainer();

        if (!pdc.has(bookKey, PersistentDataType.BYTE)) {
            p.getInventory().addItem(ZombieUtils.getGuideBook());
            pdc.set(bookKey, PersistentDataType.BYTE, (byte) 1);
            p.sendMessage(getMessage("prefix") + "\u00a7e" + getMessage("received-guide"));
        }

        if (!pdc.has(kitKey, PersistentDataType.BYTE)) {
            p.getInventory().setHelmet(new ItemStack(Material.LEATHER_HELMET));
            p.getInventory().setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
            p.getInventory().setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
            p.getInventory().setBoots(new ItemStack(Material.LEATHER_BOOTS));
            p.getInventory().addItem(new ItemStack(Material.WOODEN_SWORD));
            p.getInventory().addItem(new ItemStack(Material.WOODEN_PICKAXE));
            p.getInventory().addItem(new ItemStack(Material.WOODEN_AXE));
            p.getInventory().addItem(new ItemStack(Material.WOODEN_SHOVEL));
            p.getInventory().addItem(ZombieUtils.makeCampfire(1));
            ItemStack bandage = ZombieUtils.getBandage();
            bandage.setAmount(3);
            p.getInventory().addItem(bandage);
            p.getInventory().addItem(ZombieUtils.getAntivirus());
            p.getInventory().addItem(ZombieUtils.getAdrenaline());
            p.getInventory().addItem(ZombieUtils.getZombieCamo());
            p.getInventory().addItem(ZombieUtils.getRadio());

            pdc.set(kitKey, PersistentDataType.BYTE, (byte) 1);
            p.sendMessage(getMessage("prefix") + "\u00a7a" + getMessage("received-kit"));
        }
    }

    public boolean isSpawnControlEnabled() {
        return spawnControlEnabled;
    }

    /**
     * CombatGunSSS integration is disabled in this build.
     */
    private void checkCombatGunIntegration() {
        combatGunEnabled = false;
        getLogger().info("CombatGunSSS integration disabled in this build.");
    }

    /**
     * Check if CombatGunSSS integration is enabled
     */
    public boolean isCombatGunEnabled() {
        return combatGunEnabled;
    }

    /**
     * CombatGunSSS API instance; always null since the integration is disabled.
     */
    public Object getCombatGunAPI() {
        return null;
    }

    public boolean isVanillaZombiesAllowed() {
        return vanillaZombiesAllowed;
    }

    public boolean isOnlyZombies() {
        return onlyZombies;
    }

    public Set<EntityType> getAllowedVanillaZombies() {
        return allowedVanillaZombies;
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
                ZombieSpawnService.spawnCustomZombie(world, loc);
            }

            // Boss every Nth wave
            int bossEvery = config.getInt("boss.wave-every", 5);
            // boss.wave-every must be non-zero for this modulo. With the default of 5, waves 5,
            // 10, 15 and so on get a boss.
            if (wave % bossEvery == 0) {
                Player target = world.getPlayers().get(new Random().nextInt(world.getPlayers().size()));
                ZombieSpawnService.spawnBossZombie(world, target.getLocation());
            }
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
                    ZombieSpawnService.spawnCustomZombie(p.getWorld(), p.getLocation());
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
