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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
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
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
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
    private BossBar globalBossBar;
    private int activeTimeTaskId;

    private static final long TASK_ACTIVE_TIME_PERIOD = 20L;
    private static final long TASK_BEHAVIOR_PERIOD = 10L;
    private static final long TASK_PLAYER_STATUS_PERIOD = 20L;
    private static final long TASK_WORLD_EVENT_PERIOD = 100L;
    private static final long TASK_HORROR_PERIOD = 20L; // Separate task for horror effects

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
        return serverActiveSeconds.get() / 1200.0;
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

        if (getCommand("zapoc") != null) {
            getCommand("zapoc").setExecutor(this);
            getCommand("zapoc").setTabCompleter(this);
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
                        l.setY(pp.getWorld().getHighestBlockYAt(l));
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
                    "supplydrop", "structure", "stats", "butchery" };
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

    public boolean isOnlyZombies() {
        return onlyZombies;
    }

    public Set<EntityType> getAllowedVanillaZombies() {
        return allowedVanillaZombies;
    }
}
