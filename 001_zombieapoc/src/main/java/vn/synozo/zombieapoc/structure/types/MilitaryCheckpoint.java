/*
 * Builds a randomised military checkpoint around a chosen Overworld location. The checkpoint has a
 * road with barrier rows, a corner guard tower, a guard booth, a wrecked vehicle, blood, fire and
 * debris, loot containers, and zombie soldiers. canSpawn checks a 29 by 29 patch for flat, allowed
 * ground. spawn then rolls a damage level, a facing and a variant, stores them with the center in
 * instance fields, and runs the build steps in a fixed order. Every placement goes through a
 * forward/up/right frame turned by the rolled rotation, so one local layout fits all four facings.
 * Since those rolls live in fields, one instance must not build two sites at the same time.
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
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Ladder;
import org.bukkit.entity.EntityType;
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

public class MilitaryCheckpoint implements Structure {

    // ========== CONFIGURATION CONSTANTS ==========

    // Spawn & Area Constants
    private static final int SPAWN_RADIUS = 14;
    /**
     * canSpawn compares this with the highest block's Y plus one. For a spawn Y of 64, a column
     * whose top block is at 61 to 65 passes, and 66 gives a difference of 3 and fails.
     */
    private static final int MAX_TERRAIN_HEIGHT_DIFF = 2;
    /**
     * Used only when the plugin config has no value under structures.military-checkpoint.chance.
     */
    private static final double SPAWN_CHANCE_DEFAULT = 0.003; // 0.3%

    // Damage & Variant Constants
    private static final int DAMAGE_LEVELS = 3; // 0=pristine, 1=damaged, 2=ruined
    /**
     * The roll 0..3 selects the case in both applyRotation and calculateLadderFace, so those two
     * switches must stay in step.
     */
    private static final int ROTATION_COUNT = 4; // 4 directions

    // Road & Barrier Constants
    private static final int ROAD_LENGTH = 22;
    /**
     * With half width 3 the road spans right -3..3. buildRoad also draws its cobblestone edges at
     * right ±3.
     */
    private static final int ROAD_HALF_WIDTH = 3; // 7 blocks wide
    private static final int ROAD_MARKING_INTERVAL = 3;
    /**
     * The two road chances are cumulative thresholds on one roll. Below 0.6 gives coarse dirt, 0.6
     * to 0.8 gives gravel, and the rest gives stone, so the split is 60/20/20.
     */
    private static final double ROAD_DIRT_CHANCE = 0.6;
    private static final double ROAD_GRAVEL_CHANCE = 0.8;
    private static final int POTHOLE_BASE_COUNT = 3;
    /**
     * The number of coal potholes is 3 plus 2 per damage level, so 3, 5 or 7.
     */
    private static final int POTHOLE_DAMAGE_MULTIPLIER = 2;

    // Barrier Constants
    private static final int BARRIER_LENGTH_BASE = 9;
    /**
     * nextInt(5) adds 0..4, so each barrier row runs from forward -L to L for some L in 9..13.
     */
    private static final int BARRIER_LENGTH_VARIANCE = 5;
    /**
     * The barrier rows stand at right ±5, two cells outside the road edges at ±3.
     */
    private static final int BARRIER_ROAD_OFFSET = 5;
    private static final double BARRIER_DAMAGE_CHANCE = 0.25;
    /**
     * buildBarriers tests a roll greater than this value, so an upper block is attempted on 80% of
     * barrier sections, not 20%.
     */
    private static final double BARRIER_UPPER_CHANCE = 0.2;
    private static final double BARRIER_DETAIL_CHANCE = 0.15;
    private static final double SIDE_BARRIER_CHANCE = 0.6;

    // Tower Constants
    private static final int TOWER_HEIGHT_BASE = 8;
    /**
     * The tower is 8 to 11 blocks tall, because nextInt(4) adds 0..3.
     */
    private static final int TOWER_HEIGHT_VARIANCE = 4;
    private static final double TOWER_DAMAGE_CHANCE = 0.3;
    private static final double TOWER_TRAPDOOR_CHANCE = 0.3;
    private static final int TOWER_PLATFORM_SIZE = 4;
    private static final int TOWER_INTERIOR_SIZE = 2;

    // Booth Constants
    private static final int BOOTH_HALF_SIZE = 3; // 7x7 exterior
    /**
     * The booth is 4 wall blocks high. Its roof is one layer above, at up 5.
     */
    private static final int BOOTH_HEIGHT = 4; // 4 blocks high
    /**
     * The booth centre sits at right -11. With half size 3 it covers right -14..-8, which is
     * outside the left barrier row at -5.
     */
    private static final int BOOTH_ROAD_OFFSET = 11;

    // Vehicle Constants
    private static final int VEHICLE_TYPE_COUNT = 3;
    /**
     * Gives a forward offset of -4..3: nextInt(8) minus 4.
     */
    private static final int VEHICLE_OFFSET_RANGE = 8;
    private static final int VEHICLE_DISTANCE_FROM_CENTER = 8; // Sideways distance from the road center
    private static final double VEHICLE_EXPLOSION_CHANCE = 0.3;
    private static final int VEHICLE_DEBRIS_BASE = 3;
    /**
     * An exploded vehicle gets 3 + 4 = 7 debris placements, other damaged ones get 3.
     */
    private static final int VEHICLE_DEBRIS_EXPLOSION_BONUS = 4;

    // Environment Constants
    private static final int BLOOD_TRAIL_LENGTH_BASE = 4;
    /**
     * The first blood trail is 4, 6 or 8 steps long for damage 0, 1 or 2.
     */
    private static final int BLOOD_TRAIL_DAMAGE_BONUS = 2;
    private static final int FIRE_COUNT_BASE = 0;
    private static final int FIRE_DAMAGE_BONUS = 2;
    private static final int BURNED_AREA_PER_FIRE = 3;
    private static final int DEBRIS_CLUSTER_SIZE = 5;
    private static final int LOOT_CLUSTER_SIZE = 2;
    /**
     * Each of the four corpse items is dropped on its own 70% roll, so a corpse may drop none.
     */
    private static final double CORPSE_GEAR_DROP_CHANCE = 0.7;

    // Loot Constants
    private static final int CONTAINER_COUNT_ABANDONED = 3;
    private static final int CONTAINER_COUNT_OTHER = 2;
    private static final double SHULKER_CHANCE = 0.5;
    private static final int CHEST_SEARCH_ATTEMPTS = 20;
    /**
     * Chest search offsets are nextInt(14) minus 7, so forward and right each fall in -7..6.
     */
    private static final int CHEST_SEARCH_RADIUS = 14;
    private static final double LOOT_COMMON_CHANCE = 0.6;
    private static final double LOOT_RARE_CHANCE = 0.3;
    private static final double LOOT_VERY_RARE_CHANCE = 0.1;
    private static final int LOOT_COMMON_MIN = 2;
    /**
     * commonCount is 2 + nextInt(2), so a crate draws 2 or 3 distinct common stacks from the
     * shuffled list of six.
     */
    private static final int LOOT_COMMON_MAX = 3;
    private static final int LOOT_RARE_MIN = 1;
    private static final int LOOT_RARE_MAX = 2;
    private static final double LOOT_RARE_DROP_CHANCE = 0.7;
    private static final double LOOT_VERY_RARE_DROP_CHANCE = 0.25;

    // Mob Constants
    private static final double HEAVY_SPAWN_CHANCE = 0.15;
    private static final double SNIPER_ACTIVE_CHANCE = 0.7;
    private static final double SNIPER_OTHER_CHANCE = 0.3;
    private static final int SNIPER_HEALTH_BASE = 25;
    /**
     * Sniper maximum health is 25..34.
     */
    private static final int SNIPER_HEALTH_VARIANCE = 10;
    private static final int HEAVY_HEALTH_BASE = 35;
    private static final int HEAVY_HEALTH_VARIANCE = 10;
    private static final int BOSS_HEALTH_BASE = 35;
    /**
     * equipMilitaryZombie adds this variance to both bases. Commanders get 35..40 health and
     * regular soldiers get 26..31.
     */
    private static final int BOSS_HEALTH_VARIANCE = 6;
    private static final int REGULAR_HEALTH_BASE = 26;
    private static final double SPEED_EFFECT_CHANCE = 0.1;
    private static final double STRENGTH_EFFECT_CHANCE = 0.15;

    // Variant Enum
    private enum Variant {
        /**
         * Each variant's damageModifier is added to the damage roll in spawn before clamping. Ids
         * 0..2 match the declaration order, so fromId(nextInt(3)) reaches every variant with equal
         * chance.
         */
        ABANDONED(0, "Abandoned", -1, 2, 0.05),
        OVERRUN(1, "Overrun", 1, 4, 0.25),
        ACTIVE(2, "Active", -1, 3, 0.15);

        final int id;
        final String displayName;
        final int damageModifier;
        final int baseMobCount;
        final double commanderChance;

        Variant(int id, String displayName, int damageModifier, int baseMobCount, double commanderChance) {
            this.id = id;
            this.displayName = displayName;
            this.damageModifier = damageModifier;
            this.baseMobCount = baseMobCount;
            this.commanderChance = commanderChance;
        }

        /**
         * This is a linear scan over the three values, and any id without a match falls back to
         * ABANDONED.
         */
        static Variant fromId(int id) {
            for (Variant v : values()) {
                if (v.id == id) return v;
            }
            return ABANDONED;
        }
    }

    // Mob Name Arrays
    private static final String[] NAMES_ABANDONED = {
        "Deserted Soldier", "Lost Guard", "Forgotten Watch"
    };
    /**
     * equipMilitaryZombie names a soldier with a 40% chance, choosing one entry from the array for
     * the current variant.
     */
    private static final String[] NAMES_OVERRUN = {
        "Infected Soldier", "Rabid Guard", "Overrun Zombie"
    };
    private static final String[] NAMES_ACTIVE = {
        "Checkpoint Guard", "Military Zombie", "Defender"
    };
    private static final String[] NAMES_DEFAULT = {
        "Infected Soldier", "Army Zombie", "Military Infected", "Checkpoint Guard"
    };

    // Mob Spawning Constants
    private static final double MOB_NAME_CHANCE = 0.4;
    private static final double EQUIP_HELMET_IRON_CHANCE = 0.7;
    private static final double EQUIP_CHEST_IRON_CHANCE = 0.5;
    private static final double EQUIP_WEAPON_CHANCE = 0.3;
    /**
     * The tiers are ordered numbers so equipMilitaryZombie can test them with >=. ELITE forces an
     * iron helmet, and STANDARD or above forces an iron chestplate.
     */
    private static final int EQUIP_TIER_ELITE = 2;
    private static final int EQUIP_TIER_STANDARD = 1;
    private static final int EQUIP_TIER_BASIC = 0;

    // ========== END CONSTANTS ==========

    private final ZombieApoc plugin;
    /**
     * A single Random drives every roll, so the layout depends on the order in which the build
     * steps call it.
     */
    private final Random random = new Random();

    /**
     * world, center, damageLevel, rotation and variant are overwritten at the start of each spawn,
     * and every build helper reads them from here.
     */
    private World world;
    private Location center;
    private int damageLevel; // 0-2: pristine, damaged, ruined
    private int rotation; // 0-3
    private Variant variant;

    // Cached geometry for tower
    private Location towerBase;
    /**
     * towerHeight and ladderFace are set by cacheTowerPosition before buildTower and
     * spawnTowerSniper read them.
     */
    private int towerHeight;
    private BlockFace ladderFace;

    public MilitaryCheckpoint(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getId() {
        return "military_checkpoint";
    }

    @Override
    public double getSpawnChance() {
        // The value is read from config on each call, so a config reload changes the chance
        // without rebuilding this object.
        return plugin.getPluginConfig().getDouble("structures.military-checkpoint.chance", SPAWN_CHANCE_DEFAULT);
    }

    @Override
    public boolean canSpawn(Location loc) {
        // Must be in Overworld
        World.Environment env = loc.getWorld().getEnvironment();
        // The Nether and the End are rejected before any block is read.
        if (env != World.Environment.NORMAL) return false;

        // Check the area around the location for flat ground
        for (int x = -SPAWN_RADIUS; x <= SPAWN_RADIUS; x++) {
            // The check covers a 29 by 29 square, offsets -14..14 on both axes, and returns false
            // at the first cell that fails.
            for (int z = -SPAWN_RADIUS; z <= SPAWN_RADIUS; z++) {
                // The ground tested is the block one below the spawn height.
                Block groundBlock = loc.clone().add(x, -1, z).getBlock();
                Material type = groundBlock.getType();

                // Accept multiple ground types
                boolean validGround = type == Material.GRASS_BLOCK ||
                                     type == Material.DIRT ||
                                     type == Material.COARSE_DIRT ||
                                     type == Material.STONE ||
                                     type == Material.COBBLESTONE ||
                                     type == Material.PODZOL ||
                                     type == Material.GRAVEL ||
                                     type == Material.SAND;

                // The ground must be one of the eight listed materials. Water, sand variants not
                // listed, or any built block under a cell rejects the whole site.
                if (!validGround) return false;

                // Check height variance
                int y = loc.getWorld().getHighestBlockYAt(loc.getBlockX() + x, loc.getBlockZ() + z) + 1;
                // Example with a spawn Y of 64: a highest block at 67 gives y = 68, a difference
                // of 4, and the site is rejected.
                if (Math.abs(y - loc.getBlockY()) > MAX_TERRAIN_HEIGHT_DIFF) return false;

                // Area must be clear of heavy structures
                Block aboveBlock = loc.clone().add(x, 0, z).getBlock();
                // The cell at spawn height must also be replaceable, so trees or buildings inside
                // the square block the checkpoint.
                if (!isReplaceable(aboveBlock.getType())) return false;
            }
        }

        return true;
    }

    @Override
    public void spawn(Location loc) {
        this.center = loc;
        this.world = loc.getWorld();
        // The damage roll of 0..2 is shifted by the variant's modifier and clamped back to 0..2.
        // For example, 0 with ABANDONED (-1) stays 0, 1 with OVERRUN (+1) becomes 2, and 2 with
        // OVERRUN stays 2.
        this.damageLevel = random.nextInt(DAMAGE_LEVELS);
        this.rotation = random.nextInt(ROTATION_COUNT);

        // Pick variant
        this.variant = Variant.fromId(random.nextInt(Variant.values().length));

        // Variant affects damage
        this.damageLevel = Math.max(0, Math.min(2, damageLevel + variant.damageModifier));

        // Cache tower geometry
        cacheTowerPosition();

        // Level foundation
        StructureHelper.levelFoundation(world, center.getBlockX(), center.getBlockY(), center.getBlockZ(),
                16, 16, Material.COARSE_DIRT);

        // The log is written after the clamp and the variant choice, so it reports the values the
        // build actually uses.
        plugin.getLogger().info("Spawning military checkpoint at " +
            center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ() +
            " (variant: " + variant.displayName + ", damage: " + damageLevel + ", rotation: " + rotation + ")");

        // Build order: road first
        buildRoad();
        // setBlockSafe only writes into replaceable cells, so each step keeps the blocks of the
        // steps before it. placeLoot and spawnMobs come last because they read the highest block
        // of finished columns for chest and mob heights.
        buildBarriers();
        buildTower();
        buildGuardBooth();
        buildVehicle();
        addEnvironmentDetails();
        placeLoot();
        spawnMobs();
    }

    // ========== GEOMETRY HELPERS ==========

    /**
     * Cache tower position and geometry
     */
    private void cacheTowerPosition() {
        // Each axis is ±7, so the tower stands at one of four diagonal corners, such as forward 7,
        // right -7.
        int offsetF = random.nextBoolean() ? -7 : 7;
        int offsetR = random.nextBoolean() ? -7 : 7;
        // towerBase is a world location. buildTower and spawnTowerSniper add heights to it
        // directly, without going through the rotation.
        this.towerBase = transform(offsetF, 0, offsetR);
        // The tower height is fixed here so buildTower and the sniper placement agree on it.
        this.towerHeight = TOWER_HEIGHT_BASE + random.nextInt(TOWER_HEIGHT_VARIANCE);

        // Calculate ladder face based on rotation
        this.ladderFace = calculateLadderFace();
    }

    /**
     * Transform forward/right direction to world coordinates based on rotation
     */
    private Location transform(int forward, int up, int right) {
        // This gives offsets from the checkpoint center in the rotated frame. up never depends on
        // rotation.
        return applyRotation(center, forward, up, right);
    }

    /**
     * Apply rotation to offset from base location
     */
    private Location applyRotation(Location base, double forward, double up, double right) {
        // Each case maps forward onto one compass axis and right onto the axis 90 degrees
        // clockwise. With rotation 0, forward 7 and right 7 become x+7, z-7. With rotation 2 they
        // become x+7, z+7.
        switch (rotation) {
            case 0: // Forward is north
                return base.clone().add(right, up, -forward);
            case 1: // Forward is south
                return base.clone().add(-right, up, forward);
            case 2: // Forward is east
                return base.clone().add(forward, up, right);
            case 3: // Forward is west
                return base.clone().add(-forward, up, -right);
            default:
                return base.clone().add(forward, up, right);
        }
    }

    /**
     * Offset from base location with rotation applied
     */
    private Location offset(Location base, int forward, int up, int right) {
        // Same mapping as transform, but from any base, so a vehicle can be built from its own
        // origin.
        return applyRotation(base, forward, up, right);
    }

    /**
     * Transform local offset to world location
     */
    private Location transformLocal(int forward, int up, int right) {
        return transform(forward, up, right);
    }

    /**
     * Transform coordinates with rotation applied to base location
     */
    private Location offsetFromRotation(Location base, double forward, double up, double right) {
        return applyRotation(base, forward, up, right);
    }

    /**
     * Transform local offset to world location with rotation
     */
    private Location offsetFromRotation(Location base, int f, int u, int r) {
        // With int arguments, Java resolves to this overload. Both overloads end in applyRotation,
        // so the result is the same.
        return applyRotation(base, f, u, r);
    }

    // ========== BUILD METHODS ==========

    /**
     * Build checkpoint road
     */
    private void buildRoad() {
        int roadLength = ROAD_LENGTH;
        int roadWidth = ROAD_HALF_WIDTH;

        // Build road surface
        for (int f = -roadLength; f <= roadLength; f++) {
            // The road covers forward -22..22 and right -3..3, which is 45 by 7 cells, one below
            // the spawn height.
            for (int r = -roadWidth; r <= roadWidth; r++) {
                // Road surface
                Location roadLoc = transformLocal(f, -1, r);

                // Random road material
                Material roadMat;
                // Each road cell rolls its own material, giving a mottled surface.
                double rand = random.nextDouble();
                if (rand < ROAD_DIRT_CHANCE) {
                    roadMat = Material.COARSE_DIRT;
                } else if (rand < ROAD_GRAVEL_CHANCE) {
                    roadMat = Material.GRAVEL;
                } else {
                    roadMat = Material.STONE;
                }

                setBlockSafe(roadLoc, roadMat);

                // Center line every 3 blocks
                if (r == 0 && f % ROAD_MARKING_INTERVAL == 0) {
                    // Markers sit at up 0, on top of the surface. Java's remainder of a negative
                    // multiple of 3 is 0, so marks fall at forward -21, -18 and so on up to 21, 15
                    // in all.
                    setBlockSafe(transformLocal(f, 0, r), Material.LIGHT_GRAY_CONCRETE);
                }

                // Edge detail (cobblestone border)
                if (Math.abs(r) == roadWidth) {
                    // The edge cells at right ±3 are set a second time. Whether the cobblestone
                    // replaces the surface just placed depends on what
                    // StructureHelper.isReplaceable accepts.
                    setBlockSafe(transformLocal(f, -1, r), Material.COBBLESTONE);
                }
            }
        }

        // Add road damage and wear
        for (int i = 0; i < POTHOLE_BASE_COUNT + damageLevel * POTHOLE_DAMAGE_MULTIPLIER; i++) {
            // The pothole forward range is nextInt(44) minus 22, so -22..21. The right range is
            // -3..3.
            int f = random.nextInt(roadLength * 2) - roadLength;
            int r = random.nextInt(roadWidth * 2 + 1) - roadWidth;
            Location pothole = transformLocal(f, -1, r);
            // Potholes go through setBlockSafe like the surface, so a pothole only appears where
            // the surface cell is still replaceable.
            setBlockSafe(pothole, Material.COAL_BLOCK);
        }
    }

    /**
     * Build barriers with damage
     */
    private void buildBarriers() {
        int barrierLength = BARRIER_LENGTH_BASE + random.nextInt(BARRIER_LENGTH_VARIANCE);
        int roadWidth = BARRIER_ROAD_OFFSET;

        // Randomly choose which side(s) to damage
        boolean leftSideDamaged = damageLevel > 0 && random.nextBoolean();
        // At damage 0 neither side is damaged. At damage 1 exactly one side is, since the right
        // side is damaged only when the left is not. At damage 2 the right side is always damaged
        // and the left on a coin flip.
        boolean rightSideDamaged = damageLevel > 0 && (!leftSideDamaged || damageLevel > 1);

        // Left side barriers
        for (int f = -barrierLength; f <= barrierLength; f++) {
            // Skip center (entrance)
            if (f == 0) continue;

            // Skip some sections if damaged (but not entire side)
            if (leftSideDamaged && random.nextDouble() < BARRIER_DAMAGE_CHANCE) continue;

            // The left row is at right -5. Forward 0 is skipped above to leave a gap at the centre
            // of each row.
            Location baseLoc = transformLocal(f, 0, -roadWidth);

            // Main barrier material (concrete/stone mix)
            Material baseMat = getBarrierBaseMaterial();
            // The base material is a uniform pick of four, see getBarrierBaseMaterial.
            setBlockSafe(baseLoc, baseMat);

            // Add wall/iron bars on top
            if (random.nextDouble() > BARRIER_UPPER_CHANCE) {
                // One of the four upper materials is AIR, which places nothing. Combined with the
                // 80% gate, about 60% of sections get an upper block.
                Material upperMat = getBarrierUpperMaterial();
                if (upperMat != Material.AIR) {
                    setBlockSafe(baseLoc.clone().add(0, 1, 0), upperMat);
                }
            }

            // Details (buttons, levers)
            if (random.nextDouble() < BARRIER_DETAIL_CHANCE) {
                // Details exist only on the left row. A detail shares the cell above the base with
                // any upper block, so setBlockSafe decides which one remains.
                setBlockSafe(baseLoc.clone().add(0, 1, 0), getDetailMaterial());
            }

            // Posts at both ends
            if (Math.abs(f) == barrierLength) {
                // The end posts stand one step toward the road, at right -4, and are two blocks
                // high.
                setBlockSafe(offsetFromRotation(baseLoc, 0, 0, 1), Material.COBBLESTONE_WALL);
                setBlockSafe(offsetFromRotation(baseLoc, 0, 1, 1), Material.COBBLESTONE_WALL);
            }
        }

        // Right side barriers (similar logic)
        for (int f = -barrierLength; f <= barrierLength; f++) {
            // The right row repeats the left one, without detail blocks, and uses its own damage
            // flag.
            if (f == 0) continue;
            if (rightSideDamaged && random.nextDouble() < BARRIER_DAMAGE_CHANCE) continue;

            Location baseLoc = transformLocal(f, 0, roadWidth);

            Material baseMat = getBarrierBaseMaterial();
            setBlockSafe(baseLoc, baseMat);

            if (random.nextDouble() > BARRIER_UPPER_CHANCE) {
                Material upperMat = getBarrierUpperMaterial();
                if (upperMat != Material.AIR) {
                    setBlockSafe(baseLoc.clone().add(0, 1, 0), upperMat);
                }
            }

            // Posts
            if (Math.abs(f) == barrierLength) {
                // Mirror of the left posts: one step toward the road puts them at right 4.
                setBlockSafe(offsetFromRotation(baseLoc, 0, 0, -1), Material.COBBLESTONE_WALL);
                setBlockSafe(offsetFromRotation(baseLoc, 0, 1, -1), Material.COBBLESTONE_WALL);
            }
        }

        // Random walls across the road at both ends
        for (int r = -ROAD_HALF_WIDTH; r <= ROAD_HALF_WIDTH; r++) {
            // Each road cell at both ends, forward ±L, gets a wall with a separate 60% roll, so
            // the entrances end up partly blocked.
            if (random.nextDouble() < 0.6) {
                setBlockSafe(transformLocal(-barrierLength, 0, r), Material.COBBLESTONE_WALL);
            }
            if (random.nextDouble() < 0.6) {
                setBlockSafe(transformLocal(barrierLength, 0, r), Material.COBBLESTONE_WALL);
            }
        }
    }

    /**
     * Ladder facing for the current rotation
     */
    private BlockFace calculateLadderFace() {
        // In every case the ladder faces the tower's local right. Rotation 0 has right as +x
        // (EAST), rotation 1 has -x (WEST), rotation 2 has +z (SOUTH), and rotation 3 has -z
        // (NORTH).
        switch (rotation) {
            case 0: return BlockFace.EAST;
            case 1: return BlockFace.WEST;
            case 2: return BlockFace.SOUTH;
            case 3: return BlockFace.NORTH;
            default: return BlockFace.EAST;
        }
    }

    /**
     * Build military vehicle (jeep, truck, or supply van)
     */
    private void buildVehicle() {
        // vehicleType 0, 1 or 2 selects jeep, truck or supply van with equal odds.
        int vehicleType = random.nextInt(VEHICLE_TYPE_COUNT);
        // Forward offset is -4..3. A sideways offset of 8 puts the vehicle outside the barrier
        // row at 5. On the left the guard booth fills right -14..-8, so the vehicle stands past it
        // at -17, its wheels reaching -19..-15.
        int vf = random.nextInt(VEHICLE_OFFSET_RANGE) - (VEHICLE_OFFSET_RANGE / 2);
        // Left evaluates to -(11 + 3 + 3) = -17, right to 8, each on a coin flip.
        int vr = random.nextBoolean() ? -(BOOTH_ROAD_OFFSET + BOOTH_HALF_SIZE + 3) : VEHICLE_DISTANCE_FROM_CENTER;
        Location vehicleBase = transformLocal(vf, 0, vr);

        // A vehicle can only be exploded when the checkpoint has some damage, and then with a 30%
        // chance.
        boolean exploded = damageLevel > 0 && random.nextDouble() < VEHICLE_EXPLOSION_CHANCE;

        switch (vehicleType) {
            case 0: buildJeep(vehicleBase, exploded); break;
            case 1: buildTruck(vehicleBase, exploded); break;
            case 2: buildSupplyVan(vehicleBase, exploded, vf, vr); break;
        }

        // Scatter debris if damaged or exploded
        if (damageLevel > 0 || exploded) {
            // The debris centre is shifted 2 forward and 2 right from the vehicle origin in the
            // checkpoint frame. For the left vehicle at right -17, debris lands around right -15.
            scatterDebrisRotated(vf + 2, 0, vr + 2, VEHICLE_DEBRIS_BASE + (exploded ? VEHICLE_DEBRIS_EXPLOSION_BONUS : 0));
        }
    }

    /**
     * The origin is the jeep's rear corner. The chassis covers forward 0..2 and right 0..1, and
     * the wheels sit one cell outside it at right -1 and 2.
     */
    private void buildJeep(Location base, boolean exploded) {
        // Simple rectangular jeep with rotation-aware building
        for (int f = 0; f < 3; f++) {
            for (int r = 0; r < 2; r++) {
                setBlockSafe(offsetFromRotation(base, f, 0, r), Material.BLACK_CONCRETE);
            }
        }

        // Wheels
        setBlockSafe(offsetFromRotation(base, 0, 0, -1), Material.OBSERVER);
        // The observer blocks stand in for wheels at the front and rear corners, on the chassis
        // layer.
        setBlockSafe(offsetFromRotation(base, 0, 0, 2), Material.OBSERVER);
        setBlockSafe(offsetFromRotation(base, 2, 0, -1), Material.OBSERVER);
        setBlockSafe(offsetFromRotation(base, 2, 0, 2), Material.OBSERVER);

        // Body
        setBlockSafe(offsetFromRotation(base, 0, 1, 0), Material.GRAY_CONCRETE);
        // The cab layer at up 1 fills three of the four cells over forward 0..1. The windshield
        // row is forward 2.
        setBlockSafe(offsetFromRotation(base, 1, 1, 0), Material.GRAY_CONCRETE);
        setBlockSafe(offsetFromRotation(base, 0, 1, 1), Material.GRAY_CONCRETE);

        // Windshield. The glass is set directly, as the concrete just placed in its cell is not
        // replaceable.
        setBlockSafe(offsetFromRotation(base, 2, 1, 0), Material.GRAY_CONCRETE);
        // setType writes the glass unconditionally, replacing the grey concrete placed just above.
        offsetFromRotation(base, 2, 1, 0).getBlock().setType(Material.GLASS);
        // The mounted trapdoor sits above the windshield cell at up 2.
        setBlockSafe(offsetFromRotation(base, 2, 1, 1), Material.GLASS);

        // Mounted weapon
        setBlockSafe(offsetFromRotation(base, 2, 1, 0).clone().add(0, 1, 0), Material.IRON_TRAPDOOR);

        // Explosion damage
        if (exploded) {
            // When exploded, fire is set on the roof level at forward 1 and a scorch block in the
            // cab.
            setBlockSafe(offsetFromRotation(base, 1, 2, 0), Material.FIRE);
            setBlockSafe(offsetFromRotation(base, 1, 1, 1), Material.COAL_BLOCK);
        }
    }

    /**
     * The truck chassis is 5 by 3, centred on the origin with right -1..1. Its wheels are at right
     * ±2 at forward 0 and 3.
     */
    private void buildTruck(Location base, boolean exploded) {
        // Larger truck with rotation-aware building
        // Chassis
        for (int f = 0; f < 5; f++) {
            for (int r = 0; r < 3; r++) {
                setBlockSafe(offsetFromRotation(base, f, 0, r - 1), Material.BLACK_CONCRETE);
            }
        }

        // Wheels
        setBlockSafe(offsetFromRotation(base, 0, 0, -2), Material.OBSERVER);
        setBlockSafe(offsetFromRotation(base, 0, 0, 2), Material.OBSERVER);
        setBlockSafe(offsetFromRotation(base, 3, 0, -2), Material.OBSERVER);
        setBlockSafe(offsetFromRotation(base, 3, 0, 2), Material.OBSERVER);

        // Cab
        for (int f = 3; f < 5; f++) {
            // The cab covers forward 3..4 on the upper layer. The cargo bed below covers forward
            // 0..2, so the two do not overlap.
            for (int r = 0; r < 2; r++) {
                setBlockSafe(offsetFromRotation(base, f, 1, r), Material.GRAY_CONCRETE);
            }
        }

        // Cargo bed
        for (int f = 0; f < 3; f++) {
            for (int r = 0; r < 2; r++) {
                setBlockSafe(offsetFromRotation(base, f, 1, r), Material.OAK_PLANKS);
            }
        }

        // Explosion damage
        if (exploded) {
            // On explosion a chest is requested in the cell where fire was just requested, forward
            // 1, up 2. Which block remains depends on whether setBlockSafe sees fire as
            // replaceable.
            setBlockSafe(offsetFromRotation(base, 1, 2, 0), Material.FIRE);
            setBlockSafe(offsetFromRotation(base, 2, 2, 0), Material.FIRE);
            // Spilled cargo
            setBlockSafe(offsetFromRotation(base, 1, 2, 0), Material.CHEST);
        }
    }

    /**
     * vf and vr are the van's offsets from the checkpoint centre, passed in so the spilled cargo
     * lands around the van.
     */
    private void buildSupplyVan(Location base, boolean exploded, int vf, int vr) {
        // Smaller van with box cargo with rotation-aware building
        for (int f = 0; f < 4; f++) {
            // The chassis covers forward 0..3 and right 0..1, with wheel observers at right -1 and
            // 2.
            for (int r = 0; r < 2; r++) {
                setBlockSafe(offsetFromRotation(base, f, 0, r), Material.BLACK_CONCRETE);
            }
        }

        // Wheels
        setBlockSafe(offsetFromRotation(base, 0, 0, -1), Material.OBSERVER);
        setBlockSafe(offsetFromRotation(base, 0, 0, 2), Material.OBSERVER);
        setBlockSafe(offsetFromRotation(base, 3, 0, -1), Material.OBSERVER);
        setBlockSafe(offsetFromRotation(base, 3, 0, 2), Material.OBSERVER);

        // Box cargo body, behind the cab at forward 3
        for (int f = 0; f < 3; f++) {
            // The white box covers forward 0..2 on two layers, up 1 and 2, leaving forward 3 for
            // the glass cab.
            for (int r = 0; r < 2; r++) {
                setBlockSafe(offsetFromRotation(base, f, 1, r), Material.WHITE_CONCRETE);
                setBlockSafe(offsetFromRotation(base, f, 2, r), Material.WHITE_CONCRETE);
            }
        }

        // Cab
        setBlockSafe(offsetFromRotation(base, 3, 1, 0), Material.GLASS);
        setBlockSafe(offsetFromRotation(base, 3, 1, 1), Material.GLASS);

        // Explosion damage - cargo spills
        if (exploded) {
            // On explosion one cargo block is cleared with a direct setType. This ensures at least
            // one cell near the cluster centre is air, which createLootCluster needs before it
            // drops an item there.
            setBlockSafe(offsetFromRotation(base, 2, 3, 0), Material.FIRE);
            // Cargo scattered around
            offsetFromRotation(base, 0, 1, 0).getBlock().setType(Material.AIR);
            // The loot cluster takes offsets from the checkpoint centre, so the van's own offset
            // is added.
            createLootCluster(vf, 1, vr, 3);
        }
    }

    /**
     * Scatter debris around with rotation awareness
     */
    private void scatterDebrisRotated(int centerF, int centerUp, int centerR, int count) {
        // Each placement picks a cell in the 3 by 3 square around the centre, so repeats are
        // possible and fewer distinct cells than count may change.
        for (int i = 0; i < count; i++) {
            int df = random.nextInt(3) - 1;
            int dr = random.nextInt(3) - 1;
            Location debrisLoc = transformLocal(centerF + df, centerUp, centerR + dr);
            setBlockSafe(debrisLoc, getDebrisMaterial());
        }
    }

    /**
     * Add environmental details - corpses, fires, debris, blood trails
     */
    private void addEnvironmentDetails() {
        // Blood trails
        createBloodTrail(-4, 2, 0, 2, -1, 0, BLOOD_TRAIL_LENGTH_BASE + damageLevel * BLOOD_TRAIL_DAMAGE_BONUS);
        // Arguments run start forward, right, up, then step forward, right, up. Both trails lie on
        // the ground at up 0. This one starts 3 ahead and 3 left, then moves one back and one right
        // per step, 3-5 long. The trail above starts 4 behind and 2 right, moving two forward and
        // one left per step. It is 4, 6 or 8 long.
        createBloodTrail(3, -3, 0, -1, 1, 0, BLOOD_TRAIL_LENGTH_BASE - 1 + damageLevel);

        // Corpses (obstacles/loot)
        if (damageLevel > 0) {
            // Corpses depend on damage: none at 0, one at forward -2, right 3 at damage 1, and a
            // second at forward 4, right -2 at damage 2. The call passes forward, up, right.
            createCorpseScene(-2, 0, 3);
            if (damageLevel > 1) {
                createCorpseScene(4, 0, -2);
            }
        }

        // Scene story based on variant
        createSceneStory();

        // Fires/burnt areas
        int fireCount = FIRE_COUNT_BASE + damageLevel + random.nextInt(2);
        // fireCount is damage plus 0 or 1, so an undamaged checkpoint has 0 or 1 fires and a
        // ruined one 2 or 3.
        for (int i = 0; i < fireCount; i++) {
            // Fire offsets are nextInt(6) minus 3, giving -3..2 on each axis near the road centre.
            // The fire sits at up 1 and its scorch marks at up 0.
            int f = random.nextInt(6) - 3;
            int r = random.nextInt(6) - 3;
            Location fireLoc = transformLocal(f, 1, r);
            setBlockSafe(fireLoc, Material.FIRE);

            // Burnt area around
            for (int j = 0; j < BURNED_AREA_PER_FIRE; j++) {
                // Three scorch placements land in the 3 by 3 square under each fire, possibly on
                // the same cell.
                int bf = random.nextInt(3) - 1;
                int br = random.nextInt(3) - 1;
                Location burnLoc = transformLocal(f + bf, 0, r + br);
                setBlockSafe(burnLoc, Material.BLACK_CONCRETE_POWDER);
            }
        }

        // Scattered debris
        scatterDebrisRotated(4, 0, 4, DEBRIS_CLUSTER_SIZE);
        // A second, one-smaller debris cluster goes on the opposite diagonal from the first.
        scatterDebrisRotated(-4, 0, -3, DEBRIS_CLUSTER_SIZE - 1);

        // Dropped supplies
        createLootCluster(3, 0, 2, LOOT_CLUSTER_SIZE);
        // The two loot clusters mirror each other across the centre. Items drop only into air
        // cells, so a cluster may drop fewer than two.
        createLootCluster(-3, 0, -2, LOOT_CLUSTER_SIZE);
    }

    /**
     * Create blood trail
     */
    private void createBloodTrail(int startF, int startR, int startUp, int dirF, int dirR, int dirUp, int length) {
        // Each step moves by the direction vector times i. For example, start forward 0 with dirF
        // 1 and length 5 covers forward 0..4.
        for (int i = 0; i < length; i++) {
            int f = startF + dirF * i;
            int r = startR + dirR * i;
            int up = startUp + dirUp * i;

            // 70% of trail cells are redstone wire and the rest solid redstone blocks.
            Material bloodMat = random.nextDouble() < 0.7 ? Material.REDSTONE_WIRE : Material.REDSTONE_BLOCK;
            Location bloodLoc = transformLocal(f, up, r);
            setBlockSafe(bloodLoc, bloodMat);

            // Occasional splatter
            if (random.nextDouble() < 0.3) {
                // nextInt(2) minus 1 gives -1 or 0, so splatter lands on the trail cell or one
                // step back and one step left.
                int sf = random.nextInt(2) - 1;
                int sr = random.nextInt(2) - 1;
                setBlockSafe(transformLocal(f + sf, up, r + sr), Material.REDSTONE_WIRE);
            }
        }
    }

    /**
     * Create corpse scene with loot
     */
    private void createCorpseScene(int f, int up, int r) {
        // Items drop half a block above the corpse cell, and the marker block is placed after the
        // drops.
        Location corpseLoc = transformLocal(f, up, r);

        // Player gear scattered
        ItemStack[] corpseGear = {
            new ItemStack(Material.LEATHER_HELMET),
            new ItemStack(Material.LEATHER_CHESTPLATE),
            new ItemStack(Material.IRON_SWORD),
            new ItemStack(Material.BONE, 1 + random.nextInt(2))
        };

        // The bone stack holds 1 or 2 bones. All four items roll independently at 70%.
        for (ItemStack item : corpseGear) {
            if (random.nextDouble() < CORPSE_GEAR_DROP_CHANCE) {
                world.dropItemNaturally(corpseLoc.clone().add(0, 0.5, 0), item);
            }
        }

        // Body position marker
        setBlockSafe(corpseLoc, Material.REDSTONE_BLOCK);
    }

    /**
     * Create story based on variant
     */
    private void createSceneStory() {
        // Every variant adds one extra touch on top of the shared details: notes for ABANDONED,
        // extra blood and debris for OVERRUN, and barrels for ACTIVE.
        switch (variant) {
            case ABANDONED -> {
                // Documents, personal items
                createLootCluster(-3, 0, 0, 3);
            }
            case OVERRUN -> {
                // Chaos - extra blood trail and debris
                createBloodTrail(0, 0, 0, 1, 0, 0, 5);
                scatterDebrisRotated(2, 0, 2, 6);
            }
            case ACTIVE -> {
                // Military supplies being moved
                for (int i = 0; i < 3; i++) {
                    // The three barrels land at forward and right -2..1 with direct setType calls,
                    // so they replace whatever block is there, including road markers.
                    int f = random.nextInt(4) - 2;
                    int r = random.nextInt(4) - 2;
                    Location supplyLoc = transformLocal(f, 0, r);
                    supplyLoc.getBlock().setType(Material.BARREL);
                }
            }
        }
    }

    /**
     * Create scattered loot cluster
     */
    private void createLootCluster(int centerF, int up, int centerR, int count) {
        // Offsets of -1..1 on both axes place items in the 3 by 3 square around the given centre.
        for (int i = 0; i < count; i++) {
            int df = random.nextInt(3) - 1;
            int dr = random.nextInt(3) - 1;
            Location itemLoc = transformLocal(centerF + df, up, centerR + dr);

            // Only air cells receive a drop, so solid scenery reduces the count without any retry.
            if (itemLoc.getBlock().getType() == Material.AIR) {
                world.dropItemNaturally(itemLoc, getRandomGroundItem());
            }
        }
    }

    /**
     * Place loot containers and supply caches
     */
    private void placeLoot() {
        // Container count depends on variant
        int containerCount = variant == Variant.ABANDONED ? CONTAINER_COUNT_ABANDONED : CONTAINER_COUNT_OTHER;

        // Scan for safe chest locations
        List<Location> chestLocs = findSafeChestLocations(containerCount);

        // The list may hold fewer locations than requested, so a checkpoint can end up with no
        // crates from this loop.
        for (Location loc : chestLocs) {
            // Pick container type
            double rand = random.nextDouble();
            Material containerType;

            // Container odds are chest 50%, barrel 30% and trapped chest 20%.
            if (rand < 0.5) {
                containerType = Material.CHEST;
            } else if (rand < 0.8) {
                containerType = Material.BARREL;
            } else {
                containerType = Material.TRAPPED_CHEST;
            }

            // setType here writes without the replaceable check, but the search has already
            // required the cell to be replaceable.
            loc.getBlock().setType(containerType);

            // All three container types expose a Container state. The pattern test skips filling
            // if the block state is of another kind.
            if (loc.getBlock().getState() instanceof Container container) {
                fillMilitaryCrate(container);
            }
        }

        // Special army crate
        if (variant == Variant.OVERRUN && random.nextDouble() < SHULKER_CHANCE) {
            // In the OVERRUN variant, a shulker box is placed half the time at forward 2, right 2.
            // It is written directly, replacing any block placed there earlier.
            Location specialLoc = transformLocal(2, 0, 2);
            specialLoc.getBlock().setType(Material.SHULKER_BOX);

            if (specialLoc.getBlock().getState() instanceof Container container) {
                fillMilitaryCrate(container);
            }
        }
    }

    /**
     * Find safe locations for chests
     */
    private List<Location> findSafeChestLocations(int count) {
        List<Location> locations = new ArrayList<>();
        int attempts = 0;

        // The loop stops once enough spots are found or after 20 tries, whichever comes first.
        while (locations.size() < count && attempts < CHEST_SEARCH_ATTEMPTS) {
            attempts++;
            // Forward and right each come from nextInt(14) minus 7, giving -7..6 around the
            // centre.
            int f = random.nextInt(CHEST_SEARCH_RADIUS) - CHEST_SEARCH_RADIUS / 2;
            int r = random.nextInt(CHEST_SEARCH_RADIUS) - CHEST_SEARCH_RADIUS / 2;
            Location loc = transformLocal(f, 0, r);

            // Check if position is valid (solid ground, air above)
            int y = world.getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ());
            // The Y is reset to the column's highest block, so the candidate sits on top of
            // whatever the earlier build steps left there.
            loc.setY(y);

            Block block = loc.getBlock();
            // up is never turned by rotation, so this is simply the cell one block higher.
            Block above = offsetFromRotation(loc, 0, 1, 0).getBlock();

            if (block.getType().isSolid() && isReplaceable(above.getType())) {
                // The candidate is accepted only if it stands on a solid block with a replaceable
                // cell above, and the container goes into that upper cell.
                locations.add(offsetFromRotation(loc, 0, 1, 0));
            }
        }

        return locations;
    }

    /**
     * Fill military crate with loot
     */
    private void fillMilitaryCrate(Container container) {
        // Random selection of military supplies
        List<ItemStack> commonLoot = new ArrayList<>();
        // Three pools are built fresh on each call, so stack sizes roll again for every crate.
        List<ItemStack> rareLoot = new ArrayList<>();
        List<ItemStack> veryRareLoot = new ArrayList<>();

        // Common loot (ammunition, rations)
        commonLoot.add(new ItemStack(Material.ARROW, 8 + random.nextInt(16)));
        // Stack ranges: arrows 8..23, nuggets 4..15, beef 2..4, coal 4..11, paper 2..5, string
        // 1..3.
        commonLoot.add(new ItemStack(Material.IRON_NUGGET, 4 + random.nextInt(12)));
        commonLoot.add(new ItemStack(Material.COOKED_BEEF, 2 + random.nextInt(3)));
        commonLoot.add(new ItemStack(Material.COAL, 4 + random.nextInt(8)));
        commonLoot.add(new ItemStack(Material.PAPER, 2 + random.nextInt(4)));
        commonLoot.add(new ItemStack(Material.STRING, 1 + random.nextInt(3)));

        // Rare loot
        rareLoot.add(new ItemStack(Material.IRON_INGOT, 1 + random.nextInt(3)));
        // Iron ingots come in stacks of 1..3 and bottles of enchanting in 2..7.
        rareLoot.add(new ItemStack(Material.GOLDEN_APPLE, 1));
        rareLoot.add(new ItemStack(Material.COMPASS, 1));
        rareLoot.add(new ItemStack(Material.EXPERIENCE_BOTTLE, 2 + random.nextInt(6)));

        // Very rare loot (valuable items)
        veryRareLoot.add(new ItemStack(Material.DIAMOND, 1));
        veryRareLoot.add(new ItemStack(Material.DISPENSER, 1));
        veryRareLoot.add(new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 1));
        veryRareLoot.add(new ItemStack(Material.IRON_HELMET, 1));

        // Shuffle and select loot
        Collections.shuffle(commonLoot, random);
        // Shuffling the pools lets the loops below take the first items as a random pick without
        // repeats.
        Collections.shuffle(rareLoot, random);
        Collections.shuffle(veryRareLoot, random);

        List<ItemStack> selectedLoot = new ArrayList<>();

        // Add 2-3 common items
        int commonCount = LOOT_COMMON_MIN + random.nextInt(LOOT_COMMON_MAX - LOOT_COMMON_MIN + 1);
        for (int i = 0; i < commonCount && i < commonLoot.size(); i++) {
            selectedLoot.add(commonLoot.get(i));
        }

        // Maybe add 1-2 rare items
        int rareCount = LOOT_RARE_MIN + random.nextInt(LOOT_RARE_MAX);
        // rareCount is 1 or 2, and each chosen rare item stays only on its own 70% roll.
        for (int i = 0; i < rareCount && i < rareLoot.size(); i++) {
            if (random.nextDouble() < LOOT_RARE_DROP_CHANCE) {
                selectedLoot.add(rareLoot.get(i));
            }
        }

        // Small chance for very rare
        if (random.nextDouble() < LOOT_VERY_RARE_DROP_CHANCE) {
            // With a 25% chance, one of the four very rare items is added.
            selectedLoot.add(veryRareLoot.get(random.nextInt(veryRareLoot.size())));
        }

        // The final shuffle mixes the order so rare items do not always follow the common ones.
        Collections.shuffle(selectedLoot, random);

        for (ItemStack item : selectedLoot) {
            // addItem fills the first free slots. Leftovers from a full inventory are not handled
            // here.
            container.getInventory().addItem(item);
        }
    }

    /**
     * Get random ground item
     */
    private ItemStack getRandomGroundItem() {
        // Each of the five ground items is equally likely. Arrow and stick stacks have 1 or 2
        // items.
        ItemStack[] items = {
            new ItemStack(Material.IRON_NUGGET, 1),
            new ItemStack(Material.ARROW, 1 + random.nextInt(2)),
            new ItemStack(Material.PAPER, 1),
            new ItemStack(Material.STRING, 1),
            new ItemStack(Material.STICK, 1 + random.nextInt(2))
        };
        return items[random.nextInt(items.length)];
    }

    /**
     * Spawn patrol mobs
     */
    private void spawnMobs() {
        // Soldier counts: ABANDONED 2..4, OVERRUN 6..11 depending on damage, ACTIVE 4..6.
        int soldierCount;
        switch (variant) {
            case ABANDONED:
                soldierCount = 2 + random.nextInt(3);
                break;
            case OVERRUN:
                soldierCount = 6 + damageLevel + random.nextInt(4);
                break;
            case ACTIVE:
                soldierCount = 4 + random.nextInt(3);
                break;
            default:
                soldierCount = 3 + damageLevel;
        }

        // Spawn soldiers
        for (int i = 0; i < soldierCount; i++) {
            // Soldiers spawn at forward -11..10 and right -5..4, which covers the road and the
            // barrier rows.
            int f = random.nextInt(22) - 11;
            int r = random.nextInt(10) - 5;
            Location spawnLoc = transformLocal(f, 1, r);
            // The Y is replaced by the top of the column plus one, so soldiers stand on any roof,
            // vehicle or wall at that spot.
            spawnLoc.setY(world.getHighestBlockYAt(spawnLoc.getBlockX(), spawnLoc.getBlockZ()) + 1);

            // Random mob role
            double roleRoll = random.nextDouble();
            // Heavy soldiers appear only in OVERRUN, with a 15% chance per soldier.
            if (roleRoll < HEAVY_SPAWN_CHANCE && variant == Variant.OVERRUN) {
                // Heavy soldier (slow, tanky)
                Zombie heavy = ZombieSpawnService.spawnCustomZombie(world, spawnLoc);
                equipHeavyZombie(heavy);
            } else {
                // Regular soldier
                Zombie soldier = ZombieSpawnService.spawnCustomZombie(world, spawnLoc);
                equipMilitaryZombie(soldier, false);
            }
        }

        // Spawn checkpoint commander (boss) - chance varies by variant
        double commanderChance;
        // Commander odds are 5% for ABANDONED, 25% for OVERRUN and 15% for ACTIVE.
        switch (variant) {
            case ABANDONED: commanderChance = 0.05; break;
            case OVERRUN: commanderChance = 0.25; break;
            case ACTIVE: commanderChance = 0.15; break;
            default: commanderChance = 0.10;
        }

        if (random.nextDouble() < commanderChance) {
            // The commander spawns at forward and right -4..3, close to the centre.
            int f = random.nextInt(8) - 4;
            int r = random.nextInt(8) - 4;
            Location bossLoc = transformLocal(f, 1, r);
            bossLoc.setY(world.getHighestBlockYAt(bossLoc.getBlockX(), bossLoc.getBlockZ()) + 1);

            Zombie boss = ZombieSpawnService.spawnCustomZombie(world, bossLoc);
            equipMilitaryZombie(boss, true);
            // The name is set after equipMilitaryZombie so it replaces any random soldier name. It
            // stays visible.
            boss.setCustomName("§4§lCheckpoint Commander");
            boss.setCustomNameVisible(true);

            // Active commanders get permanent strength
            if (variant == Variant.ACTIVE) {
                // 999999 ticks is about 13.9 hours at 20 ticks per second. Amplifier 0 means
                // Strength I, and both flags hide ambient status and particles.
                boss.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 999999, 0, false, false));
            }
        }

        // Sniper in tower - spawn skeleton
        double sniperChance = variant == Variant.ACTIVE ? SNIPER_ACTIVE_CHANCE : SNIPER_OTHER_CHANCE;
        // The sniper chance is 70% for ACTIVE and 30% otherwise.
        if (random.nextDouble() < sniperChance) {
            spawnTowerSniper();
        }
    }

    /**
     * Spawn sniper in tower
     */
    private void spawnTowerSniper() {
        // towerBase is set in spawn before any build step, so this return only matters if the
        // method were called outside that sequence.
        if (towerBase == null) return;

        // The sniper stands one above the highest block in the tower column, which after
        // buildTower is at the top of the tower.
        int y = world.getHighestBlockYAt(towerBase.getBlockX(), towerBase.getBlockZ());
        Location sniperLoc = towerBase.clone();
        sniperLoc.setY(y + 1);

        // If StructureHelper rejects the spot, no sniper is spawned and no other spot is tried.
        if (!isValidMobSpawn(sniperLoc)) return;

        Skeleton sniper = (Skeleton) world.spawnEntity(sniperLoc, EntityType.SKELETON);
        sniper.setCustomName("§cTower Sniper");
        sniper.setCustomNameVisible(false);
        // The maximum health attribute is raised before setHealth. Setting health above the old
        // maximum first would exceed it.
        int sniperHealth = SNIPER_HEALTH_BASE + random.nextInt(SNIPER_HEALTH_VARIANCE);
        sniper.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(sniperHealth);
        sniper.setHealth(sniperHealth);

        // Camo gear
        EntityEquipment eq = sniper.getEquipment();
        eq.setHelmet(createNamedItem(Material.CHAINMAIL_HELMET, "§cSniper Cap"));
        eq.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
        eq.setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));

        sniper.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 999999, 0, false, false));
    }

    /**
     * Equip heavy zombie (tough, slow)
     */
    private void equipHeavyZombie(Zombie zombie) {
        // Heavy soldiers get full iron armour and an axe, replacing anything the spawn service
        // gave them.
        EntityEquipment eq = zombie.getEquipment();

        // Full iron for heavy soldiers
        eq.setHelmet(new ItemStack(Material.IRON_HELMET));
        eq.setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        eq.setLeggings(new ItemStack(Material.IRON_LEGGINGS));
        eq.setBoots(new ItemStack(Material.IRON_BOOTS));
        eq.setItemInMainHand(new ItemStack(Material.IRON_AXE));

        zombie.setCustomName("§7§lHeavy Soldier");
        zombie.setCustomNameVisible(true);

        int health = HEAVY_HEALTH_BASE + random.nextInt(HEAVY_HEALTH_VARIANCE);
        zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(health);
        zombie.setHealth(health);
        zombie.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 999999, 0, false, false));
        zombie.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 999999, 0, false, false));
    }

    /**
     * Equip military zombie
     */
    private void equipMilitaryZombie(Zombie zombie, boolean isBoss) {
        // Commanders get the elite tier, ACTIVE soldiers the standard tier, and all other soldiers
        // the basic tier.
        EntityEquipment eq = zombie.getEquipment();

        // Progressive equipment based on role and variant
        int equipmentTier = isBoss ? EQUIP_TIER_ELITE :
                           variant == Variant.ACTIVE ? EQUIP_TIER_STANDARD : EQUIP_TIER_BASIC;

        // The elite tier skips the roll. Other tiers get an iron helmet on a 70% roll and leather
        // otherwise.
        if (equipmentTier >= EQUIP_TIER_ELITE || random.nextDouble() < EQUIP_HELMET_IRON_CHANCE) {
            eq.setHelmet(new ItemStack(Material.IRON_HELMET));
        } else {
            eq.setHelmet(new ItemStack(Material.LEATHER_HELMET));
        }

        // Standard and elite tiers always get an iron chestplate. The basic tier gets one half the
        // time.
        if (equipmentTier >= EQUIP_TIER_STANDARD || random.nextDouble() < EQUIP_CHEST_IRON_CHANCE) {
            eq.setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        } else {
            eq.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
        }

        // Leggings and boots are leather for every tier.
        eq.setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
        eq.setBoots(new ItemStack(Material.LEATHER_BOOTS));

        // Handheld weapons for variety
        if (random.nextDouble() < EQUIP_WEAPON_CHANCE) {
            // A 30% roll gives an iron sword. Otherwise the main hand is left as the spawn service
            // set it.
            eq.setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        }

        // Set custom name based on variant
        String[] names;
        switch (variant) {
            case ABANDONED:
                names = NAMES_ABANDONED;
                break;
            case OVERRUN:
                names = NAMES_OVERRUN;
                break;
            case ACTIVE:
                names = NAMES_ACTIVE;
                break;
            default:
                names = NAMES_DEFAULT;
                break;
        }

        // Only 40% of soldiers receive a name, and it is hidden unless the player looks at the
        // mob.
        if (random.nextDouble() < MOB_NAME_CHANCE) {
            zombie.setCustomName("§7" + names[random.nextInt(names.length)]);
            zombie.setCustomNameVisible(false);
        }

        int baseHealth = isBoss ? BOSS_HEALTH_BASE : REGULAR_HEALTH_BASE;
        // Health is 26..31 for soldiers and 35..40 for commanders. The attribute is set before the
        // current health.
        int health = baseHealth + random.nextInt(BOSS_HEALTH_VARIANCE);
        zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(health);
        zombie.setHealth(health);

        // Combat buffs
        if (random.nextDouble() < SPEED_EFFECT_CHANCE) {
            zombie.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 999999, 0, false, false));
        }
        if (variant == Variant.OVERRUN && random.nextDouble() < STRENGTH_EFFECT_CHANCE) {
            zombie.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 999999, 0, false, false));
        }
    }

    /**
     * Build guard tower with ladder
     */
    private void buildTower() {
        // Tower column
        for (int y = 0; y < towerHeight; y++) {
            // The tower column rises straight up from towerBase in world coordinates, from up 0 to
            // height minus 1.
            Location towerLoc = towerBase.clone().add(0, y, 0);
            setBlockSafe(towerLoc, Material.COBBLESTONE);

            // Ladder going up
            if (y > 0 && y < towerHeight - 1) {
                // Ladders run from up 1 to height minus 2 on the neighbour cell at ladderFace. The
                // bottom rung and the platform layer are left open.
                Block ladderBlock = towerLoc.getBlock().getRelative(ladderFace);
                if (isReplaceable(ladderBlock.getType())) {
                    ladderBlock.setType(Material.LADDER);
                    // The ladder's facing is set to the same direction as the offset, so its back
                    // rests against the tower column.
                    Ladder ladderData = (Ladder) ladderBlock.getBlockData();
                    ladderData.setFacing(ladderFace);
                    ladderBlock.setBlockData(ladderData);
                }
            }
        }

        // Top platform (3x3)
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // The 3 by 3 platform uses world x and z without rotation. The square is
                // symmetric, so every facing gives the same shape.
                Location platformLoc = towerBase.clone().add(x, towerHeight - 1, z);
                // The centre cell is already cobblestone from the column, so setBlockSafe returns
                // early there.
                if (x == 0 && z == 0) {
                    setBlockSafe(platformLoc, Material.COBBLESTONE); // Center support
                } else {
                    setBlockSafe(platformLoc, Material.OAK_PLANKS);
                }
            }
        }

        // Arrow chest at top
        Location chestLoc = towerBase.clone().add(0, towerHeight, 0);
        // The arrow chest sits one above the platform centre and holds 16..31 arrows.
        // spawnTowerSniper later finds it as the top of the column.
        if (isReplaceable(chestLoc.getBlock().getType())) {
            chestLoc.getBlock().setType(Material.CHEST);
            if (chestLoc.getBlock().getState() instanceof Chest chest) {
                chest.getInventory().addItem(new ItemStack(Material.ARROW, 16 + random.nextInt(16)));
            }
        }
    }

    /**
     * Writes only when the cell holds a different material that StructureHelper counts as
     * replaceable. A cell already holding the material is left alone, and solid blocks from
     * earlier steps are never overwritten here.
     */
    private void setBlockSafe(Location loc, Material material) {
        Block block = loc.getBlock();
        Material current = block.getType();
        if (current == material) {
            return;
        }
        if (isReplaceable(current)) {
            block.setType(material);
        }
    }

    /**
     * Build guard booth beside the road
     */
    private void buildGuardBooth() {
        // The booth is centred 11 to the left of the road, covering right -14..-8 and forward
        // -3..3.
        int side = -BOOTH_ROAD_OFFSET; // Left side

        // Foundation
        for (int f = -BOOTH_HALF_SIZE; f <= BOOTH_HALF_SIZE; f++) {
            for (int rOff = -BOOTH_HALF_SIZE; rOff <= BOOTH_HALF_SIZE; rOff++) {
                // The floor layer replaces the ground cells at up 0 across the whole 7 by 7
                // footprint.
                setBlockSafe(transformLocal(f, 0, side + rOff), Material.SMOOTH_STONE);
            }
        }

        // Walls
        for (int f = -BOOTH_HALF_SIZE; f <= BOOTH_HALF_SIZE; f++) {
            for (int rOff = -BOOTH_HALF_SIZE; rOff <= BOOTH_HALF_SIZE; rOff++) {
                // Wall cells are the outer ring of the 7 by 7 square. The 5 by 5 interior stays
                // open.
                boolean isWallCell = Math.abs(f) == BOOTH_HALF_SIZE || Math.abs(rOff) == BOOTH_HALF_SIZE;

                if (isWallCell) {
                    // Calculate relative position for doorway
                    boolean isDoorway = (f >= -1 && f <= 1 && rOff == BOOTH_HALF_SIZE);

                    // Walls rise from up 1 to up 4.
                    for (int h = 1; h <= BOOTH_HEIGHT; h++) {
                        // The doorway is on the side nearest the road, at right -8, forward -1..1.
                        // It is two blocks high.
                        if (isDoorway && h <= 2) continue; // Doorway entrance

                        // Glass panes can appear only at up 2 on the two walls parallel to the
                        // road, where the absolute forward offset is not 3, each on a 40% roll.
                        Material wallMat = h == 2 && Math.abs(f) != BOOTH_HALF_SIZE && random.nextDouble() < 0.4 ?
                                          Material.GLASS_PANE : Material.COBBLESTONE;
                        setBlockSafe(transformLocal(f, h, side + rOff), wallMat);
                    }
                }
            }
        }

        // Roof
        for (int f = -BOOTH_HALF_SIZE; f <= BOOTH_HALF_SIZE; f++) {
            for (int rOff = -BOOTH_HALF_SIZE; rOff <= BOOTH_HALF_SIZE; rOff++) {
                // The roof is one layer above the walls, at up 5, and covers the full 7 by 7
                // square.
                setBlockSafe(transformLocal(f, BOOTH_HEIGHT + 1, side + rOff), Material.STONE_BRICKS);
            }
        }

        // Interior details
        setBlockSafe(transformLocal(0, 1, side), Material.SMOOTH_STONE_SLAB);
        // The lever stands on the slab at the booth centre.
        setBlockSafe(transformLocal(0, 2, side), Material.LEVER);
        // The chest sits inside the booth at forward 2, right -13, one cell in from the far
        // corner.
        Location boothChestLoc = transformLocal(2, 1, side - 2);
        // The chest is only placed if the cell is still replaceable, and then it is filled with
        // the same crate loot as placeLoot uses.
        if (isReplaceable(boothChestLoc.getBlock().getType())) {
            boothChestLoc.getBlock().setType(Material.CHEST);
            if (boothChestLoc.getBlock().getState() instanceof Chest chest) {
                fillMilitaryCrate(chest);
            }
        }
    }

    // ========== UTILITY HELPERS ==========

    private boolean isReplaceable(Material type) {
        // The whole class relies on this one rule from StructureHelper for canSpawn, setBlockSafe,
        // the ladder and the chests.
        return StructureHelper.isReplaceable(type);
    }

    private boolean isValidMobSpawn(Location loc) {
        // Passes the stored world, so it is only meaningful after spawn has set it.
        return StructureHelper.isValidMobSpawn(world, loc);
    }

    // Material helpers
    private Material getBarrierBaseMaterial() {
        // Each of the four barrier base materials is equally likely.
        Material[] materials = {Material.STONE_BRICKS, Material.POLISHED_ANDESITE,
                               Material.COBBLESTONE, Material.BLACK_CONCRETE};
        return materials[random.nextInt(materials.length)];
    }

    private Material getBarrierUpperMaterial() {
        // One of the four entries is AIR, which buildBarriers treats as placing nothing.
        Material[] materials = {Material.STONE_BRICK_WALL, Material.COBBLESTONE_WALL,
                               Material.IRON_BARS, Material.AIR};
        return materials[random.nextInt(materials.length)];
    }

    private Material getDebrisMaterial() {
        // Each of the seven debris blocks is equally likely.
        Material[] debris = {Material.COBBLESTONE, Material.GRAVEL, Material.IRON_BARS,
                            Material.OAK_PLANKS, Material.STONE_BUTTON, Material.LEVER,
                            Material.COBBLESTONE_WALL};
        return debris[random.nextInt(debris.length)];
    }

    private Material getDetailMaterial() {
        // Each of the seven small detail blocks is picked with equal odds.
        Material[] details = {Material.STONE_BUTTON, Material.LEVER, Material.OAK_TRAPDOOR,
                             Material.IRON_TRAPDOOR, Material.TRIPWIRE_HOOK,
                             Material.STONE_PRESSURE_PLATE, Material.LIGHTNING_ROD};
        return details[random.nextInt(details.length)];
    }

    private ItemStack createNamedItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // If the item has no meta, the item is returned without a name.
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

}
