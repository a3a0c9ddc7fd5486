/*
 * Builds a small concrete broadcast station in the overworld, with a radio mast on its roof, two
 * loot chests, technician zombies inside and a screamer on the mast platform. spawn seeds the
 * shared Random from the centre, picks one of four facings and a tower height, then runs the build
 * steps in a fixed order. Every step draws from the same Random, so reordering the steps changes
 * everything rolled after them. Building positions are given in a local forward/up/right frame,
 * which transform maps onto world axes using the stored centre and rotation. Those fields must
 * therefore be set before any build step runs.
 */
package vn.synozo.zombieapoc.structure.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
import vn.synozo.zombieapoc.ZombieUtils;
import vn.synozo.zombieapoc.structure.Structure;
import vn.synozo.zombieapoc.structure.StructureHelper;

public class EmergencyBroadcastTower implements Structure {

    private static final int HALF_SIZE = 3;
    private static final int BUILDING_HEIGHT = 4;
    private static final int SPAWN_CHECK_RADIUS = 5;
    private static final int MAX_HEIGHT_VARIATION = 2;
    private static final int TOWER_HEIGHT_BASE = 16;
    private static final int TOWER_HEIGHT_VARIANCE = 8;
    private static final int BRACE_INTERVAL = 4;
    private static final double SPAWN_CHANCE_DEFAULT = 0.0018;
    private static final int TECH_ZOMBIE_MIN = 2;
    private static final int TECH_ZOMBIE_VARIANCE = 2;
    private static final double HIGHLIGHT_RADIO_CHANCE = 0.5;
    private static final double HIGHLIGHT_MOLOTOV_CHANCE = 0.3;

    private final ZombieApoc plugin;
    /**
     * One instance is reused across spawns, and spawn reseeds it so that a given centre repeats
     * its rolls.
     */
    private final Random random = new Random();
    private World world;
    private Location center;
    /**
     * Facing chosen in spawn, from 0 to 3; it selects the axis mapping used in applyRotation.
     */
    private int rotation;
    /**
     * Combined height of pole and mast, from 16 to 23 blocks.
     */
    private int towerHeight;

    public EmergencyBroadcastTower(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "broadcast_tower";
    }

    @Override
    public boolean canSpawn(Location loc) {
        World w = loc.getWorld();
        if (w == null || w.getEnvironment() != World.Environment.NORMAL)
            return false;

        int centerX = loc.getBlockX();
        int centerZ = loc.getBlockZ();
        int centerY = loc.getBlockY();

        // Scans the 11 by 11 square of columns (offsets -5..5) and rejects the site at the first
        // column that fails any test.
        for (int x = -SPAWN_CHECK_RADIUS; x <= SPAWN_CHECK_RADIUS; x++) {
            for (int z = -SPAWN_CHECK_RADIUS; z <= SPAWN_CHECK_RADIUS; z++) {
                int groundY = w.getHighestBlockYAt(centerX + x, centerZ + z) + 1;
                if (Math.abs(groundY - centerY) > MAX_HEIGHT_VARIATION)
                    return false;

                Block ground = w.getBlockAt(centerX + x, groundY - 1, centerZ + z);
                Material groundType = ground.getType();
                // The ground must be solid and must not be a leaves block, so tree canopies are
                // refused.
                boolean validGround = groundType.isSolid() && groundType != Material.WATER
                        && groundType != Material.LAVA && !groundType.name().contains("LEAVES");
                if (!validGround)
                    return false;

                Block above = w.getBlockAt(centerX + x, groundY, centerZ + z);
                if (!isReplaceable(above.getType()))
                    return false;
            }
        }
        return true;
    }

    @Override
    public double getSpawnChance() {
        return plugin.getPluginConfig().getDouble("structures.broadcast-tower.chance", SPAWN_CHANCE_DEFAULT);
    }

    @Override
    public void spawn(Location center) {
        this.center = center;
        this.world = center.getWorld();
        long seed = (long) center.getBlockX() * 341873128712L + (long) center.getBlockY() * 132897987789L
                + center.getBlockZ();
        // Reseeding makes the whole layout a function of the centre. Example: centre (10, 64, -5)
        // gives seed 11924202505611.
        random.setSeed(seed);

        this.rotation = random.nextInt(4);
        // nextInt(8) yields 0..7, so towerHeight ranges from 16 to 23.
        this.towerHeight = TOWER_HEIGHT_BASE + random.nextInt(TOWER_HEIGHT_VARIANCE);

        StructureHelper.levelFoundation(world, center.getBlockX(), center.getBlockY(), center.getBlockZ(),
                BUILDING_HEIGHT, BUILDING_HEIGHT, Material.STONE);

        plugin.getLogger().info("Spawning Emergency Broadcast Tower at " + center.getBlockX() + ", "
                + center.getBlockY() + ", " + center.getBlockZ() + " (tower height: " + towerHeight + ")");

        // Each step consumes random draws, so this order fixes which rolls each step gets.
        // spawnLoot and spawnMobs also rely on the towerHeight chosen above.
        buildFoundationAndWalls();
        buildInterior();
        buildTower();
        spawnLoot();
        spawnMobs();
    }

    private Location transform(int forward, int up, int right) {
        return applyRotation(center, forward, up, right);
    }

    /**
     * Maps local offsets to world offsets. Rotation 0 faces -Z with right = +X, 1 faces +Z with
     * right = -X, 2 faces +X with right = +Z, and 3 faces -X with right = -Z. Example: forward 2
     * and right 1 under rotation 0 add (+1, 0, -2). The default branch is never reached because
     * rotation comes from nextInt(4).
     */
    private Location applyRotation(Location base, double forward, double up, double right) {
        return switch (rotation) {
            case 0 -> base.clone().add(right, up, -forward);
            case 1 -> base.clone().add(-right, up, forward);
            case 2 -> base.clone().add(forward, up, right);
            case 3 -> base.clone().add(-forward, up, -right);
            default -> base.clone().add(forward, up, right);
        };
    }

    private void buildFoundationAndWalls() {
        for (int f = -HALF_SIZE; f <= HALF_SIZE; f++) {
            for (int r = -HALF_SIZE; r <= HALF_SIZE; r++) {
                setBlockSafe(transform(f, 0, r), Material.LIGHT_GRAY_CONCRETE);
            }
        }
        for (int h = 1; h <= BUILDING_HEIGHT; h++) {
            // The walls at right = ±3 cover the full forward span, corners included.
            for (int f = -HALF_SIZE; f <= HALF_SIZE; f++) {
                placeWallBlock(transform(f, h, -HALF_SIZE), h);
                placeWallBlock(transform(f, h, HALF_SIZE), h);
            }
            // The walls at forward = ±3 skip their end cells because the loop above already placed
            // those corners; placing them twice would also draw extra rolls.
            for (int r = -HALF_SIZE + 1; r <= HALF_SIZE - 1; r++) {
                placeWallBlock(transform(-HALF_SIZE, h, r), h);
                placeWallBlock(transform(HALF_SIZE, h, r), h);
            }
        }
        // The roof sits at height 5, one above the top wall layer.
        for (int f = -HALF_SIZE; f <= HALF_SIZE; f++) {
            for (int r = -HALF_SIZE; r <= HALF_SIZE; r++) {
                setBlockSafe(transform(f, BUILDING_HEIGHT + 1, r), Material.GRAY_CONCRETE);
            }
        }

        // Cuts a doorway 2 wide and 2 high in the right = -3 wall. It calls setType directly, not
        // setBlockSafe, so the wall blocks just placed are replaced with air.
        transform(0, 1, -HALF_SIZE).getBlock().setType(Material.AIR);
        transform(0, 2, -HALF_SIZE).getBlock().setType(Material.AIR);
        transform(-1, 1, -HALF_SIZE).getBlock().setType(Material.AIR);
        transform(-1, 2, -HALF_SIZE).getBlock().setType(Material.AIR);
    }

    private void placeWallBlock(Location loc, int height) {
        // Only the second wall layer can become a window row. On that layer 60% of cells become
        // openings, a quarter of which stay open, giving 15% gaps and 45% glass panes. All other
        // cells are 85% concrete and 15% cobblestone. Height 2 always uses two draws and other
        // heights use one, because the && skips the first draw off that layer.
        if (height == 2 && random.nextDouble() < 0.6) {
            if (random.nextDouble() < 0.25) {
                setBlockSafe(loc, Material.AIR);
            } else {
                setBlockSafe(loc, Material.GRAY_STAINED_GLASS_PANE);
            }
        } else {
            setBlockSafe(loc, random.nextDouble() < 0.85 ? Material.GRAY_CONCRETE : Material.COBBLESTONE);
        }
    }

    private void buildInterior() {
        // A three-slab desk runs along the inside of the right = +3 wall at right = 2, with
        // redstone parts set on top of it at height 2.
        for (int f = -1; f <= 1; f++) {
            setBlockSafe(transform(f, 1, HALF_SIZE - 1), Material.SMOOTH_STONE_SLAB);
        }

        setBlockSafe(transform(-1, 2, HALF_SIZE - 1), Material.LEVER);
        setBlockSafe(transform(0, 2, HALF_SIZE - 1), Material.COMPARATOR);
        setBlockSafe(transform(1, 2, HALF_SIZE - 1), Material.REPEATER);

        setBlockSafe(transform(-2, 1, HALF_SIZE - 1), Material.JUKEBOX);
        setBlockSafe(transform(2, 1, HALF_SIZE - 1), Material.NOTE_BLOCK);

        for (int h = 1; h <= BUILDING_HEIGHT; h++) {
            setBlockSafe(transform(2, h, HALF_SIZE - 1), Material.SMOOTH_STONE);
        }

        setBlockSafe(transform(1, 1, -HALF_SIZE + 1), Material.BARREL);
        setBlockSafe(transform(2, 1, -HALF_SIZE + 1), Material.COBBLESTONE);
    }

    private void buildTower() {

        Location poleBase = transform(0, BUILDING_HEIGHT + 2, 0);

        // Example: towerHeight 16 gives a 14-block pole from height 6 to 19, braces at h 0, 4, 8
        // and 12, and the platform at height 20.
        int platformHeight = towerHeight - 2;
        for (int h = 0; h < platformHeight; h++) {
            setBlockSafe(poleBase.clone().add(0, h, 0), Material.SMOOTH_STONE);
            if (h % BRACE_INTERVAL == 0) {
                // These offsets use world axes, but the pole stands on the centre column, which
                // transform maps the same way for every rotation. The whole tower therefore
                // ignores the rotation.
                setBlockSafe(poleBase.clone().add(1, h, 0), Material.IRON_BARS);
                setBlockSafe(poleBase.clone().add(-1, h, 0), Material.IRON_BARS);
                setBlockSafe(poleBase.clone().add(0, h, 1), Material.IRON_BARS);
                setBlockSafe(poleBase.clone().add(0, h, -1), Material.IRON_BARS);
            }
        }

        Location platform = poleBase.clone().add(0, platformHeight, 0);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                setBlockSafe(platform.clone().add(x, 0, z), Material.SMOOTH_STONE);
                // The eight edge cells of the 3 by 3 get a railing one above the floor, and the
                // middle cell is left for the mast.
                if (Math.abs(x) == 1 || Math.abs(z) == 1) {
                    setBlockSafe(platform.clone().add(x, 1, z), Material.IRON_BARS);
                }
            }
        }

        setBlockSafe(platform.clone().add(1, 1, 1), Material.SEA_LANTERN);
        setBlockSafe(platform.clone().add(-1, 1, -1), Material.SEA_LANTERN);

        // Because platformHeight is towerHeight - 2, the mast is always 2 bars tall, and the
        // lightning rod sits 3 above the platform.
        int mastHeight = towerHeight - platformHeight;
        for (int h = 1; h <= mastHeight; h++) {
            setBlockSafe(platform.clone().add(0, h, 0), Material.IRON_BARS);
        }

        setBlockSafe(platform.clone().add(0, mastHeight + 1, 0), Material.LIGHTNING_ROD);
    }

    private void spawnLoot() {
        // HALF_SIZE - 2 gives right = 1, one row in from the desk.
        Chest interiorChest = placeChest(transform(-2, 1, HALF_SIZE - 2));
        if (interiorChest != null) {
            fillEquipmentCrate(interiorChest);
        }

        // Height 4 + 2 + (towerHeight - 2) equals poleBase plus platformHeight from buildTower.
        // The chest above it overwrites the mast's lowest bar, because placeChest writes directly.
        Location platform = transform(0, BUILDING_HEIGHT + 2 + (towerHeight - 2), 0);
        Chest archiveChest = placeChest(platform.clone().add(0, 1, 0));
        if (archiveChest != null) {
            fillArchiveCrate(archiveChest);
        }
    }

    private Chest placeChest(Location loc) {
        // Writes the chest unconditionally, replacing whatever is there, and returns null if the
        // resulting block state is not a Chest.
        loc.getBlock().setType(Material.CHEST);
        if (loc.getBlock().getState() instanceof Chest chest) {
            return chest;
        }
        return null;
    }

    private void fillEquipmentCrate(Chest chest) {
        List<ItemStack> loot = new ArrayList<>();
        // Quantities are redstone 4 to 11, iron 1 to 3, copper 2 to 5, and glass and experience
        // bottles 1 to 3 each, plus bread 2 to 4 on a 40% roll.
        loot.add(new ItemStack(Material.REDSTONE, 4 + random.nextInt(8)));
        loot.add(new ItemStack(Material.IRON_INGOT, 1 + random.nextInt(3)));
        loot.add(new ItemStack(Material.COPPER_INGOT, 2 + random.nextInt(4)));
        loot.add(new ItemStack(Material.GLASS_BOTTLE, 1 + random.nextInt(3)));
        loot.add(new ItemStack(Material.EXPERIENCE_BOTTLE, 1 + random.nextInt(3)));
        if (random.nextDouble() < 0.4) {
            loot.add(new ItemStack(Material.BREAD, 2 + random.nextInt(3)));
        }
        // The shuffle uses the seeded Random, so the order in which items land in the chest is
        // also repeatable for a given centre.
        Collections.shuffle(loot, random);
        for (ItemStack item : loot) {
            chest.getInventory().addItem(item);
        }
    }

    private void fillArchiveCrate(Chest chest) {
        List<ItemStack> loot = new ArrayList<>();
        // The crate always gets iron (2 to 4) and one golden apple. A diamond comes at 50%, a
        // radio at 50%, and 1 to 2 molotovs at 30%.
        loot.add(new ItemStack(Material.IRON_INGOT, 2 + random.nextInt(3)));
        loot.add(new ItemStack(Material.GOLDEN_APPLE, 1));
        if (random.nextDouble() < 0.5) {
            loot.add(new ItemStack(Material.DIAMOND, 1));
        }
        if (random.nextDouble() < HIGHLIGHT_RADIO_CHANCE) {
            loot.add(ZombieUtils.getRadio());
        }
        if (random.nextDouble() < HIGHLIGHT_MOLOTOV_CHANCE) {
            ItemStack molotov = ZombieUtils.getMolotov();
            molotov.setAmount(1 + random.nextInt(2));
            loot.add(molotov);
        }
        Collections.shuffle(loot, random);
        for (ItemStack item : loot) {
            chest.getInventory().addItem(item);
        }
    }

    private void spawnMobs() {
        // nextInt(2) gives 0 or 1, so two or three technicians are attempted.
        int techCount = TECH_ZOMBIE_MIN + random.nextInt(TECH_ZOMBIE_VARIANCE);
        for (int i = 0; i < techCount; i++) {
            // Offsets of -2..2 keep the technicians inside the walls, at height 1 just above the
            // floor. Positions that fail the spawn check are skipped, not retried.
            int f = random.nextInt(5) - 2;
            int r = random.nextInt(5) - 2;
            Location spawnLoc = transform(f, 1, r);
            if (isValidMobSpawn(spawnLoc)) {
                Zombie tech = ZombieSpawnService.spawnCustomZombie(world, spawnLoc);
                equipTechnician(tech);
            }
        }

        // The archive chest and the railing fill the cells above the platform floor, so the
        // screamer stands on the railing beside the mast.
        Location platform = transform(1, BUILDING_HEIGHT + 2 + (towerHeight - 2) + 2, 0);
        if (isValidMobSpawn(platform)) {
            // This zombie is spawned as a plain entity and then converted with transformZombie,
            // instead of going through spawnCustomZombie.
            Zombie screamer = (Zombie) world.spawnEntity(platform, EntityType.ZOMBIE);
            ZombieSpawnService.transformZombie(screamer, "screamer");
            screamer.setCustomName("\u00a75\u00a7lTower Screamer");
            screamer.setCustomNameVisible(true);
        }
    }

    private void equipTechnician(Zombie zombie) {
        EntityEquipment eq = zombie.getEquipment();
        // Armour is skipped when the zombie has no equipment. That also skips the helmet roll and
        // shifts every later draw.
        if (eq != null) {
            eq.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
            if (random.nextDouble() < 0.3) {
                eq.setHelmet(new ItemStack(Material.LEATHER_HELMET));
            }
        }
        String[] names = { "Broadcast Technician", "Signal Engineer", "Tower Watchman" };
        // 35% of technicians get one of the three names, with the tag not set to show at all
        // times.
        if (random.nextDouble() < 0.35) {
            zombie.setCustomName("\u00a77" + names[random.nextInt(names.length)]);
            zombie.setCustomNameVisible(false);
        }
    }

    private void setBlockSafe(Location loc, Material material) {
        StructureHelper.setBlockSafe(loc, material);
    }

    private boolean isReplaceable(Material type) {
        return StructureHelper.isReplaceable(type);
    }

    private boolean isValidMobSpawn(Location loc) {
        return StructureHelper.isValidMobSpawn(world, loc);
    }
}
