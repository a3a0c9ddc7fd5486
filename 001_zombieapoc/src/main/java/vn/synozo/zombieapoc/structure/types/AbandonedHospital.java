/*
 * Builds a two-storey hospital on a 17 by 13 footprint that extends forward from the center point,
 * then furnishes it, fills loot chests and places zombies. spawn seeds the random generator from
 * the center coordinates, picks one of four rotations, and stores center, world and rotation in
 * fields. Every build step reads those fields through transform, so spawn must set them before any
 * helper runs. The steps run in a fixed order, and reordering them or adding random draws changes
 * the layout a given seed produces. canSpawn is independent and reads only the world.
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

public class AbandonedHospital implements Structure {

    /**
     * The footprint spans right -6..6 (13 wide) and forward 0..16 (17 deep).
     */
    private static final int HALF_RIGHT = 6;
    private static final int DEPTH = 16;
    /**
     * This is the storey height; the second-floor slab sits at up 5 and the roof at up 10.
     */
    private static final int FLOOR_HEIGHT = 4;
    /**
     * canSpawn scans a 21 by 21 square around the center.
     */
    private static final int SPAWN_CHECK_RADIUS = 10;
    private static final int MAX_HEIGHT_VARIATION = 2;
    /**
     * This fallback applies when the config has no chance entry.
     */
    private static final double SPAWN_CHANCE_DEFAULT = 0.0015;

    /**
     * This is the number of placement attempts, not a guaranteed count.
     */
    private static final int ZOMBIE_COUNT = 8;
    private static final double DOCTOR_SPAWN_CHANCE = 0.7;
    private static final double NURSE_SPAWN_CHANCE = 0.5;

    private final ZombieApoc plugin;
    private final Random random = new Random();
    /**
     * These are set by spawn and overwritten by each later spawn on this same instance.
     */
    private World world;
    private Location center;
    private int rotation;

    public AbandonedHospital(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "abandoned_hospital";
    }

    /**
     * Every column in the 21 by 21 square must meet three conditions: a top block of grass, dirt,
     * coarse dirt, podzol, stone, cobblestone or smooth stone; a surface within 2 blocks of loc's
     * Y; and a replaceable block at that surface. The first failing column returns false. For
     * example, a center Y of 64 accepts surfaces 62..66.
     */
    @Override
    public boolean canSpawn(Location loc) {
        World w = loc.getWorld();
        if (w == null || w.getEnvironment() != World.Environment.NORMAL) return false;

        int centerX = loc.getBlockX();
        int centerZ = loc.getBlockZ();
        int centerY = loc.getBlockY();

        for (int x = -SPAWN_CHECK_RADIUS; x <= SPAWN_CHECK_RADIUS; x++) {
            for (int z = -SPAWN_CHECK_RADIUS; z <= SPAWN_CHECK_RADIUS; z++) {
                int groundY = w.getHighestBlockYAt(centerX + x, centerZ + z) + 1;
                Block groundBlock = w.getBlockAt(centerX + x, groundY - 1, centerZ + z);
                Material type = groundBlock.getType();
                boolean validGround = type == Material.GRASS_BLOCK || type == Material.DIRT || type == Material.COARSE_DIRT
                        || type == Material.PODZOL || type == Material.STONE || type == Material.COBBLESTONE
                        || type == Material.SMOOTH_STONE;
                if (!validGround) return false;
                if (Math.abs(groundY - centerY) > MAX_HEIGHT_VARIATION) {
                    return false;
                }
                // Ensure building area is clear
                Block aboveBlock = w.getBlockAt(centerX + x, groundY, centerZ + z);
                if (!isReplaceable(aboveBlock.getType())) return false;
            }
        }
        return true;
    }

    @Override
    public double getSpawnChance() {
        // Reads the config on every call, so a changed value applies to later rolls.
        return plugin.getPluginConfig().getDouble("structures.abandoned-hospital.chance", SPAWN_CHANCE_DEFAULT);
    }

    @Override
    public void spawn(Location center) {
        this.center = center;
        this.world = center.getWorld();

        // The seed is derived from the block coordinates, so the same center always yields the
        // same rotation, windows, loot and mob rolls.
        long seed = (long) center.getBlockX() * 341873128712L + (long) center.getBlockY() * 132897987789L + center.getBlockZ();
        random.setSeed(seed);
        // Yields 0..3, matching the four cases in applyRotation.
        rotation = random.nextInt(4);

        // Level the terrain around the footprint, which spans forward 0..DEPTH (0..16)
        // and right -HALF_RIGHT..HALF_RIGHT (-6..6).
        StructureHelper.levelFoundation(world, center.getBlockX(), center.getBlockY(), center.getBlockZ(), 18, 18, Material.STONE);

        plugin.getLogger().info("Spawning Abandoned Hospital at " +
                center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ());

        // Chests and mobs check for solid blocks below them, so they come after the floors. The
        // facade cross overwrites wall blocks, so it comes after the walls.
        buildGroundFloor();
        buildSecondFloor();
        buildFacade();
        furnishGroundFloor();
        furnishSecondFloor();
        spawnLoot();
        spawnMobs();
    }

    /** Maps a local (forward, up, right) offset to a world {@link Location} based on {@link #rotation}. */
    private Location transform(int forward, int up, int right) {
        return applyRotation(center, forward, up, right);
    }

    /**
     * Up is always +Y, and forward and right map per rotation: 0 sends forward to -Z and right to
     * +X; 1 sends forward to +Z and right to -X; 2 sends forward to +X and right to +Z; 3 sends
     * forward to -X and right to -Z. Example: with rotation 0 and center (100,64,200),
     * transform(16,0,6) gives (106,64,184). The default branch is unreachable because rotation
     * comes from nextInt(4).
     */
    private Location applyRotation(Location base, double forward, double up, double right) {
        Location location;
        switch (rotation) {
            case 0: location = base.clone().add(right, up, -forward); break;
            case 1: location = base.clone().add(-right, up, forward); break;
            case 2: location = base.clone().add(forward, up, right); break;
            case 3: location = base.clone().add(-forward, up, -right); break;
            default: location = base.clone().add(forward, up, right); break;
        }
        return location;
    }

    // ==================== BUILD GROUND FLOOR ====================

    private void buildGroundFloor() {
        // Floor
        for (int f = 0; f <= DEPTH; f++) {
            for (int r = -HALF_RIGHT; r <= HALF_RIGHT; r++) {
                setBlockSafe(transform(f, 0, r), Material.SMOOTH_STONE);
            }
        }

        // Front wall with a two-block entrance (right -1..0, heights 1-2)
        for (int r = -HALF_RIGHT; r <= HALF_RIGHT; r++) {
            for (int h = 1; h <= FLOOR_HEIGHT; h++) {
                // The doorway is two wide and two tall, and the wall continues above it at up
                // 3..4.
                boolean entranceGap = r >= -1 && r <= 0 && h <= 2;
                if (!entranceGap) {
                    placeExteriorWallBlock(transform(0, h, r), h);
                }
            }
        }
        // The back wall at forward 16 is plain white concrete with no window chance.
        for (int r = -HALF_RIGHT; r <= HALF_RIGHT; r++) {
            for (int h = 1; h <= FLOOR_HEIGHT; h++) {
                setBlockSafe(transform(DEPTH, h, r), Material.WHITE_CONCRETE);
            }
        }
        // Side walls skip forward 0 and 16, which the front and back walls already cover.
        for (int f = 1; f < DEPTH; f++) {
            for (int h = 1; h <= FLOOR_HEIGHT; h++) {
                placeExteriorWallBlock(transform(f, h, -HALF_RIGHT), h);
                placeExteriorWallBlock(transform(f, h, HALF_RIGHT), h);
            }
        }

        // Dividing walls with doorways (wide room partitions)
        // Wall at forward=5
        for (int r = -HALF_RIGHT; r <= HALF_RIGHT; r++) {
            for (int h = 1; h <= FLOOR_HEIGHT; h++) {
                // Uses the same gap as the entrance, leaving right -1..0 open at up 1..2.
                if (r < -1 || r > 0 || h > 2) setBlockSafe(transform(5, h, r), Material.LIGHT_GRAY_CONCRETE);
            }
        }
        // Wall at forward=12
        for (int r = -HALF_RIGHT; r <= HALF_RIGHT; r++) {
            for (int h = 1; h <= FLOOR_HEIGHT; h++) {
                if (r < -1 || r > 0 || h > 2) setBlockSafe(transform(12, h, r), Material.LIGHT_GRAY_CONCRETE);
            }
        }
    }

    // ==================== BUILD SECOND FLOOR ====================

    private void buildSecondFloor() {
        // The second-floor slab goes at up 5, directly above the ground floor's top wall row at up
        // 4.
        int floorY = FLOOR_HEIGHT + 1;

        // Floor of second level
        for (int f = 0; f <= DEPTH; f++) {
            for (int r = -HALF_RIGHT; r <= HALF_RIGHT; r++) {
                // Leaves a two-by-two opening at forward 13..14, right -1..0, where the stair
                // flight comes up.
                boolean stairwellHole = f >= 13 && f <= 14 && r >= -1 && r <= 0;
                if (!stairwellHole) {
                    setBlockSafe(transform(f, floorY, r), Material.LIGHT_GRAY_CONCRETE);
                }
            }
        }

        // Stairs leading up from first floor to second floor
        transform(12, floorY, -1).getBlock().setType(Material.STONE_BRICK_STAIRS);
        transform(15, floorY, -1).getBlock().setType(Material.STONE_BRICK_STAIRS);
        // The flight itself climbs one block per step across the stairwell at forward 13, from up 1
        // at right -3 to up 5 at right 1, so the steps at up 3 and 4 sit under the opening.
        for (int h = 1; h <= floorY; h++) {
            // The flight also uses setType directly, so its top step at up 5, right 1 replaces
            // part of the floor slab.
            transform(13, h, h - 4).getBlock().setType(Material.STONE_BRICK_STAIRS);
        }

        // Walls of second floor
        for (int r = -HALF_RIGHT; r <= HALF_RIGHT; r++) {
            for (int h = 1; h <= FLOOR_HEIGHT; h++) {
                // The second-storey front wall has no entrance gap. The wall helper receives h,
                // not floorY + h, so the window row lands at up 7.
                placeExteriorWallBlock(transform(0, floorY + h, r), h);
                setBlockSafe(transform(DEPTH, floorY + h, r), Material.WHITE_CONCRETE);
            }
        }
        for (int f = 1; f < DEPTH; f++) {
            for (int h = 1; h <= FLOOR_HEIGHT; h++) {
                placeExteriorWallBlock(transform(f, floorY + h, -HALF_RIGHT), h);
                placeExteriorWallBlock(transform(f, floorY + h, HALF_RIGHT), h);
            }
        }

        // Dividing wall at forward = 8
        for (int r = -HALF_RIGHT; r <= HALF_RIGHT; r++) {
            for (int h = 1; h <= FLOOR_HEIGHT; h++) {
                // This divider's doorway is at right -1..0, up 6..7.
                if (r < -1 || r > 0 || h > 2) setBlockSafe(transform(8, floorY + h, r), Material.LIGHT_GRAY_CONCRETE);
            }
        }

        // Roof of entire building (ceiling)
        for (int f = 0; f <= DEPTH; f++) {
            for (int r = -HALF_RIGHT; r <= HALF_RIGHT; r++) {
                // The roof is at up 10 (5 + 4 + 1), one block above the top second-storey wall row
                // at up 9.
                setBlockSafe(transform(f, floorY + FLOOR_HEIGHT + 1, r), Material.LIGHT_GRAY_CONCRETE);
            }
        }
    }

    // ==================== FACADES & DESIGN ====================

    /** White concrete wall block, with an occasional glass pane at height 2. */
    private void placeExteriorWallBlock(Location loc, int height) {
        // height is the row within a storey, so windows can appear at up 2 and up 7. Each row-2
        // block makes its own draw from the seeded random.
        if (height == 2 && random.nextDouble() < 0.45) {
            setBlockSafe(loc, Material.GLASS_PANE);
        } else {
            setBlockSafe(loc, Material.WHITE_CONCRETE);
        }
    }

    private void buildFacade() {
        int floorY = FLOOR_HEIGHT + 1;

        // Red cross (+) symbol on the front facade above the door
        int crossY = floorY + 2;
        for (int i = -2; i <= 2; i++) {
            transform(0, crossY, i).getBlock().setType(Material.RED_CONCRETE);
            transform(0, crossY + i, 0).getBlock().setType(Material.RED_CONCRETE);
        }
    }

    // ==================== FURNISHING ====================

    private void furnishGroundFloor() {
        // Reception / Main desk (SMOOTH_STONE_SLAB & LECTERN)
        setBlockSafe(transform(2, 1, -2), Material.SMOOTH_STONE_SLAB);
        setBlockSafe(transform(2, 1, -1), Material.SMOOTH_STONE_SLAB);
        setBlockSafe(transform(2, 2, -2), Material.LECTERN);

        // Table in center of reception
        setBlockSafe(transform(3, 1, 2), Material.CRAFTING_TABLE);

        // Beds for patients/medics (In the middle/side rooms)
        for (int f = 6; f <= 10; f += 2) {
            setBlockSafe(transform(f, 1, -5), Material.WHITE_BED);
            setBlockSafe(transform(f, 1, 5), Material.RED_BED);
        }

        // Some redstone wires
        setBlockSafe(transform(7, 1, 0), Material.REDSTONE_WIRE);
        setBlockSafe(transform(9, 1, -1), Material.REDSTONE_WIRE);
    }

    private void furnishSecondFloor() {
        int floorY = FLOOR_HEIGHT + 1;

        // Supply shelves or machinery
        setBlockSafe(transform(3, floorY + 1, 0), Material.SMOOTH_STONE_SLAB);
        setBlockSafe(transform(3, floorY + 1, 1), Material.SMOOTH_STONE_SLAB);
        setBlockSafe(transform(3, floorY + 2, 0), Material.SEA_LANTERN);

        // Room 1 Machinery
        setBlockSafe(transform(5, floorY + 1, -2), Material.CAULDRON);

        // Room 2 Fridges
        for (int f = 10; f <= 15; f += 2) {
            setBlockSafe(transform(f, floorY + 1, -5), Material.BARREL);
        }
    }

    // ==================== LOOT ====================

    private void spawnLoot() {
        // Loot chests on ground floor and second floor
        placeChestSafely(transform(3, 1, 3));
        placeChestSafely(transform(9, 1, -4));
        placeChestSafely(transform(4, 6, 2));
        placeChestSafely(transform(13, 6, 4));
    }

    /**
     * Places a chest only over a solid block and into a replaceable one. Otherwise the chest is
     * skipped silently and nothing is filled.
     */
    private void placeChestSafely(Location loc) {
        Block block = loc.getBlock();
        Block below = loc.clone().add(0, -1, 0).getBlock();
        if (below.getType().isSolid() && isReplaceable(block.getType())) {
            block.setType(Material.CHEST);
            if (block.getState() instanceof Chest chest) {
                fillMedicalCrate(chest);
            }
        }
    }

    private void fillMedicalCrate(Chest chest) {
        // Paper (2..7) and rotten flesh (1..3) always go in, and every other item has its own
        // roll. For example, random.nextInt(6) + 2 spans 2..7.
        if (random.nextDouble() < 0.4) {
            chest.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 1));
        }
        chest.getInventory().addItem(new ItemStack(Material.PAPER, random.nextInt(6) + 2));
        if (random.nextDouble() < 0.7) {
            chest.getInventory().addItem(new ItemStack(Material.STRING, random.nextInt(3) + 1));
        }
        if (random.nextDouble() < 0.3) {
            chest.getInventory().addItem(new ItemStack(Material.FERMENTED_SPIDER_EYE, 1));
        }
        if (random.nextDouble() < 0.3) {
            chest.getInventory().addItem(new ItemStack(Material.GLOWSTONE_DUST, random.nextInt(3) + 1));
        }
        if (random.nextDouble() < 0.4) {
            chest.getInventory().addItem(new ItemStack(Material.SUGAR, random.nextInt(4) + 2));
        }
        if (random.nextDouble() < 0.5) {
            chest.getInventory().addItem(new ItemStack(Material.GLASS_BOTTLE, random.nextInt(3) + 1));
        }
        chest.getInventory().addItem(new ItemStack(Material.ROTTEN_FLESH, random.nextInt(3) + 1));
        if (random.nextDouble() < 0.3) {
            chest.getInventory().addItem(new ItemStack(Material.BREAD, random.nextInt(2) + 1));
        }
    }

    private void spawnMobs() {
        // Spawn general hospital zombies
        for (int i = 0; i < ZOMBIE_COUNT; i++) {
            // Forward 1..15 and right -5..5 keep the pick inside the outer walls. A spot on an
            // interior divider or another occupied block fails isValidMobSpawn.
            int f = 1 + random.nextInt(DEPTH - 1);
            int r = -HALF_RIGHT + 1 + random.nextInt(HALF_RIGHT * 2 - 1);
            // Choose floor 1 or floor 2
            int floorY = random.nextBoolean() ? 0 : (FLOOR_HEIGHT + 1);

            Location spawnLoc = transform(f, floorY + 1, r);
            // Failed attempts are not retried, so fewer than eight zombies may appear.
            if (isValidMobSpawn(spawnLoc)) {
                Zombie zombie = ZombieSpawnService.spawnCustomZombie(world, spawnLoc);
                equipHospitalZombie(zombie);
            }
        }

        // Maybe a Zombie Villager "doctor" on the second floor
        if (random.nextDouble() < DOCTOR_SPAWN_CHANCE) {
            // The doctor spot is at up 6 on the second floor, just above the slab at 5.
            Location doctorLoc = transform(4, FLOOR_HEIGHT + 2, 1);
            if (isValidMobSpawn(doctorLoc)) {
                world.spawnEntity(doctorLoc, EntityType.ZOMBIE_VILLAGER);
            }
        }

        if (random.nextDouble() < NURSE_SPAWN_CHANCE) {
            // The nurse spot is on the ground floor, in the middle room between the dividers at
            // forward 5 and 12.
            Location nurseLoc = transform(8, 1, 0);
            if (isValidMobSpawn(nurseLoc)) {
                Zombie nurse = ZombieSpawnService.spawnCustomZombie(world, nurseLoc);
                EntityEquipment eq = nurse.getEquipment();
                if (eq != null) {
                    eq.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
                }
                nurse.setCustomName("§fNurse");
                // The name is set, but the always-visible nameplate is turned off.
                nurse.setCustomNameVisible(false);
            }
        }
    }

    private void equipHospitalZombie(Zombie zombie) {
        // Equipment may be null. Each piece has its own roll: 50% for a leather chestplate and 30%
        // for leather boots.
        EntityEquipment eq = zombie.getEquipment();
        if (eq != null) {
            if (random.nextDouble() < 0.5) {
                eq.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
            }
            if (random.nextDouble() < 0.3) {
                eq.setBoots(new ItemStack(Material.LEATHER_BOOTS));
            }
        }
    }

    private void setBlockSafe(Location loc, Material material) {
        StructureHelper.setBlockSafe(loc, material);
    }

    private boolean isReplaceable(Material type) {
        return StructureHelper.isReplaceable(type);
    }

    /**
     * Delegates to StructureHelper using the world field, so it only works after spawn has set
     * that field.
     */
    private boolean isValidMobSpawn(Location loc) {
        return StructureHelper.isValidMobSpawn(world, loc);
    }
}
