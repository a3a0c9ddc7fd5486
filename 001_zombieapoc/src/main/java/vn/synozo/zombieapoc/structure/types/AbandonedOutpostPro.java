/*
 * Builds a small ruined, fenced camp in the overworld. canSpawn tests the ground around a
 * candidate point, and spawn lays a rubble floor, a broken fence ring with a gate, a campfire, a
 * table, a loot chest and a few zombies. spawn stores the world and centre in fields and seeds the
 * shared Random from the coordinates. Every private helper reads that state, so none of them works
 * before spawn has set it. The random draws happen in a fixed order, so a given centre always
 * replays the same sequence of rolls.
 */
package vn.synozo.zombieapoc.structure.types;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.ZombieSpawnService;
import vn.synozo.zombieapoc.structure.Structure;
import vn.synozo.zombieapoc.structure.StructureHelper;

public class AbandonedOutpostPro implements Structure {
    private final ZombieApoc plugin;
    /**
     * Created afresh in spawn from a coordinate-derived seed, and null until spawn runs.
     */
    private Random random;
    private World world;
    /**
     * Centre of the structure being built; spawn sets it, and the helpers that place blocks and
     * mobs read it.
     */
    private Location center;
    private int centerX;
    private int centerY;
    private int centerZ;

    private static final int SPAWN_CHECK_RADIUS = 3;
    private static final int MAX_HEIGHT_VARIATION = 2;
    private static final int STRUCTURE_RADIUS = 3;
    /**
     * Chance that a fence post is left out. spawn places a post when its roll exceeds this value,
     * so about 75% of posts stand.
     */
    private static final double FENCE_BROKEN_CHANCE = 0.25;
    private static final double FENCE_TOP_BROKEN_CHANCE = 0.2;
    private static final double DEBRIS_CHANCE = 0.15;
    private static final double ZOMBIE_NAME_CHANCE = 0.3;
    private static final int ZOMBIE_COUNT = 3;

    public AbandonedOutpostPro(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "abandoned_outpost_pro";
    }

    @Override
    public double getSpawnChance() {
        return plugin.getPluginConfig().getDouble("structures.abandoned-outpost-pro.chance", 0.004);
    }

    @Override
    public boolean canSpawn(org.bukkit.Location loc) {
        World.Environment env = loc.getWorld().getEnvironment();
        if (env != World.Environment.NORMAL)
            return false;

        World world = loc.getWorld();
        int centerX = loc.getBlockX();
        int centerZ = loc.getBlockZ();
        int centerY = loc.getBlockY();

        // Scans the 7 by 7 square of columns around loc (offsets -3..3) and rejects the site at
        // the first column that fails any test.
        for (int x = -SPAWN_CHECK_RADIUS; x <= SPAWN_CHECK_RADIUS; x++) {
            for (int z = -SPAWN_CHECK_RADIUS; z <= SPAWN_CHECK_RADIUS; z++) {
                // groundY is the cell just above the column's topmost block, so the block at
                // groundY - 1 is the surface being tested.
                int groundY = world.getHighestBlockYAt(centerX + x, centerZ + z) + 1;
                Block groundBlock = world.getBlockAt(centerX + x, groundY - 1, centerZ + z);
                Material type = groundBlock.getType();

                boolean validGround = type == Material.GRASS_BLOCK ||
                        type == Material.SAND ||
                        type == Material.PODZOL ||
                        type == Material.DIRT ||
                        type == Material.COARSE_DIRT;

                if (!validGround)
                    return false;

                // Example: with centerY 64, a column whose groundY is 67 differs by 3 and fails,
                // while 66 passes.
                if (Math.abs(groundY - centerY) > MAX_HEIGHT_VARIATION)
                    return false;

                Block aboveBlock = world.getBlockAt(centerX + x, groundY, centerZ + z);
                if (!isReplaceable(aboveBlock.getType()))
                    return false;
            }
        }
        return true;
    }

    @Override
    public void spawn(org.bukkit.Location center) {
        this.center = center;
        this.world = center.getWorld();
        this.centerX = center.getBlockX();
        this.centerY = center.getBlockY();
        this.centerZ = center.getBlockZ();

        // Mixing the block coordinates with large multipliers makes the seed depend on position,
        // so rebuilding at the same centre repeats every roll. Example: centre (10, 64, -5) gives
        // 3418731287120 + 8505471218496 - 5 = 11924202505611.
        long seed = (long) centerX * 341873128712L + (long) centerY * 132897987789L + centerZ;
        this.random = new Random(seed);

        int radius = STRUCTURE_RADIUS;
        StructureHelper.levelFoundation(world, centerX, centerY, centerZ, radius + 1, radius + 1, Material.COARSE_DIRT);

        // Floor
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // The floor goes into the cell above each column's top block. It sits on the
                // terrain instead of replacing it, and it follows the ground rather than being
                // flat.
                int y = world.getHighestBlockYAt(centerX + x, centerZ + z) + 1;
                Location loc = new Location(world, centerX + x, y, centerZ + z);

                // Floor materials
                setBlockSafe(loc, getFloorBlock());

                // In each column the floor material roll comes before this debris roll, and
                // changing their order changes every later roll.
                if (random.nextDouble() < DEBRIS_CHANCE) {
                    setBlockSafe(loc.clone().add(0, 1, 0), getDebris());
                }
            }
        }

        // Perimeter
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Only the 24 border cells of the 7 by 7 square pass this test. The gate skip
                // below leaves 23 candidate posts.
                if (Math.abs(x) == radius || Math.abs(z) == radius) {
                    // Gate
                    if (x == 0 && z == radius)
                        continue;

                    // The height is read again after the floor pass, so the post stacks on top of
                    // whatever that pass left in the column.
                    int y = world.getHighestBlockYAt(centerX + x, centerZ + z);
                    Location loc = new Location(world, centerX + x, y + 1, centerZ + z);

                    if (random.nextDouble() > FENCE_BROKEN_CHANCE) {
                        setBlockSafe(loc, Material.OAK_FENCE);
                        // A cobblestone wall cap is rolled only for posts that were placed, so
                        // about 0.75 × 0.2 = 15% of border cells get one.
                        if (random.nextDouble() < FENCE_TOP_BROKEN_CHANCE) {
                            setBlockSafe(loc.clone().add(0, 1, 0), Material.COBBLESTONE_WALL);
                        }
                    }
                }
            }
        }

        // Campfire
        org.bukkit.Location fireLoc = getGround(center).add(0, 1, 0);
        // getGround returns the top block of the centre column, so the campfire lands directly
        // above whatever is now highest there.
        setBlockSafe(fireLoc, Material.CAMPFIRE);

        // Surveillance Table
        org.bukkit.Location table = getGround(center.clone().add(1, 0, -1)).add(0, 1, 0);
        // The table sits one block east and one block north of centre (x + 1, z - 1), with a
        // pressure plate on the slab.
        setBlockSafe(table, Material.OAK_SLAB);
        setBlockSafe(table.clone().add(0, 1, 0), Material.OAK_PRESSURE_PLATE);

        // The chest goes one block west and one block south of centre, and placeChestSafely
        // decides whether it can actually be placed.
        placeChestSafely(center.clone().add(-1, 0, 1));
        spawnOutpostZombies();

        plugin.getLogger().info("Spawned Abandoned Outpost PRO at " + centerX + ", " + centerY + ", " + centerZ);
    }

    private org.bukkit.Location getGround(org.bukkit.Location loc) {
        int y = world.getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ());
        return new org.bukkit.Location(world, loc.getBlockX(), y, loc.getBlockZ());
    }

    /**
     * Does nothing when the block already holds mat. Otherwise it writes only into cells that
     * StructureHelper.isReplaceable accepts, so existing solid terrain is kept.
     */
    private void setBlockSafe(org.bukkit.Location loc, Material mat) {
        Block b = loc.getBlock();
        Material current = b.getType();
        if (current == mat)
            return;
        if (isReplaceable(current)) {
            b.setType(mat);
        }
    }

    private boolean isReplaceable(Material type) {
        return StructureHelper.isReplaceable(type);
    }

    private void placeChestSafely(org.bukkit.Location loc) {
        Location groundLoc = getGround(loc);
        Location chestLoc = groundLoc.clone().add(0, 1, 0);

        Block groundBlock = groundLoc.getBlock();
        Block chestBlock = chestLoc.getBlock();

        // The chest is placed only on a solid block and into a replaceable cell; otherwise the
        // chest and its loot are skipped without notice.
        if (groundBlock.getType().isSolid() && isReplaceable(chestBlock.getType())) {
            chestBlock.setType(Material.CHEST);
            if (chestBlock.getState() instanceof Chest chest) {
                fillLoot(chest);
            }
        }
    }

    private void spawnOutpostZombies() {
        for (int i = 0; i < ZOMBIE_COUNT; i++) {
            // Offsets are -2..2 on each axis, so zombies land within the inner 5 by 5 square. The
            // +0.5 centres them in the block.
            int dx = random.nextInt(5) - 2;
            int dz = random.nextInt(5) - 2;
            org.bukkit.Location spawnLoc = new org.bukkit.Location(world, centerX + dx + 0.5, centerY,
                    centerZ + dz + 0.5);

            // Moves Y to one above the column's top block, replacing the centerY placeholder.
            spawnLoc.setY(world.getHighestBlockYAt(spawnLoc.getBlockX(), spawnLoc.getBlockZ()) + 1);

            // Attempts that fail the spawn test are dropped, not retried, so fewer than three
            // zombies can appear.
            if (StructureHelper.isValidMobSpawn(world, spawnLoc)) {
                Zombie z = ZombieSpawnService.spawnCustomZombie(world, spawnLoc);
                if (random.nextDouble() < ZOMBIE_NAME_CHANCE) {
                    z.setCustomName("\u00a77Outpost Guard");
                }
            }
        }
    }

    private boolean isValidMobSpawn(Location loc) {
        return StructureHelper.isValidMobSpawn(world, loc);
    }

    private Material getFloorBlock() {
        Material[] mats = { Material.COBBLESTONE, Material.MOSSY_COBBLESTONE, Material.CRACKED_STONE_BRICKS };
        return mats[random.nextInt(mats.length)];
    }

    private Material getDebris() {
        Material[] mats = { Material.COBWEB, Material.DEAD_BUSH, Material.OAK_BUTTON, Material.TRIPWIRE_HOOK };
        return mats[random.nextInt(mats.length)];
    }

    /**
     * Rotten flesh (1 to 5) is always added. Bread (1 to 3) comes on a coin flip, one iron ingot
     * at 30% and one golden apple at 10%, each from an independent roll.
     */
    private void fillLoot(Chest chest) {
        chest.getInventory().addItem(new ItemStack(Material.ROTTEN_FLESH, 1 + random.nextInt(5)));

        if (random.nextBoolean()) {
            chest.getInventory().addItem(new ItemStack(Material.BREAD, 1 + random.nextInt(3)));
        }

        if (random.nextDouble() < 0.3) {
            chest.getInventory().addItem(new ItemStack(Material.IRON_INGOT, 1));
        }

        if (random.nextDouble() < 0.1) {
            chest.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 1));
        }
    }
}
