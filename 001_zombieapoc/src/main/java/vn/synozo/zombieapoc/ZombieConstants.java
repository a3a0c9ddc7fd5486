package vn.synozo.zombieapoc;

/**
 * Constants used in the plugin.
 */
public final class ZombieConstants {
    
    private ZombieConstants() {
        // Prevent instantiation
    }

    // ========== SCHEDULER INTERVALS (ticks: 20 ticks = 1 second) ==========
    
    /** How often to update active thinking zombies */
    public static final long TASK_ACTIVE_TIME_PERIOD = 20L;
    
    /** How often to update zombie behaviors (sun effect, etc.) */
    public static final long TASK_BEHAVIOR_PERIOD = 10L;
    
    /** How often to check player statuses (bleeding, etc.) */
    public static final long TASK_PLAYER_STATUS_PERIOD = 20L;
    
    /** How often to check world events (blood moon, etc.) */
    public static final long TASK_WORLD_EVENT_PERIOD = 100L;
    
    /** How often the horror task runs */
    public static final long TASK_HORROR_PERIOD = 1L;

    // ========== ZOMBIE SPAWN RATE STAGES ==========
    
    /** Phase 1 spawn rate */
    public static final double SPAWN_RATE_PHASE_1 = 0.40;
    
    /** Phase 2 spawn rate */
    public static final double SPAWN_RATE_PHASE_2 = 0.70;
    
    /** Phase 3 spawn rate */
    public static final double SPAWN_RATE_PHASE_3 = 0.90;
    
    /** Phase 4 spawn rate */
    public static final double SPAWN_RATE_PHASE_4 = 1.00;

    // ========== DIFFICULTY SCALING ==========
    
    /** Phase 1 difficulty multiplier */
    public static final double DIFFICULTY_PHASE_1 = 0.8;
    
    /** Phase 2 difficulty */
    public static final double DIFFICULTY_PHASE_2 = 1.0;
    
    /** Phase 3 difficulty */
    public static final double DIFFICULTY_PHASE_3 = 1.2;
    
    /** Phase 4 difficulty (for high days) */
    public static final double DIFFICULTY_PHASE_4 = 1.5;

    /** How much the difficulty scales per day. */
    public static final double DIFFICULTY_INCREMENT = 0.02;
    
    /** The maximum possible difficulty multiplier. */
    public static final double MAX_DIFFICULTY_MULTIPLIER = 3.0;

    /** First day threshold for difficulty scaling */
    public static final double DAY_THRESHOLD_PHASE_1 = 5.0;
    
    /** Second day threshold */
    public static final double DAY_THRESHOLD_PHASE_2 = 15.0;
    
    /** Third day threshold */
    public static final double DAY_THRESHOLD_PHASE_3 = 30.0;
    
    /** Fourth day threshold (end-game scaling) */
    public static final double DAY_THRESHOLD_PHASE_4 = 50.0;

    // ========== AI & BEHAVIOR ==========

    /** Day on which zombies learn to run at players */
    public static final double EVOLUTION_RUNNING_DAY = 6.0;

    /** Day on which zombies learn to break blocks */
    public static final double EVOLUTION_BREAKING_DAY = 11.0;

    /** Day on which swarm behaviour starts */
    public static final double EVOLUTION_SWARM_DAY = 20.0;

    /** Distance check for Stalker teleportation to player */
    public static final double STALKER_TELEPORT_RANGE = 50.0;
    
    /** Squared version of STALKER_TELEPORT_RANGE for performance */
    public static final double STALKER_TELEPORT_RANGE_SQ = STALKER_TELEPORT_RANGE * STALKER_TELEPORT_RANGE;
    
    /** The distance stalkers teleport behind a player */
    public static final int STALKER_TELEPORT_DISTANCE = 4;

    // ========== ZOMBIE TYPE MODIFIERS ==========

    /** Follow range for Swarm zombies */
    public static final double SWARM_FOLLOW_RANGE = 64.0;
    
    /** Probability (0.0-1.0) of a Swarm reinforcement */
    public static final double SWARM_REINFORCEMENT_CHANCE = 0.5;
    
    /** Knockback resistance of Swarm zombies */
    public static final double SWARM_KNOCKBACK_RESISTANCE = 0.3;

    // ========== HEALTH & PERFORMANCE LIMITS ==========

    /** Base vanilla zombie health for scaling reference */
    public static final double BASE_ZOMBIE_HEALTH = 20.0;
    
    /** Maximum allowed vanilla speed level for safety */
    public static final int MAX_SPEED_LEVEL = 20;
    
    /** Maximum allowed vanilla strength level for safety */
    public static final int MAX_STRENGTH_LEVEL = 10;
    
    /** Maximum allowed vanilla slowness level for safety */
    public static final int MAX_SLOWNESS_LEVEL = 10;

    /** Smallest health multiplier a zombie type can use */
    public static final double MIN_HEALTH_MULTI = 0.1;
    
    /** Largest health multiplier a zombie type can use */
    public static final double MAX_HEALTH_MULTI = 10.0;

    // ========== TIME CONVERSION ==========

    /** Seconds in one Minecraft day (20 real-world minutes). */
    public static final int SECONDS_PER_MC_DAY = 1200;

    // ========== MESSAGE COLORS ==========

    public static final String COLOR_PREFIX = "&c[ZombieApoc] &r";
    /**
     * These are & colour codes: &c red, &a green, &e yellow, &7 gray. The prefix ends with &r to
     * reset formatting.
     */
    public static final String COLOR_ERROR = "&c";
    public static final String COLOR_SUCCESS = "&a";
    public static final String COLOR_WARNING = "&e";
    public static final String COLOR_INFO = "&7";

    // ========== ADVANCED AI SETTINGS ==========

    public static final double AI_FOLLOW_RANGE = 40.0;
    /**
     * Smaller than the sneaking scent range of 15.
     */
    public static final double AI_SNEAK_DETECT_RANGE = 7.0;
    /**
     * handleScent in ZombieBehaviorTask reads these three: the sprint range is also its search box.
     */
    public static final double AI_SCENT_SPRINT_RANGE = 60.0;
    public static final double AI_SCENT_NORMAL_RANGE = 40.0;
    public static final double AI_SCENT_SNEAK_RANGE = 15.0;
    public static final double AI_HIVE_MIND_RADIUS = 15.0;
    /**
     * Ordered by loudness: block break 20, then shooting 30, then explosion 50.
     */
    public static final double AI_NOISE_BLOCK_BREAK = 20.0;
    public static final double AI_NOISE_SHOOT = 30.0;
    public static final double AI_NOISE_EXPLOSION = 50.0;

    // ========== BLEEDING MECHANICS ==========

    public static final double BLEED_BASE_CHANCE = 0.30;
    public static final double BLEED_ARMOR_REDUCTION = 0.04;
    public static final double BLEED_DAMAGE = 1.0;

    // ========== DAY SCALING ==========
    
    // Health multiplier maximum scale
    public static final double DAY_SCALE_MAX_HEALTH = 3.0;
    
    // Speed multiplier maximum scale
    public static final double DAY_SCALE_MAX_SPEED = 2.0;
    
    // Maximum spawn rate multiplier
    public static final int DAY_SCALE_MAX_SPAWN = 5;
}
