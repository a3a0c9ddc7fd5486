// Stand-in for Bukkit's World: one flat in-memory world (grass at y 64 over dirt and stone).
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;

public class World {
    public enum Environment { NORMAL }

    static final int GROUND = 64;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, Inventory> containers = new HashMap<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    /** The highest y ever set to a block in each column, where the search for the top starts. */
    private final Map<Long, Integer> columnTops = new HashMap<>();
    /** The entities in this world; the stand-in's entities add and remove themselves. */
    public final List<Entity> entities = new ArrayList<>();
    private long fullTime;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return Environment.NORMAL; }
    public long getTime() { return fullTime % 24000; }
    public long getFullTime() { return fullTime; }

    /** Sets the time of the current day. */
    public void setTime(long time) {
        // Unlike Paper, which only moves the full time forward to reach the given time of day,
        // this stub can move it back within the current day.
        fullTime = fullTime - getTime() + time;
    }

    void tick() {
        fullTime++;
    }

    public Location getSpawnLocation() {
        // A fixed point, where Bukkit returns the world's stored spawn.
        return new Location(this, 0, GROUND + 1, 0);
    }

    private static long pos(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | ((long) y & 0xFFF);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static Material natural(int y) {
        return y > GROUND ? Material.AIR : y == GROUND ? Material.GRASS_BLOCK : y > GROUND - 4 ? Material.DIRT : Material.STONE;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location loc) {
        return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public BlockData blockData(int x, int y, int z) {
        BlockData data = blocks.get(pos(x, y, z));
        return data != null ? data : natural(y).createBlockData();
    }

    /** Stores the block; chests, barrels and dispensers get an inventory, other blocks lose theirs. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        blocks.put(pos(x, y, z), data);
        if (!data.getMaterial().isAir()) columnTops.merge(column(x, z), y, Math::max);
        Material type = data.getMaterial();
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST || type == Material.BARREL || type == Material.DISPENSER) {
            containers.computeIfAbsent(pos(x, y, z), k -> new Inventory(null, type == Material.DISPENSER ? 9 : 27, type.name()));
        } else {
            containers.remove(pos(x, y, z));
        }
    }

    /** Writes the blocks that were set (position and material) and the chunks generated, a line each. */
    public void save(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        blocks.forEach((p, data) -> lines.add("block " + (int) (p >> 38) + " " + (int) (p << 52 >> 52) + " "
                + (int) (p << 26 >> 38) + " " + data.getMaterial()));
        chunks.values().forEach(c -> { if (c.generated) lines.add("chunk " + c.getX() + " " + c.getZ()); });
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), lines);
    }

    /** Reads back what save wrote, before any plugin is enabled. */
    public void load(File file) throws IOException {
        if (!file.exists()) return;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] w = line.split(" ");
            if (w[0].equals("block")) {
                setBlockData(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Material.valueOf(w[4]).createBlockData());
            } else {
                getChunkAt(Integer.parseInt(w[1]), Integer.parseInt(w[2])).generated = true;
            }
        }
    }

    public Inventory container(int x, int y, int z) {
        return containers.get(pos(x, y, z));
    }

    /** The y of a column's highest block that blocks movement or holds a fluid, as Paper 1.21 reports it (64 on the flat ground). */
    public int getHighestBlockYAt(int x, int z) {
        int top = Math.max(GROUND, columnTops.getOrDefault(column(x, z), GROUND));
        while (top > -64 && !blocksMotionOrHoldsFluid(blockData(x, top, z).getMaterial())) top--;
        return top;
    }

    private static boolean blocksMotionOrHoldsFluid(Material type) {
        return type.isSolid() || type.name().matches(".*(WATER|LAVA|BUBBLE|KELP|SEAGRASS).*");
    }

    public int getHighestBlockYAt(Location loc) {
        return getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ());
    }

    public Biome getBiome(int x, int y, int z) {
        // Always plains at any position, where Bukkit reads the biome stored at that place.
        return Biome.PLAINS;
    }

    public Chunk getChunkAt(int cx, int cz) {
        return chunks.computeIfAbsent(column(cx, cz), k -> new Chunk(this, cx, cz));
    }

    public boolean isChunkLoaded(int cx, int cz) {
        Chunk c = chunks.get(column(cx, cz));
        return c != null && c.loaded;
    }

    /** Loads the chunks within two of the given block, firing ChunkLoadEvent (new the first time). */
    public void loadChunksAround(Location loc) {
        for (int cx = (loc.getBlockX() >> 4) - 2; cx <= (loc.getBlockX() >> 4) + 2; cx++) {
            for (int cz = (loc.getBlockZ() >> 4) - 2; cz <= (loc.getBlockZ() >> 4) + 2; cz++) {
                Chunk c = getChunkAt(cx, cz);
                if (!c.loaded) {
                    c.loaded = true;
                    Bukkit.getPluginManager().callEvent(new org.bukkit.event.world.ChunkLoadEvent(c, !c.generated));
                    c.generated = true;
                }
            }
        }
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public <T> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e)) out.add(type.cast(e));
        }
        return out;
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(getEntitiesByClass(Player.class));
    }

    public Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        return getNearbyEntities(loc, dx, dy, dz, e -> true);
    }

    public Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz, Predicate<Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            // Only each entity's location is tested, where Bukkit counts any entity whose hitbox
            // overlaps the box.
            if (Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy
                    && Math.abs(l.getZ() - loc.getZ()) <= dz && filter.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Spawns with reason CUSTOM; a cancelled spawn leaves the entity out of the world. */
    public Entity spawnEntity(Location loc, EntityType type) {
        return spawn(loc, type, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    public Entity spawn(Location loc, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Entity e = type.create(loc.clone());
        if (e instanceof LivingEntity living && !(e instanceof Player)) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return e;
        }
        entities.add(e);
        return e;
    }

    /**
     * Empty, where Bukkit plays the sound to nearby players.
     */
    public void playSound(Location loc, Sound sound, float volume, float pitch) {
    }

    public void spawnParticle(Particle particle, Location loc, int count) {
    }

    public void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz) {
    }

    public void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra) {
    }

    public <T> void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra, T data) {
    }

    public <T> void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, T data) {
    }

    /**
     * Empty, where Bukkit shows the lightning to nearby players.
     */
    public void strikeLightningEffect(Location loc) {
    }

    /** Items on the ground are not kept by the stand-in; the drop is printed. */
    public void dropItemNaturally(Location loc, org.bukkit.inventory.ItemStack item) {
        System.out.println("[World] dropped " + item + " at " + loc);
    }

    /** Hurts the living entities within twice the power, less with distance; no fire, no block damage. */
    public boolean createExplosion(Location loc, float power, boolean fire, boolean breakBlocks) {
        double radius = power * 2;
        for (Entity e : getNearbyEntities(loc, radius, radius, radius)) {
            double d = e.getLocation().distance(loc);
            if (e instanceof LivingEntity living && d <= radius) {
                living.damage(Math.max(1, (1 - d / radius) * power * 7));
            }
        }
        return true;
    }
}
