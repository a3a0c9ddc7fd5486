/*
 * Builds a small survivor camp: a campfire, two wool tents, supply blocks and a gappy fence ring,
 * then adds zombies and sometimes a spider. canSpawn checks a 9 by 9 area for one of six listed
 * ground materials, limited height change and a replaceable block above. spawn stores the world
 * and center coordinates in fields, seeds the shared Random from the position, levels a dirt pad,
 * and places everything at offsets from the center. Most placements find the surface column by
 * column with getHighestBlockYAt, while the campfire and the mobs use the center Y directly. The
 * helpers read the fields that spawn sets, so they only work once spawn has begun.
 */
package vn.synozo.zombieapoc.structure.types;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.ZombieSpawnService;
import vn.synozo.zombieapoc.structure.Structure;
import vn.synozo.zombieapoc.structure.StructureHelper;

public class SurvivorCamp implements Structure {

    private final ZombieApoc plugin;
    private final Random random = new Random();

    /**
     * The check reaches 4 blocks each way, a 9 by 9 square, while the fence ring at radius 5 lies
     * just outside it.
     */
    private static final int SPAWN_CHECK_RADIUS = 4;
    private static final int MAX_HEIGHT_VARIATION = 2;
    /**
     * Each tent is 3 by 3: a ring of wool around one open middle column, under a plus-shaped roof.
     */
    private static final int TENT_SIZE = 3;
    private static final int FENCE_RADIUS = 5;
    private static final double SPIDER_CHANCE = 0.3;
    private static final int ZOMBIE_COUNT = 2;

    private World world;
    private Location center;
    private int centerX, centerY, centerZ;

    public SurvivorCamp(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "survivor_camp";
    }

    @Override
    public boolean canSpawn(Location loc) {
        World.Environment env = loc.getWorld().getEnvironment();
        if (env != World.Environment.NORMAL) {
            return false;
        }

        World world = loc.getWorld();
        int centerX = loc.getBlockX();
        int centerZ = loc.getBlockZ();
        int centerY = loc.getBlockY();

        for (int x = -SPAWN_CHECK_RADIUS; x <= SPAWN_CHECK_RADIUS; x++) {
            for (int z = -SPAWN_CHECK_RADIUS; z <= SPAWN_CHECK_RADIUS; z++) {
                int groundY = world.getHighestBlockYAt(centerX + x, centerZ + z) + 1;

                Block groundBlock = world.getBlockAt(centerX + x, groundY - 1, centerZ + z);
                Material type = groundBlock.getType();

                // Only these six top materials qualify, so a site with sand, gravel, snow or
                // leaves on top is rejected.
                boolean validGround = type == Material.GRASS_BLOCK
                        || type == Material.PODZOL
                        || type == Material.DIRT
                        || type == Material.COARSE_DIRT
                        || type == Material.COBBLESTONE
                        || type == Material.STONE;

                if (!validGround) {
                    return false;
                }

                // With center Y 64, columns whose first free block is at 62..66 pass.
                if (Math.abs(groundY - centerY) > MAX_HEIGHT_VARIATION) {
                    return false;
                }

                Block aboveBlock = world.getBlockAt(centerX + x, groundY, centerZ + z);
                if (!isReplaceable(aboveBlock.getType())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public double getSpawnChance() {
        // Looked up on every call and falls back to 0.004 when the key is missing.
        return plugin.getPluginConfig().getDouble("structures.survivor-camp.chance", 0.004);
    }

    @Override
    public void spawn(Location center) {
        this.center = center;
        this.world = center.getWorld();
        this.centerX = center.getBlockX();
        this.centerY = center.getBlockY();
        this.centerZ = center.getBlockZ();

        // Seed from the position so the same spot always yields the same layout
        long seed = (long)centerX * 341873128712L + (long)centerY * 132897987789L + centerZ;
        random.setSeed(seed);

        // Levelled before any placement, because the surface lookups below read the heights it
        // leaves.
        StructureHelper.levelFoundation(world, centerX, centerY, centerZ, 6, 6, Material.DIRT);

        // The campfire goes at the center Y itself rather than on a looked-up surface, and only if
        // that block is replaceable.
        setBlockSafe(0, 0, 0, Material.CAMPFIRE);

        // The red tent covers x -4..-2 and the blue one x 4..6, both on z -3..-1, on either side
        // of the campfire.
        buildTent(-4, -3, Material.RED_WOOL);
        buildTent(4, -3, Material.BLUE_WOOL);

        // Chest and barrel sit at z 2 behind the campfire, with the bed and crafting table on
        // either side of it at x -3 and 3.
        placeChestSafely(-2, 2, Material.CHEST);
        placeBlockSafely(2, 2, Material.BARREL);
        placeBlockSafely(3, 0, Material.CRAFTING_TABLE);
        placeBlockSafely(-3, 0, Material.RED_BED);

        // Fences, zombies and the spider roll after the blocks in this order, so reordering
        // changes what a given seed produces.
        buildFences();
        spawnCampZombies();
        // The spider goes on block offset (2, -2), at the center Y.
        if (random.nextDouble() < SPIDER_CHANCE) {
            Location spiderLoc = new Location(world, centerX + 2.5, centerY, centerZ - 1.5);
            if (isValidMobSpawn(spiderLoc)) {
                world.spawnEntity(spiderLoc, EntityType.SPIDER);
            }
        }

        plugin.getLogger().info("Spawned Survivor Camp at " + centerX + ", " + centerY + ", " + centerZ);
    }

    // Offsets are relative to the camp center
    private void setBlockSafe(int x, int y, int z, Material material) {
        // Skips the write when the block already holds the material, and otherwise writes only
        // over replaceable blocks.
        Block block = world.getBlockAt(centerX + x, centerY + y, centerZ + z);
        Material current = block.getType();

        if (current == material) return;

        if (isReplaceable(current)) {
            block.setType(material);
        }
    }

    private void placeBlockSafely(int x, int z, Material material) {
        // y is the first free block above the column's top, so these blocks follow the terrain.
        // Nothing is placed if the top is not solid or the free block is not replaceable.
        int y = world.getHighestBlockYAt(centerX + x, centerZ + z) + 1;
        Block ground = world.getBlockAt(centerX + x, y - 1, centerZ + z);
        Block block = world.getBlockAt(centerX + x, y, centerZ + z);

        if (ground.getType().isSolid() && isReplaceable(block.getType())) {
            block.setType(material);
        }
    }

    private void placeChestSafely(int x, int z, Material material) {
        // Uses the same surface rule as placeBlockSafely. The crate is filled only if the block
        // was placed and its state is a Chest, so a blocked spot gives no chest and makes no loot
        // draws.
        int y = world.getHighestBlockYAt(centerX + x, centerZ + z) + 1;
        Block ground = world.getBlockAt(centerX + x, y - 1, centerZ + z);
        Block block = world.getBlockAt(centerX + x, y, centerZ + z);

        if (ground.getType().isSolid() && isReplaceable(block.getType())) {
            block.setType(material);

            if (block.getState() instanceof Chest chest) {
                fillSurvivorCrate(chest);
            }
        }
    }

    private void buildTent(int offsetX, int offsetZ, Material woolType) {
        // The first pass checks all nine columns and abandons the whole tent at the first
        // non-replaceable spot, before anything is placed.
        for (int x = 0; x < TENT_SIZE; x++) {
            for (int z = 0; z < TENT_SIZE; z++) {
                int worldX = centerX + offsetX + x;
                int worldZ = centerZ + offsetZ + z;
                int y = world.getHighestBlockYAt(worldX, worldZ) + 1;

                Block block = world.getBlockAt(worldX, y, worldZ);
                if (!isReplaceable(block.getType())) return;
            }
        }

        for (int x = 0; x < TENT_SIZE; x++) {
            for (int z = 0; z < TENT_SIZE; z++) {
                int worldX = centerX + offsetX + x;
                int worldZ = centerZ + offsetZ + z;
                int y = world.getHighestBlockYAt(worldX, worldZ) + 1;

                // The ground block under each column becomes planks to form the floor. Only border
                // columns get wool at the free block, which leaves the middle column open.
                world.getBlockAt(worldX, y - 1, worldZ).setType(Material.OAK_PLANKS);

                if (x == 0 || x == TENT_SIZE - 1 || z == 0 || z == TENT_SIZE - 1) {
                    world.getBlockAt(worldX, y, worldZ).setType(woolType);
                }
            }
        }

        // roofY is read from the corner column after its wall wool is in. With a ground top at 64,
        // the planks are at 64, the wool at 65 and the roof at 66. The five roof blocks form a
        // plus over the middle and edge midpoints, leaving the corners bare.
        int roofY = world.getHighestBlockYAt(centerX + offsetX, centerZ + offsetZ) + 1;
        setRelativeBlock(centerX + offsetX, roofY, centerZ + offsetZ + 1, woolType);
        setRelativeBlock(centerX + offsetX + 1, roofY, centerZ + offsetZ, woolType);
        setRelativeBlock(centerX + offsetX + 1, roofY, centerZ + offsetZ + 1, woolType);
        setRelativeBlock(centerX + offsetX + 1, roofY, centerZ + offsetZ + 2, woolType);
        setRelativeBlock(centerX + offsetX + 2, roofY, centerZ + offsetZ + 1, woolType);
    }

    /**
     * Takes world coordinates, unlike setBlockSafe, and writes only over replaceable blocks.
     */
    private void setRelativeBlock(int x, int y, int z, Material material) {
        Block block = world.getBlockAt(x, y, z);
        if (isReplaceable(block.getType())) {
            block.setType(material);
        }
    }

    private void buildFences() {
        // Each post on the radius-5 square has a 50% chance. Both loops visit the four corners, so
        // each corner gets two draws.
        for (int i = -FENCE_RADIUS; i <= FENCE_RADIUS; i++) {
            if (random.nextDouble() > 0.5) {
                placeBlockSafely(i, -FENCE_RADIUS, Material.OAK_FENCE);
            }
            if (random.nextDouble() > 0.5) {
                placeBlockSafely(i, FENCE_RADIUS, Material.OAK_FENCE);
            }
        }

        for (int i = -FENCE_RADIUS; i <= FENCE_RADIUS; i++) {
            if (random.nextDouble() > 0.5) {
                placeBlockSafely(-FENCE_RADIUS, i, Material.OAK_FENCE);
            }
            if (random.nextDouble() > 0.5) {
                placeBlockSafely(FENCE_RADIUS, i, Material.OAK_FENCE);
            }
        }
    }

    private void spawnCampZombies() {
        for (int i = 0; i < ZOMBIE_COUNT; i++) {
            // dx and dz range over -3..2, one block further on the negative side. The +0.5 centers
            // the mob on its block, and Y is always centerY whatever the terrain. Failed spots
            // are not retried, so up to ZOMBIE_COUNT appear.
            int dx = random.nextInt(6) - 3;
            int dz = random.nextInt(6) - 3;

            Location spawnLoc = new Location(world, centerX + dx + 0.5, centerY, centerZ + dz + 0.5);

            if (isValidMobSpawn(spawnLoc)) {
                Zombie zombie = ZombieSpawnService.spawnCustomZombie(world, spawnLoc);

                // Armor draws happen only for a zombie that spawned with equipment: 60% for a
                // leather chestplate and 40% for leather boots.
                EntityEquipment eq = zombie.getEquipment();
                if (eq != null) {
                    if (random.nextDouble() < 0.6) {
                        eq.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
                    }
                    if (random.nextDouble() < 0.4) {
                        eq.setBoots(new ItemStack(Material.LEATHER_BOOTS));
                    }
                }
            }
        }
    }

    /**
     * Delegates to StructureHelper. isValidMobSpawn reads the world field set by spawn.
     */
    private boolean isReplaceable(Material type) {
        return StructureHelper.isReplaceable(type);
    }

    private boolean isValidMobSpawn(Location loc) {
        return StructureHelper.isValidMobSpawn(world, loc);
    }

    private void fillSurvivorCrate(Chest chest) {
        // Always adds 2..5 bread and 4..9 sticks, then makes six independent rolls: string 50%,
        // paper 40%, compass 30%, 2..7 coal 30%, one iron 20% and rotten flesh 40%.
        chest.getInventory().addItem(new ItemStack(Material.BREAD, random.nextInt(4) + 2));
        chest.getInventory().addItem(new ItemStack(Material.STICK, random.nextInt(6) + 4));

        if (random.nextDouble() < 0.5) {
            chest.getInventory().addItem(new ItemStack(Material.STRING, random.nextInt(3) + 1));
        }
        if (random.nextDouble() < 0.4) {
            chest.getInventory().addItem(new ItemStack(Material.PAPER, random.nextInt(4) + 2));
        }
        if (random.nextDouble() < 0.3) {
            chest.getInventory().addItem(new ItemStack(Material.COMPASS, 1));
        }
        if (random.nextDouble() < 0.3) {
            chest.getInventory().addItem(new ItemStack(Material.COAL, random.nextInt(6) + 2));
        }
        if (random.nextDouble() < 0.2) {
            chest.getInventory().addItem(new ItemStack(Material.IRON_INGOT, 1));
        }
        if (random.nextDouble() < 0.4) {
            chest.getInventory().addItem(new ItemStack(Material.ROTTEN_FLESH, random.nextInt(3) + 1));
        }
    }
}
