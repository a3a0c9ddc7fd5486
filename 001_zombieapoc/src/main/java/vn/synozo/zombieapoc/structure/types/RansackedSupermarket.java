/*
 * Builds a walled, partly collapsed supermarket with a stock room, checkouts, barrel aisles, loot
 * chests, minecarts and zombies. canSpawn samples the terrain around a candidate point and rejects
 * uneven sites, non-solid or leaf tops, and columns whose free block is not replaceable. spawn
 * stores the center, world and a rotation in fields, levels a stone pad, and then runs the build
 * steps in a fixed order. Every placement goes through transform, which turns local forward, up
 * and right offsets into world positions. Every random choice made here comes from one Random
 * reseeded from the center, so the build steps must run after spawn has set those fields and in
 * this order to reproduce a layout.
 */
package vn.synozo.zombieapoc.structure.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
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

public class RansackedSupermarket implements Structure {

    /**
     * Footprint in local units: right runs -7..7 (15 blocks wide) and forward runs 0..19, with the
     * front wall at 0 and the back wall at 19. Walls rise at up 1..6 above the floor, and the roof
     * slabs sit at up 7.
     */
    private static final int HALF_WIDTH = 7;
    private static final int DEPTH = 19;
    private static final int HEIGHT = 6;

    /**
     * Reused as the site check radius and, plus one, as the size passed to levelFoundation in
     * spawn. A reach of 19 each way covers the 19-deep store whichever way it faces.
     */
    private static final int SPAWN_CHECK_RADIUS = DEPTH;
    /**
     * Allowed gap between a column's first free block and the candidate Y. With center Y 64,
     * columns whose free block is at 62..66 pass and 67 fails.
     */
    private static final int MAX_HEIGHT_VARIATION = 2;

    /**
     * Forward position of the stock-room wall. The back-room chest and the ambusher at forward 18
     * sit between it and the back wall at 19.
     */
    private static final int BACK_ROOM_START = 15;

    private static final double SPAWN_CHANCE_DEFAULT = 0.0015;
    private static final int SHOPPER_MIN = 5;
    private static final int SHOPPER_VARIANCE = 4;
    /**
     * Chance for each roof column to be left open. Each of the 20 × 15 = 300 roof spots is drawn
     * once, about 24 holes on average.
     */
    private static final double ROOF_COLLAPSE_CHANCE = 0.08;

    private final ZombieApoc plugin;
    private final Random random = new Random();
    /**
     * Set by spawn and read by transform and the build steps, so a build step run before spawn
     * would find them unset.
     */
    private World world;
    private Location center;
    private int rotation;

    public RansackedSupermarket(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "ransacked_supermarket";
    }

    /**
     * Only reads the world. It returns false at the first failing column, so bad terrain stops the
     * scan early.
     */
    @Override
    public boolean canSpawn(Location loc) {
        World w = loc.getWorld();
        if (w == null || w.getEnvironment() != World.Environment.NORMAL) {
            return false;
        }

        int centerX = loc.getBlockX();
        int centerZ = loc.getBlockZ();
        int centerY = loc.getBlockY();

        // Samples every column of a 39 by 39 square (radius 19) around the center, which holds the
        // store's forward 0..19 in every rotation. Any single failing column rejects the site.
        for (int x = -SPAWN_CHECK_RADIUS; x <= SPAWN_CHECK_RADIUS; x++) {
            for (int z = -SPAWN_CHECK_RADIUS; z <= SPAWN_CHECK_RADIUS; z++) {
                // groundY is one above the highest block the world reports for the column, i.e.
                // where something would stand.
                int groundY = w.getHighestBlockYAt(centerX + x, centerZ + z) + 1;

                if (Math.abs(groundY - centerY) > MAX_HEIGHT_VARIATION) {
                    return false;
                }

                Block ground = w.getBlockAt(centerX + x, groundY - 1, centerZ + z);
                Material groundType = ground.getType();

                // Every material whose name contains LEAVES fails by name, so all leaves variants
                // are rejected, as are non-solid tops.
                boolean validGround = groundType.isSolid()
                        && groundType != Material.WATER
                        && groundType != Material.LAVA
                        && !groundType.name().contains("LEAVES");

                if (!validGround) {
                    return false;
                }

                Block above = w.getBlockAt(centerX + x, groundY, centerZ + z);
                if (!isReplaceable(above.getType())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public double getSpawnChance() {
        // Looked up on every call and falls back to 0.0015 when the key is missing.
        return plugin.getPluginConfig().getDouble("structures.ransacked-supermarket.chance", SPAWN_CHANCE_DEFAULT);
    }

    @Override
    public void spawn(Location center) {
        this.center = center;
        this.world = center.getWorld();
        // Seed from the position so the same spot always yields the same layout
        long seed = (long) center.getBlockX() * 341873128712L + (long) center.getBlockY() * 132897987789L + center.getBlockZ();
        // Rotation is the first draw after seeding, so the position fixes it as well.
        random.setSeed(seed);
        this.rotation = random.nextInt(4);

        // The site is levelled before any block is placed, because every build step writes at
        // fixed offsets from the center Y.
        StructureHelper.levelFoundation(world, center.getBlockX(), center.getBlockY(), center.getBlockZ(), SPAWN_CHECK_RADIUS + 1, SPAWN_CHECK_RADIUS + 1, Material.STONE);
        plugin.getLogger().info("Spawning Ransacked Supermarket at " + center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ());

        // Order matters in two ways. Each step draws from the shared Random, so moving one changes
        // every later roll. Later steps also overwrite earlier ones: placeChest sets its block
        // directly, whatever was built there.
        buildShell();
        buildBackRoomPartition();
        buildCheckout();
        buildAisles();
        scatterCarts();
        spawnLoot();
        spawnMobs();
    }

    /**
     * Always rotates around the stored center, so every build step shares one origin.
     */
    private Location transform(int forward, int up, int right) {
        return applyRotation(center, forward, up, right);
    }

    // Maps structure-local (forward, up, right) offsets to world offsets for the chosen rotation
    private Location applyRotation(Location base, double forward, double up, double right) {
        // Each case keeps up on Y and swaps or negates forward and right on X and Z. For forward
        // 19 and right 7, rotation 0 gives an offset of (+7, 0, -19) and rotation 2 gives (+19, 0,
        // +7). The clone keeps base unchanged, because Location.add mutates the object it is
        // called on.
        Location location;
        switch (rotation) {
            case 0:
                location = base.clone().add(right, up, -forward);
                break;
            case 1:
                location = base.clone().add(-right, up, forward);
                break;
            case 2:
                location = base.clone().add(forward, up, right);
                break;
            case 3:
                location = base.clone().add(-forward, up, -right);
                break;
            default:
                location = base.clone().add(forward, up, right);
                break;
        }
        return location;
    }

    private void buildShell() {
        // The floor at up 0 gets diagonal light-gray stripes where f + r is a multiple of 5.
        // Java's remainder keeps the sign, so f=0, r=-5 gives -5 % 5 = 0 and is striped, while
        // f=1, r=-3 gives -2 and is not.
        for (int f = 0; f <= DEPTH; f++) {
            for (int r = -HALF_WIDTH; r <= HALF_WIDTH; r++) {
                setBlockSafe(transform(f, 0, r),
                        ((f + r) % 5 == 0) ? Material.LIGHT_GRAY_CONCRETE : Material.WHITE_CONCRETE);
            }
        }

        for (int r = -HALF_WIDTH; r <= HALF_WIDTH; r++) {
            for (int h = 1; h <= HEIGHT; h++) {
                // Leaves a doorway 3 wide (right -1..1) and 3 tall (heights 1..3) in the front
                // wall.
                boolean isEntranceGap = r >= -1 && r <= 1 && h <= 3;
                if (!isEntranceGap) {
                    placeFrontWallBlock(transform(0, h, r), h);
                }
            }
        }

        for (int r = -HALF_WIDTH; r <= HALF_WIDTH; r++) {
            for (int h = 1; h <= HEIGHT; h++) {
                setBlockSafe(transform(DEPTH, h, r), Material.WHITE_CONCRETE);
            }
        }

        // Side walls run forward 1..18 only, because the front and back walls already fill the
        // corner columns at forward 0 and 19.
        for (int f = 1; f < DEPTH; f++) {
            for (int h = 1; h <= HEIGHT; h++) {
                placeSideWallBlock(transform(f, h, -HALF_WIDTH), h, f);
                placeSideWallBlock(transform(f, h, HALF_WIDTH), h, f);
            }
        }

        for (int f = 0; f <= DEPTH; f++) {
            for (int r = -HALF_WIDTH; r <= HALF_WIDTH; r++) {
                // A skipped column never calls setBlockSafe, so that roof spot is left as it was.
                if (random.nextDouble() < ROOF_COLLAPSE_CHANCE) {
                    continue;
                }
                setBlockSafe(transform(f, HEIGHT + 1, r), Material.SMOOTH_STONE_SLAB);
            }
        }
    }

    private void placeFrontWallBlock(Location loc, int height) {
        // Because && short-circuits, the second draw happens only for window slots. At heights
        // 2..4 that gives 0.5 × 0.3 = 15% open gap, 35% glass pane and 50% concrete.
        if (height >= 2 && height <= 4 && random.nextDouble() < 0.5) {
            setBlockSafe(loc, (random.nextDouble() < 0.3) ? Material.AIR : Material.LIGHT_BLUE_STAINED_GLASS_PANE);
        } else {
            setBlockSafe(loc, Material.WHITE_CONCRETE);
        }
    }

    private void placeSideWallBlock(Location loc, int height, int forwardPos) {
        // Windows appear only at height 2. Forward 3, 6, …, 18 stay concrete as pillars, and each
        // window slot is left open 35% of the time.
        if (height == 2 && forwardPos % 3 != 0) {
            setBlockSafe(loc, (random.nextDouble() < 0.35) ? Material.AIR : Material.LIGHT_BLUE_STAINED_GLASS_PANE);
        } else {
            setBlockSafe(loc, Material.WHITE_CONCRETE);
        }
    }

    private void buildBackRoomPartition() {
        for (int r = -HALF_WIDTH; r <= HALF_WIDTH; r++) {
            for (int h = 1; h <= HEIGHT; h++) {
                // The stock-room door is 2 wide (right -1..0) and 2 tall, off center, unlike the
                // 3-wide front entrance.
                boolean isDoorGap = r >= -1 && r <= 0 && h <= 2;
                if (!isDoorGap) {
                    setBlockSafe(transform(BACK_ROOM_START, h, r), Material.CHISELED_STONE_BRICKS);
                }
            }
        }
    }

    private void buildCheckout() {
        // Each of the three counters is two stairs at forward 1..2 with a note block on the front
        // one.
        for (int r : new int[]{-5, 0, 5}) {
            for (int f = 1; f <= 2; f++) {
                setBlockSafe(transform(f, 1, r), Material.SMOOTH_QUARTZ_STAIRS);
            }
            setBlockSafe(transform(1, 2, r), Material.NOTE_BLOCK);
        }
    }

    private void buildAisles() {
        // Each aisle line holds two-high barrel stacks at forward 4, 6, 8, 10 and 12, leaving the
        // odd positions open. The aisle chests at forward 7 fill one of those gaps.
        int[] aisleRights = {-5, -2, 1, 4};
        for (int aisleRight : aisleRights) {
            for (int f = 4; f <= 13; f += 2) {
                setBlockSafe(transform(f, 1, aisleRight), Material.BARREL);
                setBlockSafe(transform(f, 2, aisleRight), Material.BARREL);
            }
        }
    }

    private void scatterCarts() {
        for (int i = 0; i < 5; i++) {
            // r ranges over -4..4, and two passes can pick the same spot. A draw that lands on a
            // solid block spawns nothing and is not retried, but every pass uses one draw either
            // way.
            int r = -4 + random.nextInt(9);
            Location loc = transform(2, 1, r);
            if (!loc.getBlock().getType().isSolid()) {
                world.spawnEntity(loc, EntityType.MINECART);
            }
        }
    }

    private void spawnLoot() {
        // The register chest is at right -6, beside the left counter at -5 and inside the side
        // wall at -7.
        Chest registerChest = placeChest(transform(1, 1, -6));
        if (registerChest!= null) {
            fillRegisterCrate(registerChest);
        }

        for (int r : new int[]{-5, -2, 1, 4}) {
            // Forward 7 falls between the barrel stacks at 6 and 8 on each aisle line.
            Chest aisleChest = placeChest(transform(7, 1, r));
            if (aisleChest!= null) {
                fillGroceryCrate(aisleChest);
            }
        }

        // Forward 18 lies between the stock-room wall at 15 and the back wall at 19.
        Chest backRoomChest = placeChest(transform(18, 1, 0));
        if (backRoomChest!= null) {
            fillBackRoomCrate(backRoomChest);
        }
    }

    private Chest placeChest(Location loc) {
        // Writes the block directly, unlike setBlockSafe, so the chest replaces anything here. It
        // returns null if the resulting state is not a Chest, and callers then skip filling.
        loc.getBlock().setType(Material.CHEST);
        if (loc.getBlock().getState() instanceof Chest chest) {
            return chest;
        }
        return null;
    }

    private void fillRegisterCrate(Chest chest) {
        List<ItemStack> loot = new ArrayList<>();
        // Always adds 2..6 emeralds and 3..7 paper, plus 1..2 iron with a 30% chance.
        loot.add(new ItemStack(Material.EMERALD, 2 + random.nextInt(5)));
        loot.add(new ItemStack(Material.PAPER, 3 + random.nextInt(5)));
        if (random.nextDouble() < 0.3) {
            loot.add(new ItemStack(Material.IRON_INGOT, 1 + random.nextInt(2)));
        }

        // addItem puts stacks into free slots in turn, so shuffling first varies where each stack
        // ends up.
        Collections.shuffle(loot, random);
        for (ItemStack item : loot) {
            chest.getInventory().addItem(item);
        }
    }

    private void fillGroceryCrate(Chest chest) {
        List<ItemStack> loot = new ArrayList<>();
        Material[] food = {Material.BREAD, Material.COOKED_BEEF, Material.APPLE, Material.COOKED_CHICKEN, Material.CARROT, Material.BAKED_POTATO};

        // The loop bound is redrawn on each test. i = 0 and 1 always pass because the bound is at
        // least 2, i = 2 passes only when the fresh draw is 1, and i = 3 never passes. That gives
        // 2 or 3 stacks of 1..3 items each, and the food types may repeat.
        for (int i = 0; i < 2 + random.nextInt(2); i++) {
            loot.add(new ItemStack(food[random.nextInt(food.length)], 1 + random.nextInt(3)));
        }

        if (random.nextDouble() < 0.25) {
            loot.add(new ItemStack(Material.STRING, 2 + random.nextInt(3)));
        }

        Collections.shuffle(loot, random);
        for (ItemStack item : loot) {
            chest.getInventory().addItem(item);
        }
    }

    private void fillBackRoomCrate(Chest chest) {
        List<ItemStack> loot = new ArrayList<>();

        // Always a sword, 2..4 iron and 1..3 golden carrots, plus one diamond with a 40% chance.
        loot.add(new ItemStack(Material.IRON_SWORD, 1));
        loot.add(new ItemStack(Material.IRON_INGOT, 2 + random.nextInt(3)));
        loot.add(new ItemStack(Material.GOLDEN_CARROT, 1 + random.nextInt(3)));

        if (random.nextDouble() < 0.4) {
            loot.add(new ItemStack(Material.DIAMOND, 1));
        }

        Collections.shuffle(loot, random);
        for (ItemStack item : loot) {
            chest.getInventory().addItem(item);
        }
    }

    private void spawnMobs() {
        // Makes 5..8 spawn attempts.
        int shopperCount = SHOPPER_MIN + random.nextInt(SHOPPER_VARIANCE);
        for (int i = 0; i < shopperCount; i++) {
            // f is 1..14, keeping shoppers in front of the stock-room wall at 15, and r is -6..6,
            // inside the side walls at ±7. A failed spot is skipped, not retried, and equipShopper
            // then makes no draws, which shifts the rolls for the mobs that follow.
            int f = 1 + random.nextInt(DEPTH - 5);
            int r = -HALF_WIDTH + 1 + random.nextInt(13);
            Location loc = transform(f, 1, r);

            if (isValidMobSpawn(loc)) {
                Zombie shopper = ZombieSpawnService.spawnCustomZombie(world, loc);
                equipShopper(shopper);
            }
        }

        // Stands behind the stock-room wall at forward 15, beside the back-room chest at right 0.
        Location backRoomSpawn = transform(18, 1, 1);
        if (isValidMobSpawn(backRoomSpawn)) {
            Zombie assassin = ZombieSpawnService.spawnCustomZombie(world, backRoomSpawn);
            ZombieSpawnService.transformZombie(assassin, "assassin");
            assassin.setCustomName("§8§lStock Room Ambusher");
            assassin.setCustomNameVisible(false);
        }

        // The manager stands behind the middle checkout, whose stairs and note block fill forward
        // 1..2.
        Location managerSpawn = transform(3, 1, 0);
        if (isValidMobSpawn(managerSpawn)) {
            Zombie manager = ZombieSpawnService.spawnCustomZombie(world, managerSpawn);
            equipManager(manager);
        }
    }

    private void equipShopper(Zombie zombie) {
        // Gives a 25% chance of a leather helmet and a 30% chance of a hidden custom name. Both
        // draws are made for every shopper that spawns, even when its equipment is null.
        if (random.nextDouble() < 0.25) {
            EntityEquipment eq = zombie.getEquipment();
            if (eq != null) {
                eq.setHelmet(new ItemStack(Material.LEATHER_HELMET));
            }
        }

        if (random.nextDouble() < 0.3) {
            zombie.setCustomName("§7Panicked Shopper");
            zombie.setCustomNameVisible(false);
        }
    }

    private void equipManager(Zombie zombie) {
        EntityEquipment eq = zombie.getEquipment();
        if (eq != null) {
            eq.setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
            eq.setItemInMainHand(new ItemStack(Material.IRON_SHOVEL));
        }

        // Scales the base max health by 1.5 and heals the zombie to the new value, so a base of 20
        // becomes 30. The maximum is raised first because setHealth rejects values above it.
        AttributeInstance maxHealthAttr = zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealthAttr != null) {
            double health = maxHealthAttr.getBaseValue() * 1.5;
            maxHealthAttr.setBaseValue(health);
            zombie.setHealth(health);
        }

        zombie.setCustomName("§c§lStore Manager");
        zombie.setCustomNameVisible(true);
    }

    /**
     * These wrappers delegate to StructureHelper. isValidMobSpawn reads the world field, so it
     * needs spawn to have run.
     */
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
