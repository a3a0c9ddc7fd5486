/*
 * Builds a randomised crashed-plane wreck at a chosen location and fills it with loot and mobs.
 * canSpawn checks a 13×13 patch of overworld ground first. spawn then stores the world and centre,
 * reseeds the shared Random from the block coordinates, and draws a damage level and a rotation.
 * Every builder reads these fields. Each builder places blocks in a local forward/up/right frame,
 * which transform and applyRotation map onto world axes. All placement goes through setBlockSafe,
 * so which part wins where parts overlap depends on build order and on
 * StructureHelper.isReplaceable.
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
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Husk;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import vn.synozo.zombieapoc.ZombieApoc;
import vn.synozo.zombieapoc.ZombieSpawnService;
import vn.synozo.zombieapoc.structure.Structure;
import vn.synozo.zombieapoc.structure.StructureHelper;

/**
 * Crashed Supply Plane - A military cargo plane crash site.
 * High-tier loot structure with fire damage around crash zone.
 * Massive wreckage spread visible from distance.
 *
 * <p>
 * Features:
 * </p>
 * <ul>
 * <li>Main fuselage with cockpit and cargo hold</li>
 * <li>Torn wing sections with hanging wreckage</li>
 * <li>Scattered debris field with smoke/fire effects</li>
 * <li>High-tier military loot in supply crates</li>
 * <li>Zombie soldiers and pilots guarding the wreckage</li>
 * </ul>
 */
public class CrashedSupplyPlane implements Structure {

    /**
     * Sizes and offsets below are block counts in the plane's local forward/up/right frame; chance
     * values are fractions in the range 0 to 1.
     */
    private static final int FUSELAGE_LENGTH = 10;
    private static final int FUSELAGE_WIDTH = 3;
    private static final int FUSELAGE_FLOOR_Y = 1;
    private static final int COCKPIT_OFFSET = 5;
    private static final int WING_LENGTH_BASE = 6;
    private static final int WING_LENGTH_VARIANCE = 3;
    private static final int WING_CHORD_NEAR = 2;
    private static final int WING_CHORD_FAR = 1;
    private static final int WING_STRUT_INTERVAL = 3;
    private static final int WALL_HEIGHT_DEFAULT = 2;
    private static final int WALL_HEIGHT_EDGE = 1;
    private static final double HOLE_CHANCE_HEAVY_DAMAGE = 0.15;
    private static final double WALL_DAMAGE_CHANCE = 0.2;
    private static final int DAMAGE_LEVELS = 3;
    private static final double ROOF_MISSING_CHANCE = 0.3;
    private static final double SEAT_MISSING_CHANCE = 0.4;
    private static final double TAIL_DAMAGE_CHANCE = 0.2;
    private static final double ENGINE_DETACH_CHANCE = 0.5;
    private static final int CHEST_COUNT = 3;
    private static final int CHEST_SEARCH_ATTEMPTS = 20;
    private static final int CHEST_SEARCH_RADIUS = 8;
    private static final double HIGHLIGHT_CHANCE = 1.0;
    private static final double RARE_ITEM_CHANCE = 0.7;
    private static final double VERY_RARE_CHANCE = 0.25;
    /**
     * COMMON_MIN and COMMON_MAX form an inclusive range, so each crate draws 2 to 4 common stacks.
     */
    private static final int COMMON_MIN = 2, COMMON_MAX = 4;
    /**
     * These serve both as the inclusive 1–3 range for how many rare stacks are tried and as
     * RARE_MIN + nextInt(RARE_MAX) stack sizes, which also come out as 1 to 3.
     */
    private static final int RARE_MIN = 1, RARE_MAX = 3;
    private static final int SOLDIER_COUNT_BASE = 2;
    private static final int SOLDIER_COUNT_VARIANCE = 2;
    private static final int SPAWN_RADIUS = 8;
    private static final double PILOT_CHANCE_LIGHT_DAMAGE = 0.4;
    private static final double BOSS_CHANCE = 0.2;
    private static final double MEDIC_CHANCE = 0.15;
    private static final double ELITE_ARMOR_CHANCE = 0.2;
    private static final double SPEED_VARIANCE_CHANCE = 0.1;
    private static final int PILOT_HEALTH_BASE = 30;
    private static final int PILOT_HEALTH_VARIANCE = 10;
    private static final int BOSS_HEALTH_BASE = 40;
    private static final int BOSS_HEALTH_VARIANCE = 20;
    private static final int SOLDIER_HEALTH_BASE = 24;
    private static final int SOLDIER_HEALTH_VARIANCE = 6;
    private static final int ELITE_HEALTH_BASE = 28;
    private static final int FIRE_ZONE_MAIN_COUNT = 2;
    private static final int FIRE_DAMAGE_BONUS = 1;
    private static final int FORWARD_FIRE_COUNT = 1;
    private static final int BURNED_AREA_PER_FIRE = 2;
    private static final double BURNED_BLOCK_CHANCE = 0.6;
    private static final int TRAIL_LENGTH_BASE = 8;
    private static final int TRAIL_LENGTH_DAMAGE_MULT = 3;
    private static final int TRAIL_START_OFFSET = 3;
    private static final int TRAIL_SPREAD_DIVISOR = 3;
    private static final double HEAVY_DEBRIS_CHANCE = 0.4;
    private static final int HEAVY_DEBRIS_RANGE = 3;
    private static final double MEDIUM_DEBRIS_CHANCE = 0.5;
    private static final int MEDIUM_DEBRIS_RANGE = 6;
    private static final double LIGHT_DEBRIS_CHANCE = 0.7;
    private static final int CRATER_RADIUS_BASE = 2;
    private static final int CRATER_STRETCH_MULT = 1;
    private static final double CRATER_COAL_CHANCE = 0.4;
    private static final double CRATER_BLACK_CONCRETE_CHANCE = 0.6;
    private static final double CRATER_GRAVEL_CHANCE = 0.8;
    private static final int LOOT_CLUSTER_SIZE = 3;
    private static final int LOOT_CLUSTER_SPREAD = 3;
    /**
     * Fallback returned by getSpawnChance when the config key is absent.
     */
    private static final double SPAWN_CHANCE_DEFAULT = 0.002;
    private static final int SPAWN_CHECK_RADIUS = 6;

    private final ZombieApoc plugin;
    /**
     * One Random per instance, reseeded at the start of every spawn call, so every draw in the
     * builders continues that one sequence.
     */
    private final Random random = new Random();

    /**
     * Per-spawn state written by spawn and read by every builder; builders must not run before
     * spawn has set it.
     */
    private World world;
    private Location center;
    /**
     * Scales crater size, fire count, trail length, soldier count and the odds of holes, broken
     * wings, a separated tail and detached engines.
     */
    private int damageLevel; // 0 = light, 1 = medium, 2 = heavy
    /**
     * Selects one of the four axis mappings in applyRotation.
     */
    private int rotation; // 0, 1, 2, 3 = 0, 90, 180, 270 degrees
    private int impactDirection; // Direction of crash impact

    public CrashedSupplyPlane(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "crashed_supply_plane";
    }

    @Override
    public double getSpawnChance() {
        // Reads the config value on every call, defaulting to SPAWN_CHANCE_DEFAULT.
        return plugin.getPluginConfig().getDouble("structures.crashed-supply-plane.chance", SPAWN_CHANCE_DEFAULT);
    }

    @Override
    public boolean canSpawn(Location loc) {
        // Only the normal overworld qualifies; then each column from -6 to +6 on X and Z (13×13)
        // must pass all three checks below, and the first failure rejects the site.
        World.Environment env = loc.getWorld().getEnvironment();
        if (env != World.Environment.NORMAL)
            return false;

        // Must be on flat ground
        int checkRadius = SPAWN_CHECK_RADIUS;
        int centerX = loc.getBlockX();
        int centerZ = loc.getBlockZ();
        int centerY = loc.getBlockY();
        World world = loc.getWorld();

        for (int x = -checkRadius; x <= checkRadius; x++) {
            for (int z = -checkRadius; z <= checkRadius; z++) {
                // groundY is one above the topmost block, so groundBlock is that topmost block
                // itself.
                int groundY = world.getHighestBlockYAt(centerX + x, centerZ + z) + 1;
                Block groundBlock = world.getBlockAt(centerX + x, groundY - 1, centerZ + z);
                Material groundType = groundBlock.getType();

                // Needs solid ground (not water, leaves, etc.)
                boolean validGround = groundType == Material.GRASS_BLOCK
                        || groundType == Material.SAND
                        || groundType == Material.DIRT
                        || groundType == Material.COARSE_DIRT
                        || groundType == Material.PODZOL
                        || groundType == Material.STONE
                        || groundType == Material.COBBLESTONE
                        || groundType == Material.GRAVEL
                        || groundType == Material.TUFF;

                if (!validGround)
                    return false;
                // The surface may sit at most 3 blocks above or below the requested Y, which keeps
                // the patch roughly flat.
                if (Math.abs(groundY - centerY) > 3)
                    return false;

                Block aboveBlock = world.getBlockAt(centerX + x, groundY, centerZ + z);
                // The space directly above the surface must be replaceable so the wreck has room
                // to stand.
                if (!isReplaceable(aboveBlock.getType()))
                    return false;
            }
        }

        return true;
    }

    @Override
    public void spawn(Location loc) {
        this.center = loc;
        this.world = loc.getWorld();

        // Seed random for consistent structure generation
        long seed = loc.getBlockX() * 341873128712L + loc.getBlockY() * 132897987789L + loc.getBlockZ();
        // The seed mixes the block X, Y and Z with two large multipliers. The same coordinates
        // therefore start the same sequence of draws, though later draws can still branch on what
        // blocks the world already holds.
        random.setSeed(seed);

        // 0 is light, 1 medium, 2 heavy; the draws below happen in a fixed order so the seed picks
        // both values.
        damageLevel = random.nextInt(DAMAGE_LEVELS); // 0, 1, or 2
        rotation = random.nextInt(4);
        // Points opposite the rotation value: 0↔2 and 1↔3, e.g. rotation 3 gives 1.
        impactDirection = (rotation + 2) % 4; // Impact comes from opposite direction

        // Level terrain and build foundation for cohesion
        StructureHelper.levelFoundation(world, center.getBlockX(), center.getBlockY(), center.getBlockZ(), 14, 14,
                Material.COARSE_DIRT);

        // The logged damage and rotation values make it possible to link a wreck in the world back
        // to its generation choices.
        plugin.getLogger().info("Spawning crashed supply plane at " + center.getBlockX() + ", " + center.getBlockY()
                + ", " + center.getBlockZ() + " (damage: " + damageLevel + ", rotation: " + rotation + ")");

        // Build the wreckage
        buildCrater();
        // Order matters because setBlockSafe does not overwrite blocks isReplaceable rejects. The
        // crater floor goes down before the hull, the hull and wings before fires and debris, and
        // chests and mobs come last so their ground checks see the finished wreck.
        buildFuselage();
        buildWings();
        buildTailSection();
        buildEngines();
        createCrashEffects();
        spawnLoot();
        spawnMobs();
    }

    /**
     * Transform local coordinates based on rotation.
     */
    private Location transform(int forward, int up, int right) {
        // Maps local offsets from the structure centre into a world location.
        return applyRotation(center, forward, up, right);
    }

    /**
     * Forward, up and right become world offsets: rotation 0 faces -Z with right +X, 1 faces +Z
     * with right -X, 2 faces +X with right +Z, 3 faces -X with right -Z. For example, (5, 2, 1)
     * becomes centre+(1,2,-5) under rotation 0 and centre+(5,2,1) under rotation 2. Up is never
     * rotated.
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

    /**
     * Applies the same rotation relative to an arbitrary base, so a second offset from an
     * already-transformed point stays in the plane's frame.
     */
    private Location offset(Location base, int forward, int up, int right) {
        return applyRotation(base, forward, up, right);
    }

    /**
     * Delegates straight to transform.
     */
    private Location transformLocal(int forward, int up, int right) {
        return transform(forward, up, right);
    }

    /**
     * Delegates straight to offset.
     */
    private Location offsetFromRotation(Location base, int forward, int up, int right) {
        return offset(base, forward, up, right);
    }

    /**
     * Build the main fuselage with cockpit.
     * Built along the local forward axis with the local right axis as width.
     */
    private void buildFuselage() {
        // Hull spans forward -5..5 (11 rows) and right -1..1, with its floor one block above the
        // centre.
        int length = FUSELAGE_LENGTH;
        int width = FUSELAGE_WIDTH;
        int floorY = FUSELAGE_FLOOR_Y;

        // Main hull - long tube shape along the forward axis
        for (int l = -length / 2; l <= length / 2; l++) {
            // With width 3, w is -1..1; the corner test below drops w = ±1 at l = ±5, so each end
            // of the hull is a single column wide.
            for (int w = -width / 2; w <= width / 2; w++) {
                // Skip corners for tube shape on wide parts
                if (Math.abs(w) == width / 2 && (l == -length / 2 || l == length / 2))
                    continue;

                Location baseLoc = transform(l, floorY, w);

                // Floor with variation
                setBlockSafe(baseLoc, getFuselageBlock(l));

                // Walls - taller in center
                int wallHeight = getWallHeight(w, l);
                // The hole roll only happens on heavy damage because of the short-circuit, so
                // lighter wrecks consume no draws here; each wall block is skipped 15% of the
                // time.
                for (int h = 1; h <= wallHeight; h++) {
                    // Random holes from damage
                    if (damageLevel >= 2 && random.nextDouble() < HOLE_CHANCE_HEAVY_DAMAGE)
                        continue;
                    Location wallLoc = transform(l, floorY + h, w);
                    setBlockSafe(wallLoc, getRandomMetalBlock());
                }

                // Ceiling - partial
                if (Math.abs(w) < 2 && Math.abs(l) < 4 && (damageLevel < 2 || random.nextDouble() > ROOF_MISSING_CHANCE)) {
                    // Since |w| < 2 holds for every column of a 3-wide hull, only |l| ≤ 3 limits
                    // the roof. It sits one above that column's own wall top, and on heavy damage
                    // each trapdoor is kept 70% of the time.
                    Location roofLoc = transform(l, floorY + wallHeight + 1, w);
                    setBlockSafe(roofLoc, Material.IRON_TRAPDOOR);
                }

                // Seats/equipment inside
                if (Math.abs(w) == 0 && l > -4 && l < 3) {
                    // Seats run along the centre column from forward -3 to 2, at the same height
                    // as the first wall block.
                    Location seatLoc = transform(l, floorY + 1, w);
                    // Below heavy damage every seat is attempted; on heavy damage each survives
                    // 60% of the time.
                    if (damageLevel < 2 || random.nextDouble() > SEAT_MISSING_CHANCE) {
                        setBlockSafe(seatLoc, Material.OAK_STAIRS);
                    }
                }
            }
        }

        // Cockpit (front, higher up)
        Location cockpit = transform(COCKPIT_OFFSET, floorY + 1, 0);
        // Cockpit windows (glass panes)
        setBlockSafe(cockpit, Material.GLASS_PANE);
        // Windows sit in the front row (forward 5, the hull's end) across all three columns.
        setBlockSafe(transform(COCKPIT_OFFSET, floorY + 1, 1), Material.GLASS_PANE);
        setBlockSafe(transform(COCKPIT_OFFSET, floorY + 1, -1), Material.GLASS_PANE);

        // Control panels
        setBlockSafe(transform(COCKPIT_OFFSET - 1, floorY + 1, 1), Material.STONE_BUTTON);
        // Button and lever go one row behind the windows, on the right and left columns.
        setBlockSafe(transform(COCKPIT_OFFSET - 1, floorY + 1, -1), Material.LEVER);
    }

    /**
     * |l| < 3 (rows -2..2) counts as the middle: 70% smooth stone, else polished andesite; other
     * rows get 80% smooth stone, else cut copper.
     */
    private Material getFuselageBlock(int lengthPos) {
        // Middle section has different material
        if (Math.abs(lengthPos) < FUSELAGE_LENGTH / 3) {
            return random.nextDouble() < 0.7 ? Material.SMOOTH_STONE : Material.POLISHED_ANDESITE;
        }
        // Front and rear sections
        return random.nextDouble() < 0.8 ? Material.SMOOTH_STONE : Material.CUT_COPPER;
    }

    /**
     * Centre column starts at 2 and side columns at 1. On medium or heavy damage a 20% roll
     * removes one, e.g. centre 2 → 1.
     */
    private int getWallHeight(int widthPos, int lengthPos) {
        int baseHeight = WALL_HEIGHT_DEFAULT;

        // Lower at edges
        if (Math.abs(widthPos) == 1) {
            baseHeight = WALL_HEIGHT_EDGE;
        }

        // Damage reduces wall height
        if (damageLevel > 0 && random.nextDouble() < WALL_DAMAGE_CHANCE) {
            baseHeight--;
        }

        // A side column at 1 reduced to 0 is clamped back to 1, so every column keeps at least one
        // wall block.
        return Math.max(1, baseHeight);
    }

    /**
     * Build the torn wing sections.
     */
    private void buildWings() {
        // Base span is 6 to 8 blocks, shared by both wings before any breakage.
        int wingLength = WING_LENGTH_BASE + random.nextInt(WING_LENGTH_VARIANCE);
        // Only damaged wrecks can lose wing length; each side rolls independently at 50%.
        boolean leftWingBroken = damageLevel > 0 && random.nextBoolean();
        boolean rightWingBroken = damageLevel > 0 && random.nextBoolean();

        // Left wing - broken wings have shorter length
        // Left wing - built along the negative right axis
        int leftLength = leftWingBroken ? wingLength - (2 + random.nextInt(3)) : wingLength;

        // Spans start at 2 to clear the hull. A broken wing loses 2–4 blocks, so the shortest
        // possible wing is 6 − 4 = 2 and still gets one span.
        for (int span = -2; span >= -leftLength; span--) {
            // Spans within 2 of the hull are two blocks deep, farther spans one.
            int chord = Math.abs(span) < WING_STRUT_INTERVAL ? WING_CHORD_NEAR : WING_CHORD_FAR;
            for (int c = 0; c < chord; c++) {
                Location wingLoc = transform(0, FUSELAGE_FLOOR_Y, span);
                // The left wing's second chord block steps toward negative forward; the right
                // wing's steps toward positive forward.
                wingLoc = offset(wingLoc, -c, 0, 0);

                setBlockSafe(wingLoc, getWingBlock());

                // Wing struts (iron bars)
                if (span % WING_STRUT_INTERVAL == 0 && c == 0) {
                    // The strut hangs one world block below the first chord block at spans ±3 and
                    // ±6; Java's % yields 0 for negative multiples too.
                    setBlockSafe(wingLoc.clone().add(0, -1, 0), Material.IRON_BARS);
                }
            }
        }

        // Right wing - built along the positive right axis
        int rightLength = rightWingBroken ? wingLength - (2 + random.nextInt(3)) : wingLength;

        // Mirror of the left-wing loop on the positive right axis.
        for (int span = 2; span <= rightLength; span++) {
            int chord = Math.abs(span) < WING_STRUT_INTERVAL ? WING_CHORD_NEAR : WING_CHORD_FAR;
            for (int c = 0; c < chord; c++) {
                Location wingLoc = transform(0, FUSELAGE_FLOOR_Y, span);
                wingLoc = offset(wingLoc, c, 0, 0);

                setBlockSafe(wingLoc, getWingBlock());

                // Wing struts
                if (span % WING_STRUT_INTERVAL == 0 && c == 0) {
                    setBlockSafe(wingLoc.clone().add(0, -1, 0), Material.IRON_BARS);
                }
            }
        }

        // Broken wings create debris
        if (leftWingBroken) {
            // Each broken wing adds 3 debris attempts (MEDIUM_DEBRIS_RANGE / 2), offset on the
            // right axis by -2..1.
            scatterDebrisRotated(-wingLength - 2, 0, random.nextInt(4) - 2, MEDIUM_DEBRIS_RANGE / 2);
        }
        if (rightWingBroken) {
            scatterDebrisRotated(wingLength + 2, 0, random.nextInt(4) - 2, MEDIUM_DEBRIS_RANGE / 2);
        }
    }

    /**
     * Each of count attempts lands within ±1 of the given forward/right point.
     */
    private void scatterDebrisRotated(int forward, int up, int right, int count) {
        for (int i = 0; i < count; i++) {
            int df = random.nextInt(3) - 1;
            int dr = random.nextInt(3) - 1;
            Location debrisLoc = transform(forward + df, up, right + dr);
            // Only exact AIR counts. Because getDebrisBlock is drawn only here, the number of
            // draws consumed depends on the terrain.
            if (debrisLoc.getBlock().getType() == Material.AIR) {
                setBlockSafe(debrisLoc, getDebrisBlock());
            }
        }
    }

    /**
     * Build the tail section.
     */
    private void buildTailSection() {
        // Heavy damage always separates the tail, medium does so half the time, and light never
        // does.
        boolean tailSeparated = (damageLevel == 2) || (damageLevel == 1 && random.nextBoolean());
        // An attached tail sits at forward -5. A separated one lands at -5 - 3 - (0..3), i.e. -8
        // to -11, leaving a gap behind the hull.
        int tailOffset = tailSeparated ? -FUSELAGE_LENGTH / 2 - 3 - random.nextInt(4) : -FUSELAGE_LENGTH / 2;

        Location tailBase = transform(tailOffset, 0, 0);

        // Tail fin
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 3; z++) {
                // The fin is 4 tall (up 2–5) and 3 wide, reaching right 0, -1 and -2 from the tail
                // base.
                Location finLoc = offset(tailBase, 0, y + 2, -z);
                // Damaged tails have holes
                if (tailSeparated || random.nextDouble() > TAIL_DAMAGE_CHANCE) {
                    // A separated tail places every fin block and skips the roll entirely. An
                    // attached one keeps each block with 80% chance.
                    setBlockSafe(finLoc, getRandomMetalBlock());
                }
            }
        }

        // Horizontal stabilizers
        for (int x = -2; x <= 2; x++) {
            // Stabilizer blocks run from forward -2 to 2 except 0, two rows deep on right 0 and
            // -1.
            if (x == 0)
                continue;
            setBlockSafe(offset(tailBase, x, 2, 0), getWingBlock());
            setBlockSafe(offset(tailBase, x, 2, -1), getWingBlock());
        }

        // Tail section floor (if still attached)
        if (!tailSeparated) {
            // Covers forward rows -5 and -4 across the hull width, only when the tail is attached.
            for (int l = -FUSELAGE_LENGTH / 2; l < -FUSELAGE_LENGTH / 2 + 2; l++) {
                for (int w = -1; w <= 1; w++) {
                    Location loc = transform(l, FUSELAGE_FLOOR_Y, w);
                    setBlockSafe(loc, Material.SMOOTH_STONE);
                }
            }
        }
    }

    /**
     * Build engine nacelles near wings.
     */
    private void buildEngines() {
        // Engines on wings
        int[] engineOffsets = { -4, 4 }; // Match wing positions
        // Both engines sit one block forward of centre, at right -4 and +4, at centre height.
        int engineZ = 1;

        for (int offset : engineOffsets) {
            Location engineLoc = transform(engineZ, 0, offset);

            // Engine casing
            setBlockSafe(engineLoc, Material.ANVIL);
            // Smooth stone goes below and fore and aft of the anvil, and iron bars go on both
            // sides.
            setBlockSafe(offset(engineLoc, 0, -1, 0), Material.SMOOTH_STONE);
            setBlockSafe(offset(engineLoc, 1, 0, 0), Material.SMOOTH_STONE);
            setBlockSafe(offset(engineLoc, -1, 0, 0), Material.SMOOTH_STONE);

            // Engine intake
            setBlockSafe(offset(engineLoc, 0, 0, 1), Material.IRON_BARS);
            setBlockSafe(offset(engineLoc, 0, 0, -1), Material.IRON_BARS);

            // Detached engine (fell off)
            if (damageLevel == 2 && random.nextBoolean()) {
                // On heavy damage each engine has a 50% chance to add a second anvil, placed
                // forward -2..1, right -3..2 and one block lower, with fire on top. The original
                // engine stays.
                int scatterF = random.nextInt(4) - 2;
                int scatterR = random.nextInt(6) - 3;
                Location fallenEngine = offset(engineLoc, scatterF, -1, scatterR);
                setBlockSafe(fallenEngine, Material.ANVIL);
                // Fire at engine crash site
                setBlockSafe(offset(fallenEngine, 0, 1, 0), Material.FIRE);
            }
        }
    }

    /**
     * Create crater terrain around crash site.
     */
    private void buildCrater() {
        // Radius is 2, 3 or 4 by damage level, and the forward stretch is 1, 2 or 3.
        int radius = CRATER_RADIUS_BASE + damageLevel;

        // Elongated crater along fuselage axis
        int stretchForward = CRATER_STRETCH_MULT + damageLevel;

        // The loop reaches radius+stretch forward, but the ellipse test trims it. At heavy damage
        // (radius 4, stretch 3) f=5 gives 5/5.5≈0.91, inside for |r| ≤ 1, while f=6 gives about
        // 1.09 and is cut entirely.
        for (int f = -radius; f <= radius + stretchForward; f++) {
            for (int r = -radius; r <= radius; r++) {
                // The forward axis is divided by radius + stretch/2, which lengthens the ellipse
                // ahead of centre only; the rear reaches -radius.
                double normalizedF = f / (double) (radius + stretchForward * 0.5);
                double normalizedR = (double) r / radius;

                // Elongated ellipse
                if (normalizedF * normalizedF + normalizedR * normalizedR <= 1.0) {
                    Location craterLoc = transform(f, -1, r);

                    // Scorched terrain
                    double rand = random.nextDouble();
                    // Cumulative thresholds give 40% coal, 20% black concrete, 20% gravel and 20%
                    // tuff, all one layer below the centre.
                    if (rand < CRATER_COAL_CHANCE) {
                        setBlockSafe(craterLoc, Material.COAL_BLOCK);
                    } else if (rand < CRATER_BLACK_CONCRETE_CHANCE) {
                        setBlockSafe(craterLoc, Material.BLACK_CONCRETE);
                    } else if (rand < CRATER_GRAVEL_CHANCE) {
                        setBlockSafe(craterLoc, Material.GRAVEL);
                    } else {
                        setBlockSafe(craterLoc, Material.TUFF);
                    }
                }
            }
        }
    }

    /**
     * Create fire and smoke effects around crash site.
     */
    private void createCrashEffects() {
        // Main fuselage fires
        createFireZone(0, 0, 0, FIRE_ZONE_MAIN_COUNT + damageLevel);
        // The centre zone gets 2–4 fires depending on damage, and the cockpit row gets one more.
        createFireZone(COCKPIT_OFFSET, 0, 0, FORWARD_FIRE_COUNT); // Cockpit fire

        // Secondary fires based on damage
        if (damageLevel >= 1) {
            // Medium and heavy wrecks add a campfire two rows behind centre.
            Location smokeLoc = transform(-2, 1, 0);
            setBlockSafe(smokeLoc, Material.CAMPFIRE);
        }

        // Create directional debris field (behind the plane)
        createDirectionalDebrisTrail();

        // Scattered debris at various distances (along plane axis)
        scatterDebrisRotated(3, 0, 2, 4);
        // Fixed scatter points: 4 tries at forward 3/right 2, then 3 at forward -3/right -2 and 3
        // at forward 6.
        scatterDebrisRotated(-3, 0, -2, HEAVY_DEBRIS_RANGE);
        scatterDebrisRotated(6, 0, 0, MEDIUM_DEBRIS_RANGE / 2);
    }

    /**
     * Each fire is jittered ±1 around the given point. Up to BURNED_AREA_PER_FIRE scorched blocks
     * are then tried one layer below, around that fire.
     */
    private void createFireZone(int centerF, int centerR, int centerUp, int count) {
        for (int i = 0; i < count; i++) {
            int df = random.nextInt(3) - 1;
            int dr = random.nextInt(3) - 1;

            Location fireLoc = transform(centerF + df, centerUp, centerR + dr);

            // Fire needs a surface
            Location groundLoc = fireLoc.clone().add(0, -1, 0);
            // Fire needs solid support, so a non-solid block below is replaced by cobblestone
            // where setBlockSafe allows it.
            if (!groundLoc.getBlock().getType().isSolid()) {
                setBlockSafe(groundLoc, Material.COBBLESTONE);
            }

            setBlockSafe(fireLoc, Material.FIRE);

            // Burned area around fire
            for (int j = 0; j < BURNED_AREA_PER_FIRE; j++) {
                int bdf = random.nextInt(3) - 1;
                int bdr = random.nextInt(3) - 1;
                // Burn spots jitter a further ±1 around the fire's own position, and each is kept
                // at 60%.
                Location burnLoc = transform(centerF + df + bdf, centerUp - 1, centerR + dr + bdr);
                if (random.nextDouble() < BURNED_BLOCK_CHANCE) {
                    setBlockSafe(burnLoc, Material.BLACK_CONCRETE_POWDER);
                }
            }
        }
    }

    /**
     * Create debris trail extending behind the plane (negative forward direction).
     */
    private void createDirectionalDebrisTrail() {
        // Debris extends behind the crash
        int trailLength = TRAIL_LENGTH_BASE + (damageLevel * TRAIL_LENGTH_DAMAGE_MULT);

        // Length is 8, 11 or 14 by damage level, starting at forward -3. Spread grows by one every
        // 3 steps: e.g. i=7 lands at forward -10, right -3..3, and up 0 or 1.
        for (int i = 0; i < trailLength; i++) {
            int f = -i - TRAIL_START_OFFSET; // Start behind fuselage center
            int spread = 1 + (i / TRAIL_SPREAD_DIVISOR); // Spread increases with distance
            int r = random.nextInt(spread * 2 + 1) - spread;
            int jitter = random.nextInt(2);

            Location trailLoc = transform(f, jitter, r);

            // Debris type changes with distance (smaller parts farther away)
            Material debris;
            double rand = random.nextDouble();
            // Anvils only for the first 3 steps at rand < 0.4. Rand in 0.4–0.5 there, or below 0.5
            // for steps 3–5, gives iron bars; everything else is random debris.
            if (i < 3 && rand < HEAVY_DEBRIS_CHANCE) {
                debris = Material.ANVIL;
            } else if (i < 6 && rand < MEDIUM_DEBRIS_CHANCE) {
                debris = Material.IRON_BARS;
            } else {
                debris = getDebrisBlock();
            }

            // Each trail point is placed with 70% chance, after its type was already drawn.
            if (random.nextDouble() < LIGHT_DEBRIS_CHANCE) {
                setBlockSafe(trailLoc, debris);
            }
        }
    }

    /**
     * Offsets here are world X/Z from -2 to 1 and ignore rotation; only exact AIR blocks are
     * filled.
     */
    private void scatterDebris(Location center, int count) {
        for (int i = 0; i < count; i++) {
            int dx = random.nextInt(CRATER_RADIUS_BASE * 2) - CRATER_RADIUS_BASE;
            int dz = random.nextInt(CRATER_RADIUS_BASE * 2) - CRATER_RADIUS_BASE;

            Location debrisLoc = center.clone().add(dx, 0, dz);
            if (debrisLoc.getBlock().getType() == Material.AIR) {
                setBlockSafe(debrisLoc, getDebrisBlock());
            }
        }
    }

    /**
     * Spawn supply crates with military loot.
     */
    private void spawnLoot() {
        // May return fewer than CHEST_COUNT locations, or none, when the 20 search attempts run
        // out.
        List<Location> chestLocations = findSafeChestLocations(CHEST_COUNT);
        Collections.shuffle(chestLocations, random); // Prevent distance-based estimation of highlight

        boolean hasHighlightChest = false;

        for (int i = 0; i < chestLocations.size(); i++) {
            Location chestLoc = chestLocations.get(i);
            // Uses setType directly rather than setBlockSafe, so the chest replaces whatever is at
            // the found spot.
            chestLoc.getBlock().setType(Material.CHEST);

            if (chestLoc.getBlock().getState() instanceof Chest chest) {
                // Only the first location that yields a Chest state becomes the highlight crate;
                // shuffling first makes that a random one of the found spots.
                boolean isHighlight = !hasHighlightChest;
                if (isHighlight)
                    hasHighlightChest = true;

                fillSupplyCrateWithTiers(chest, isHighlight);
            }
        }

        // Ground loot (dropped items from crash)
        createLootCluster(-LOOT_CLUSTER_SIZE, 0, 2, LOOT_CLUSTER_SIZE);
        // With the call above, this tries up to five ground drops: three around forward -3/right 2
        // and two around forward 4/right -1.
        createLootCluster(4, 0, -1, LOOT_CLUSTER_SIZE - 1);
    }

    /**
     * Each item is jittered -1..1 on both local axes and dropped only where the block is exactly
     * AIR.
     */
    private void createLootCluster(int centerF, int up, int centerR, int count) {
        for (int i = 0; i < count; i++) {
            int df = random.nextInt(LOOT_CLUSTER_SPREAD) - 1;
            int dr = random.nextInt(LOOT_CLUSTER_SPREAD) - 1;

            Location itemLoc = transform(centerF + df, up, centerR + dr);
            if (itemLoc.getBlock().getType() == Material.AIR) {
                // Bukkit's dropItemNaturally adds a small random offset to the drop position.
                world.dropItemNaturally(itemLoc, getRandomGroundItem());
            }
        }
    }

    /**
     * Tries random columns until count spots are found or 20 attempts are used. Positions are not
     * deduplicated, so two attempts on the same column add the same spot twice.
     */
    private List<Location> findSafeChestLocations(int count) {
        List<Location> locations = new ArrayList<>();
        int centerX = center.getBlockX();
        int centerZ = center.getBlockZ();

        for (int attempts = 0; locations.size() < count && attempts < CHEST_SEARCH_ATTEMPTS; attempts++) {
            // Offsets run from -4 to 3 in world X/Z, unaffected by rotation.
            int x = random.nextInt(CHEST_SEARCH_RADIUS) - CHEST_SEARCH_RADIUS / 2;
            int z = random.nextInt(CHEST_SEARCH_RADIUS) - CHEST_SEARCH_RADIUS / 2;

            int targetX = centerX + x;
            int targetZ = centerZ + z;
            int y = world.getHighestBlockYAt(targetX, targetZ) + 1;

            Block groundBlock = world.getBlockAt(targetX, y - 1, targetZ);
            Block aboveBlock = world.getBlockAt(targetX, y, targetZ);

            // Ground must be solid and not any leaves material, and the block above must be
            // replaceable.
            boolean validGround = groundBlock.getType().isSolid() &&
                    !groundBlock.getType().name().contains("LEAVES") &&
                    groundBlock.getType() != Material.WATER &&
                    groundBlock.getType() != Material.LAVA;

            if (validGround && isReplaceable(aboveBlock.getType())) {
                // +0.5 centres the location in its block, e.g. centre X 100 with offset -4 gives
                // 96.5.
                locations.add(new Location(world, targetX + 0.5, y, targetZ + 0.5));
            }
        }

        return locations;
    }

    /**
     * Builds three shuffled pools, then picks the first 2–4 common stacks and tries the first 1–3
     * rare ones at 70% each. The highlight crate always gets the first very-rare stack after
     * shuffling; any other crate gets one random very-rare stack with 25% chance. All stacks are
     * created, and their random amounts drawn, even if unused.
     */
    private void fillSupplyCrateWithTiers(Chest chest, boolean isHighlight) {
        List<ItemStack> commonLoot = new ArrayList<>();
        List<ItemStack> rareLoot = new ArrayList<>();
        List<ItemStack> veryRareLoot = new ArrayList<>();

        // Common loot pool
        commonLoot.add(new ItemStack(Material.BREAD, 2 + random.nextInt(4)));
        commonLoot.add(new ItemStack(Material.ARROW, 8 + random.nextInt(16)));
        commonLoot.add(new ItemStack(Material.IRON_NUGGET, 4 + random.nextInt(12)));
        commonLoot.add(new ItemStack(Material.PAPER, 2 + random.nextInt(4)));
        commonLoot.add(new ItemStack(Material.STRING, 1 + random.nextInt(3)));
        commonLoot.add(new ItemStack(Material.STICK, 2 + random.nextInt(6)));

        // Rare loot pool
        rareLoot.add(new ItemStack(Material.COOKED_BEEF, RARE_MIN + random.nextInt(RARE_MAX)));
        rareLoot.add(new ItemStack(Material.IRON_INGOT, RARE_MIN + random.nextInt(RARE_MAX)));
        rareLoot.add(new ItemStack(Material.COAL, 4 + random.nextInt(8)));
        rareLoot.add(new ItemStack(Material.COMPASS, 1));
        rareLoot.add(new ItemStack(Material.GOLDEN_APPLE, 1));
        rareLoot.add(new ItemStack(Material.EXPERIENCE_BOTTLE, 2 + random.nextInt(6)));

        // Very rare loot pool
        veryRareLoot.add(new ItemStack(Material.DIAMOND, 1 + random.nextInt(2)));
        veryRareLoot.add(new ItemStack(Material.DISPENSER, 1));
        veryRareLoot.add(new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 1));
        veryRareLoot.add(new ItemStack(Material.IRON_HELMET, 1));
        veryRareLoot.add(new ItemStack(Material.IRON_CHESTPLATE, 1));

        // Shuffling each pool makes "take the first n" a random pick without repeats.
        Collections.shuffle(commonLoot, random);
        Collections.shuffle(rareLoot, random);
        Collections.shuffle(veryRareLoot, random);

        List<ItemStack> selectedLoot = new ArrayList<>();

        // Always give some common
        int commonCount = COMMON_MIN + random.nextInt(COMMON_MAX - COMMON_MIN + 1); // 2-4 items
        // The size guard keeps the index in range if COMMON_MAX exceeds the pool size.
        for (int i = 0; i < commonCount && i < commonLoot.size(); i++) {
            selectedLoot.add(commonLoot.get(i));
        }

        // High chance for rare
        int rareCount = RARE_MIN + random.nextInt(RARE_MAX - RARE_MIN + 1); // 1-3 items
        // Each of the first rareCount stacks is kept with 70% chance, so a crate may end with no
        // rare items.
        for (int i = 0; i < rareCount && i < rareLoot.size(); i++) {
            if (random.nextDouble() < RARE_ITEM_CHANCE) {
                selectedLoot.add(rareLoot.get(i));
            }
        }

        // Very rare based on highlight
        if (isHighlight) {
            // Highlight chest gets guaranteed very rare
            selectedLoot.add(veryRareLoot.get(0));
        } else if (random.nextDouble() < VERY_RARE_CHANCE) {
            // Non-highlight has slim chance for very rare
            selectedLoot.add(veryRareLoot.get(random.nextInt(veryRareLoot.size())));
        }

        // Stacks are different materials, so this shuffle only changes which slots they occupy.
        Collections.shuffle(selectedLoot, random);

        for (ItemStack item : selectedLoot) {
            // addItem fills the first free slots in order.
            chest.getInventory().addItem(item);
        }
    }

    /**
     * Fills a crate as a non-highlight one.
     */
    private void fillSupplyCrate(Chest chest) {
        fillSupplyCrateWithTiers(chest, false);
    }

    /**
     * All six candidates are built on each call, so the arrow amount draw is always consumed
     * before the uniform pick.
     */
    private ItemStack getRandomGroundItem() {
        ItemStack[] items = {
                new ItemStack(Material.IRON_NUGGET, 1),
                new ItemStack(Material.STICK, 1),
                new ItemStack(Material.PAPER, 1),
                new ItemStack(Material.STRING, 1),
                new ItemStack(Material.ARROW, 1 + random.nextInt(3)),
                new ItemStack(Material.BREAD, 1)
        };
        return items[random.nextInt(items.length)];
    }

    /**
     * Spawn zombie soldiers around the crash site.
     */
    private void spawnMobs() {
        // Soldiers scattered around wreckage
        int soldierCount = SOLDIER_COUNT_BASE + damageLevel + random.nextInt(SOLDIER_COUNT_VARIANCE);
        // Soldier count is 2 + damage level + 0..1, giving 2 to 5 attempts; invalid spots are
        // skipped, not retried.
        for (int i = 0; i < soldierCount; i++) {
            // Offsets run -4..3 on both local axes.
            int f = random.nextInt(SPAWN_RADIUS) - SPAWN_RADIUS / 2;
            int r = random.nextInt(SPAWN_RADIUS) - SPAWN_RADIUS / 2;
            Location spawnLoc = transform(f, 1, r);
            // The Y given to transform is discarded; mobs stand one above the highest block in
            // their column.
            spawnLoc.setY(world.getHighestBlockYAt(spawnLoc.getBlockX(), spawnLoc.getBlockZ()) + 1);

            if (isValidMobSpawn(spawnLoc)) {

                Zombie zombie = ZombieSpawnService.spawnCustomZombie(world, spawnLoc);
                equipCrashZombie(zombie, false);
            }
        }

        // Pilot zombie near the wreck (rarer on lighter damage)
        if (damageLevel >= 1 || random.nextDouble() < PILOT_CHANCE_LIGHT_DAMAGE) {
            // Heavy and medium wrecks always try a pilot, light ones 40% of the time; offsets run
            // -3..2.
            int f = random.nextInt(6) - 3;
            int r = random.nextInt(6) - 3;
            Location pilotLoc = transform(f, 1, r);
            pilotLoc.setY(world.getHighestBlockYAt(pilotLoc.getBlockX(), pilotLoc.getBlockZ()) + 1);

            if (isValidMobSpawn(pilotLoc)) {
                // The armour set below replaces whatever those slots held after randomizeZombie.
                Husk pilot = (Husk) world.spawnEntity(pilotLoc, EntityType.HUSK);
                ZombieSpawnService.randomizeZombie(pilot);
                pilot.setCustomName("§c§lCrashed Pilot");
                pilot.setCustomNameVisible(true);
                int pilotHealth = PILOT_HEALTH_BASE + random.nextInt(PILOT_HEALTH_VARIANCE);
                // Max health is raised before setHealth, because Bukkit rejects a health value
                // above the current maximum; the pilot gets 30–39.
                pilot.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(pilotHealth);
                pilot.setHealth(pilotHealth);

                EntityEquipment eq = pilot.getEquipment();
                eq.setHelmet(new ItemStack(Material.LEATHER_HELMET));
                eq.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
                eq.setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
                eq.setBoots(new ItemStack(Material.LEATHER_BOOTS));

                // Effectively permanent level-I speed with no ambient flag and no particles.
                pilot.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 999999, 0, false, false));
            }
        }

        // Military boss on some crashes
        if (random.nextDouble() < BOSS_CHANCE) {
            // The boss appears 20% of the time on the centre column, typically on top of the
            // wreck.
            Location bossLoc = transform(0, 2, 0); // On top of fuselage
            // The boss stands on the highest block of the centre column, and the block above its
            // head must also be air.
            bossLoc.setY(world.getHighestBlockYAt(bossLoc.getBlockX(), bossLoc.getBlockZ()) + 1);

            // The extra check requires the block above the boss's feet to be air, giving room for
            // a two-block-tall mob.
            if (isValidMobSpawn(bossLoc) && bossLoc.clone().add(0, 1, 0).getBlock().getType().isAir()) {
                Skeleton boss = (Skeleton) world.spawnEntity(bossLoc, EntityType.SKELETON);
                boss.setCustomName("§4§lSupply Guard");
                boss.setCustomNameVisible(true);
                // Boss health is 40–59, set as base max health before current health.
                int bossHealth = BOSS_HEALTH_BASE + random.nextInt(BOSS_HEALTH_VARIANCE);
                boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(bossHealth);
                boss.setHealth(bossHealth);

                EntityEquipment eq = boss.getEquipment();
                eq.setHelmet(createNamedItem(Material.CHAINMAIL_HELMET, "§cGuard Helmet"));
                eq.setChestplate(createNamedItem(Material.CHAINMAIL_CHESTPLATE, "§cGuard Vest"));
                eq.setLeggings(new ItemStack(Material.CHAINMAIL_LEGGINGS));
                eq.setBoots(new ItemStack(Material.CHAINMAIL_BOOTS));

                boss.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 999999, 0, false, false));
                boss.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 999999, 0, false, false));
            }
        }

        // Medics (zombie with healing potential)
        if (random.nextDouble() < MEDIC_CHANCE) {
            // Medic offsets run -2..1 on both local axes.
            int f = random.nextInt(4) - 2;
            int r = random.nextInt(4) - 2;
            Location medicLoc = transform(f, 1, r);
            medicLoc.setY(world.getHighestBlockYAt(medicLoc.getBlockX(), medicLoc.getBlockZ()) + 1);

            if (isValidMobSpawn(medicLoc)) {

                Zombie medic = ZombieSpawnService.spawnCustomZombie(world, medicLoc);
                medic.setCustomName("§a§lEmergency Responder");
                medic.setCustomNameVisible(true);
                // Effectively permanent regeneration I, which gives this zombie the healing role.
                medic.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 999999, 0, false, false));

                EntityEquipment eq = medic.getEquipment();
                eq.setHelmet(new ItemStack(Material.WHITE_WOOL));
                eq.setChestplate(new ItemStack(Material.GOLDEN_CHESTPLATE));
            }
        }
    }

    /**
     * Delegates to StructureHelper with this spawn's world.
     */
    private boolean isValidMobSpawn(Location loc) {
        return StructureHelper.isValidMobSpawn(world, loc);
    }

    /**
     * Every shown caller passes isElite false, so health comes from SOLDIER_HEALTH_BASE.
     */
    private void equipCrashZombie(Zombie zombie, boolean isElite) {
        EntityEquipment eq = zombie.getEquipment();

        int equipLevel = random.nextInt(3);
        // equipLevel is 0..2, so this test always passes and every soldier wears at least a
        // leather helmet.
        if (equipLevel >= 0)
            eq.setHelmet(new ItemStack(Material.LEATHER_HELMET));
        if (equipLevel >= 1)
            eq.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
        if (equipLevel >= 2)
            eq.setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));

        // Chance of better armor
        if (random.nextDouble() < ELITE_ARMOR_CHANCE) {
            // Iron helmet (20%) and chainmail chestplate (15%) roll independently and replace the
            // leather pieces.
            eq.setHelmet(new ItemStack(Material.IRON_HELMET));
        }
        if (random.nextDouble() < 0.15) {
            eq.setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
        }

        // Named soldiers
        String[] names = { "Crashed Soldier", "Plane Survivor", "Infected Pilot", "Drop Zone Zombie",
                "Cargo Handler" };
        if (random.nextDouble() < 0.3) {
            // 30% of soldiers get a grey name from the list.
            zombie.setCustomName("§7" + names[random.nextInt(names.length)]);
            // The name stays hidden unless a player looks directly at the zombie.
            zombie.setCustomNameVisible(false);
        }

        // Health is base + 0..5, e.g. 24–29 for soldiers.
        int baseHealth = isElite ? ELITE_HEALTH_BASE : SOLDIER_HEALTH_BASE;
        int health = baseHealth + random.nextInt(SOLDIER_HEALTH_VARIANCE);
        // Max health is set before setHealth, because Bukkit rejects a health value above the
        // current maximum.
        zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(health);
        zombie.setHealth(health);

        // 10% of soldiers get permanent speed I.
        if (random.nextDouble() < SPEED_VARIANCE_CHANCE) {
            zombie.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 999999, 0, false, false));
        }
    }

    // === Utility Methods ===

    private void setBlockSafe(Location loc, Material material) {
        // Writes only where the current block passes isReplaceable, so terrain and earlier
        // wreckage that fail that test are kept.
        Block block = loc.getBlock();
        Material current = block.getType();
        // Leaving a block that already has the target material untouched avoids resetting its
        // state.
        if (current == material)
            return;
        if (isReplaceable(current)) {
            block.setType(material);
        }
    }

    /**
     * Defers to StructureHelper so this structure and canSpawn use the same replaceability rule.
     */
    private boolean isReplaceable(Material type) {
        return StructureHelper.isReplaceable(type);
    }

    /**
     * Smooth stone appears twice among the eight entries, so it is picked 25% of the time.
     */
    private Material getRandomMetalBlock() {
        Material[] metals = {
                Material.SMOOTH_STONE, Material.IRON_BARS, Material.IRON_TRAPDOOR,
                Material.ANVIL, Material.POLISHED_ANDESITE, Material.SMOOTH_STONE,
                Material.CUT_COPPER, Material.LIGHTNING_ROD
        };
        return metals[random.nextInt(metals.length)];
    }

    /**
     * Six wing materials, each picked with equal chance.
     */
    private Material getWingBlock() {
        Material[] wings = {
                Material.SMOOTH_STONE, Material.IRON_TRAPDOOR, Material.HEAVY_WEIGHTED_PRESSURE_PLATE,
                Material.POLISHED_ANDESITE_SLAB, Material.STONE_SLAB, Material.CUT_COPPER_SLAB
        };
        return wings[random.nextInt(wings.length)];
    }

    /**
     * Twelve debris materials, each picked with equal chance.
     */
    private Material getDebrisBlock() {
        Material[] debris = {
                Material.IRON_BARS, Material.COBBLESTONE, Material.GRAVEL,
                Material.OAK_PLANKS, Material.STONE_BUTTON, Material.TRIPWIRE_HOOK,
                Material.LEVER, Material.OAK_BUTTON, Material.STONE_PRESSURE_PLATE,
                Material.COBBLESTONE_WALL, Material.IRON_TRAPDOOR, Material.NETHER_BRICK_FENCE
        };
        return debris[random.nextInt(debris.length)];
    }

    /**
     * The name is applied only when the item has meta.
     */
    private ItemStack createNamedItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }
}
