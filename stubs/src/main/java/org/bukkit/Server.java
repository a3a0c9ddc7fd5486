// Stand-in for the Paper server: one world, players, plugins, commands, recipes and the tick loop, all in memory.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File root;
    private final List<World> worlds = new ArrayList<>(List.of(new World("world")));
    private final Map<String, Player> known = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** The console: what it is sent prints as [Console]. */
    public final CommandSender console = new CommandSender() {
        public String getName() { return "CONSOLE"; }
        public void sendMessage(String message) { System.out.println("[Console] " + ChatColor.stripColor(message)); }
        public boolean hasPermission(String permission) { return true; }
    };

    /** A server whose plugins keep their data under root/plugins and its world in root/world/blocks.txt; the spawn chunks stay loaded. */
    public Server(File root) throws IOException {
        this.root = root;
        Bukkit.setServer(this);
        worlds.get(0).load(worldFile());
        worlds.get(0).loadChunksAround(worlds.get(0).getSpawnLocation());
    }

    private File worldFile() {
        return new File(root, "world/blocks.txt");
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public List<World> getWorlds() { return new ArrayList<>(worlds); }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    public Map<NamespacedKey, Recipe> getRecipes() { return recipes; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public World getWorld(String name) {
        for (World w : worlds) {
            if (w.getName().equals(name)) return w;
        }
        return null;
    }

    public Player getPlayer(String name) {
        for (Player p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        for (Player p : online.values()) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    public boolean addRecipe(Recipe recipe) {
        return recipes.putIfAbsent(recipe.getKey(), recipe) == null;
    }

    public int broadcastMessage(String message) {
        System.out.println("[Broadcast] " + ChatColor.stripColor(message));
        for (Player p : online.values()) p.received.add(ChatColor.stripColor(message));
        return online.size();
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    /** plugin.yml decides: default op, true or false; an undeclared permission needs op. */
    public boolean permits(Player p, String permission) {
        String def = permissionDefaults.getOrDefault(permission, "op");
        return def.equals("true") || (def.equals("op") && p.isOp());
    }

    /** Loads the plugin whose plugin.yml the class loader holds, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found");
            description = new PluginDescriptionFile(in);
        }
        for (String name : description.section("commands").keySet()) commands.put(name, new PluginCommand(name));
        description.section("permissions").forEach((perm, v) ->
                permissionDefaults.put(perm, String.valueOf(v instanceof Map ? ((Map<String, Object>) v).getOrDefault("default", "op") : "op")));
        Class<?> main = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
        return plugin;
    }

    /** Disables every plugin and saves the world, as a server does when it stops. */
    public void shutdown() {
        for (JavaPlugin p : plugins) p.onDisable();
        plugins.clear();
        try {
            worlds.get(0).save(worldFile());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Runs a command line such as "zapoc status" for the sender; false when no plugin has that command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand cmd = commands.get(words[0].toLowerCase());
        if (cmd == null) return false;
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        cmd.execute(sender, args);
        return true;
    }

    /** A player joins (the same player again after a quit) at spawn, loading the chunks around. */
    public Player join(String name) {
        World world = worlds.get(0);
        Player p = known.computeIfAbsent(name, n -> new Player(n, world.getSpawnLocation()));
        online.put(name, p);
        p.getWorld().entities.add(p);
        p.getWorld().loadChunksAround(p.getLocation());
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p.getName());
        p.remove();
    }

    /** Moves a player and loads the chunks around the new place. */
    public void teleport(Player p, Location loc) {
        p.teleport(loc);
        loc.getWorld().loadChunksAround(loc);
    }

    /** Time passes: each world's clock, the scheduler, then every entity's movement, burning and effects. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (World w : worlds) w.tick();
            scheduler.tick();
            for (World w : worlds) {
                for (Entity e : w.getEntities()) {
                    if (e.isValid()) e.tick();
                }
            }
        }
    }
}
