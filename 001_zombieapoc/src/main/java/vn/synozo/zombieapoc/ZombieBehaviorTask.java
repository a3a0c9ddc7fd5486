/*
 * Runs, as a BukkitRunnable, the periodic behaviour of the zombies the plugin tracks. Each run
 * bumps a call counter and refreshes the cached config fields every 100 calls. It then walks the
 * tracked collection, skipping dead zombies and those in unloaded chunks, and under load handles
 * half of them per call, split by UUID parity. Sun, mutation, moan, breaker and scent logic fire
 * on fixed call intervals. The special-type handlers run on every handled call, whenever the
 * zombie's persistent data carries the matching byte key.
 */
package vn.synozo.zombieapoc;

import java.util.Collection;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Openable;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Runs once per scheduler call. tickCounter counts calls of this task, not server ticks, so every
 * "every N" check below means every N calls. Over the per-tick limit a zombie is handled every other
 * call, and its checks count only those calls.
 */
public class ZombieBehaviorTask extends BukkitRunnable {

    private final ZombieApoc plugin;
    /**
     * Never reset; run() compares it against lastSunConfigLoad and derives each zombie's gating
     * count from it.
     */
    private long tickCounter = 0;

    // Config Caching (Tối ưu hiệu năng)
    private String cachedSunMode;
    /**
     * Sky light must be strictly above this, so the default 12 only reacts to sky light 13 to 15.
     */
    private int cachedSunThreshold;
    private boolean cachedSunOnlyDay;
    /**
     * Stored as a fraction: the configured percent 10.0 becomes 0.10 per sun check.
     */
    private double cachedSunHelmetDmgChance;
    /**
     * Passed straight through as the potion amplifier, where 0 is level I, so the default 1 gives
     * Slowness II.
     */
    private int cachedSunSlowLevel;
    private boolean cachedSunDmgEnabled;
    private double cachedSunDmg;

    /**
     * handleScreamer rolls against half of this, so the default 0.1 screams on about 5% of handled
     * calls.
     */
    private double cachedScreamerChance;
    private String cachedScreamerParticle;
    private int cachedScreamerParticleCount;
    /**
     * Used as the half-size of a box on every axis, so players near the corners can be farther
     * than this distance.
     */
    private int cachedScreamerRange;
    private int cachedScreamerDarknessDuration;
    private String cachedScreamerMessage;

    /**
     * Percent turned into a fraction (30.0 becomes 0.30); handleBreaker doubles it for miners,
     * giving 0.60.
     */
    private double cachedBreakerSuccessChance;
    private boolean cachedMoanEnabled;
    private double cachedMoanChance;
    private float cachedMoanVol;
    private float cachedMoanPitch;

    private boolean cachedMutationEnabled;
    /**
     * Compared against a stored age that grows by 20 per mutation check, so the default 2400 takes
     * 120 checks from age 0.
     */
    private int cachedMutationInterval;
    private boolean cachedBreakingEnabled;

    private float cachedExplosivePower;

    /**
     * Call count at the last reload; with the constructor's load, the first timed reload happens
     * on call 100.
     */
    private long lastSunConfigLoad = 0;

    public ZombieBehaviorTask(ZombieApoc plugin) {
        this.plugin = plugin;
        // Fills every cached field up front, because run() would otherwise use zero and null
        // values until call 100.
        reloadSunConfigCache();
    }

    @Override
    public void run() {
        tickCounter++;

        // Nạp lại cache cấu hình mỗi 100 lần chạy
        if (tickCounter - lastSunConfigLoad >= 100) {
            // Despite its name, this also refreshes the zombie, moan, mutation, breaker and
            // explosive values, while the per-call limit is read fresh on every run.
            reloadSunConfigCache();
            lastSunConfigLoad = tickCounter;
        }

        Collection<Zombie> allTracked = plugin.getTrackedZombies();
        if (allTracked.isEmpty()) {
            return;
        }

        // Cơ chế phân tải (Throttling)
        int maxZombiesPerTick = plugin.getZombiesConfig()
                .getInt("performance.max-zombies-per-tick", 100);

        for (Zombie zombie : allTracked) {
            // Dead or removed entries stay in the collection, but they are skipped here before any
            // lookup.
            if (zombie == null || !zombie.isValid()) continue;

            // Each zombie's own call count, which the every-2nd, 4th and 10th gates below read.
            long tick = tickCounter;
            // Nếu quá tải, chỉ xử lý 1/2 mỗi tick (xen kẽ dựa trên UUID để đều)
            if (allTracked.size() > maxZombiesPerTick) {
                // The abs() keeps the remainder at 0 or 1 so it can match tickCounter % 2; an
                // even-parity zombie is handled on calls 2, 4 and 6, which become tick 1, 2 and 3.
                if (Math.abs(zombie.getUniqueId().getLeastSignificantBits()) % 2 != tickCounter % 2) {
                    continue;
                }
                // Its handled calls are then counted on their own, so an odd zombie also meets
                // the gates below, at half the pace.
                tick = tickCounter / 2;
            }

            // Checked after throttling, so no handler touches blocks or nearby entities around a
            // zombie whose chunk is unloaded.
            if (!zombie.getLocation().isChunkLoaded()) continue;

            World world = zombie.getWorld();
            PersistentDataContainer pdc = zombie.getPersistentDataContainer();

            // --- LOGIC HIỆU ỨNG MẶT TRỜI (TÁCH BIỆT) ---
            // Chạy mỗi 2 tick
            if (tick % 2 == 0) {
                handleSunEffect(zombie, world);
            }

            // --- LOGIC TIẾN HÓA (MUTATION) ---
            if (cachedMutationEnabled && tick % 2 == 0) {
                handleMutation(zombie, pdc, world, cachedMutationInterval);
            }

            // --- LOGIC TIẾNG RÊN (MOANS) ---
            // TẤT CẢ zombie có thể rên, mỗi 10 tick
            if (cachedMoanEnabled && tick % 10 == 0) {
                // Random chance cho TẤT CẢ zombies trong tick này
                if (ThreadLocalRandom.current().nextDouble() < cachedMoanChance) {
                    // Rolled separately for each zombie, so with the default 0.1 about one zombie
                    // in ten moans on each tenth handled call.
                    world.playSound(zombie.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT, cachedMoanVol, cachedMoanPitch);
                }
            }

            // --- CÁC KỸ NĂNG ĐẶC BIỆT ---
            // Chỉ chạy nếu zombie này không bị skip bởi logic ở trên (Throttling check ở trên xử lý)

            if (pdc.has(plugin.getScreamerKey(), PersistentDataType.BYTE)) {
                // These handlers have no call gate, so each one's random chance applies per
                // handled call, and a zombie carrying several keys runs each matching handler.
                handleScreamer(zombie, world);
            }

            if (pdc.has(plugin.getSpitterKey(), PersistentDataType.BYTE)) {
                handleSpitter(zombie, world);
            }

            if (pdc.has(plugin.getChargerKey(), PersistentDataType.BYTE)) {
                handleCharger(zombie, world);
            }

            if (pdc.has(plugin.getTankKey(), PersistentDataType.BYTE)) {
                handleTank(zombie, world);
            }

            // Explosive & Assassin
            if (pdc.has(plugin.getExplosiveKey(), PersistentDataType.BYTE)) {
                handleExplosive(zombie, world);
            }

            if (pdc.has(plugin.getAssassinKey(), PersistentDataType.BYTE)) {
                handleAssassin(zombie, world);
            }

            // Breaker behavior
            if (cachedBreakingEnabled && tick % 4 == 0) {
                handleBreaker(zombie, pdc, world);
            }

            // Scent
            if (tick % 2 == 0) {
                handleScent(zombie, world);
            }
        }
    }

    // --- CẤU HÌNH CACHING ---
    private void reloadSunConfigCache() {
        // Cache Sun Effect Config
        FileConfiguration sc = plugin.getSunEffectConfig();
        cachedSunMode = sc.getString("sun-effect.mode", "burn");
        cachedSunThreshold = sc.getInt("sun-effect.light-threshold", 12);
        cachedSunOnlyDay = sc.getBoolean("sun-effect.slow-only-day", true);
        cachedSunHelmetDmgChance = sc.getDouble("sun-effect.helmet-damage-chance", 10.0) / 100.0;
        cachedSunSlowLevel = sc.getInt("sun-effect.slow-level", 1);
        cachedSunDmgEnabled = sc.getBoolean("sun-effect.damage-enabled", true);
        cachedSunDmg = sc.getDouble("sun-effect.damage", 2.0);

        // Cache Zombies Config
        FileConfiguration zc = plugin.getZombiesConfig();
        cachedScreamerChance = zc.getDouble("zombies.types.screamer.scream-chance", 0.1);
        cachedScreamerParticle = zc.getString("zombies.types.screamer.particle", "SONIC_BOOM");
        cachedScreamerParticleCount = zc.getInt("zombies.types.screamer.particle-count", 20);
        cachedScreamerRange = zc.getInt("zombies.types.screamer.scream-range", 25);
        cachedScreamerDarknessDuration = zc.getInt("zombies.types.screamer.darkness-duration", 100);
        cachedScreamerMessage = zc.getString("zombies.types.screamer.message", "&5The Screamer deafens you!");

        cachedBreakerSuccessChance = zc.getDouble("zombie-breaking.success-chance", 30.0) / 100.0;
        cachedMoanEnabled = zc.getBoolean("moans.enabled", true);
        cachedMoanChance = zc.getDouble("moans.chance", 0.1);
        cachedMoanVol = (float) zc.getDouble("moans.volume", 1.0);
        cachedMoanPitch = (float) zc.getDouble("moans.pitch", 0.5);

        cachedMutationEnabled = zc.getBoolean("mutation.enabled", true);
        cachedMutationInterval = zc.getInt("mutation.interval-ticks", 2400);
        cachedBreakingEnabled = zc.getBoolean("zombie-breaking.enabled", true);

        // Cache Explosive
        cachedExplosivePower = (float) zc.getDouble("zombies.types.explosive.power", 3.0);
    }

    // --- LOGIC MẶT TRỜI ---
    private void handleSunEffect(Zombie z, World world) {
        // Only overworld-type worlds get the sun effect.
        if (world.getEnvironment() != World.Environment.NORMAL) return;

        // Day is world time below 13000 or above 23000; time 18000 counts as night, while 23500
        // counts as day.
        boolean isDay = world.getTime() < 13000 || world.getTime() > 23000;
        // When the flag is false, both the slow and the burn mode also apply at night.
        if (cachedSunOnlyDay && !isDay) return;

        Block b = z.getLocation().getBlock();
        if (b.getLightFromSky() > cachedSunThreshold) {
            // Check Helmet
            ItemStack helmet = z.getEquipment().getHelmet();
            // Any non-air helmet fully shields the zombie, whether or not it takes wear, because
            // the branch always returns.
            if (helmet != null && helmet.getType() != Material.AIR) {
                // Giảm độ bền mũ
                // Heads and carved pumpkins have no durability, so they shield without wearing.
                if (helmet.getType().getMaxDurability() > 0 && ThreadLocalRandom.current().nextDouble() < cachedSunHelmetDmgChance) {
                    if (helmet.getItemMeta() instanceof Damageable meta) {
                        // Adds one point of wear and writes the changed meta back onto the stack
                        // before the durability check.
                        meta.setDamage(meta.getDamage() + 1);
                        helmet.setItemMeta(meta);
                        // Once wear reaches the item's maximum, the helmet is removed; an iron
                        // helmet (max 165) at 164 wear breaks on the next hit.
                        if (meta.getDamage() >= helmet.getType().getMaxDurability()) {
                            z.getEquipment().setHelmet(null);
                            world.playSound(z.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1f);
                        } else {
                            // Re-equips the stack so the changed wear is stored on the zombie.
                            z.getEquipment().setHelmet(helmet);
                        }
                    }
                }
                return;
            }

            // Apply Effects
            if ("slow".equalsIgnoreCase(cachedSunMode)) {
                z.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, cachedSunSlowLevel));
                // Slow mode puts out any fire, so the zombie only slows down in sunlight.
                z.setFireTicks(0);
            } else if ("burn".equalsIgnoreCase(cachedSunMode)) {
                // Burn mode sets fire for 60 ticks and, if enabled, also deals flat damage on
                // every sun check; any other mode string does nothing.
                z.setFireTicks(60);
                if (cachedSunDmgEnabled) {
                    z.damage(cachedSunDmg);
                }
            }
        }
    }

    // --- HELPER METHODS ---
    private void handleMutation(Zombie z, PersistentDataContainer pdc, World world, int interval) {
        // Zombies without a stored age never mutate, and their age is never started here.
        if (!pdc.has(plugin.getMutateAgeKey(), PersistentDataType.INTEGER)) return;

        int age = pdc.get(plugin.getMutateAgeKey(), PersistentDataType.INTEGER);
        // Each check adds a fixed 20, whatever time really passed between checks.
        age += 20; // Interval worth of ticks

        if (age >= interval) {
            // A missing type counts as "normal"; other types, such as tank or assassin, get no
            // next type and keep gaining age.
            String currentType = pdc.getOrDefault(plugin.getCustomTypeKey(), PersistentDataType.STRING, "normal");
            String nextType = null;

            if (currentType.equalsIgnoreCase("normal")) {
                nextType = "fast";
            } else if (currentType.equalsIgnoreCase("fast")) {
                nextType = ThreadLocalRandom.current().nextDouble() < 0.5 ? "tank" : "assassin";
            }

            if (nextType != null) {
                ZombieSpawnService.transformZombie(z, nextType);
                // Resetting to 0 makes a new fast zombie wait a whole interval again before it
                // becomes tank or assassin.
                pdc.set(plugin.getMutateAgeKey(), PersistentDataType.INTEGER, 0); // Reset

                world.spawnParticle(Particle.PORTAL, z.getLocation().add(0, 1, 0), 30, 0.5, 1, 0.5, 0.1);
                world.playSound(z.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            } else {
                pdc.set(plugin.getMutateAgeKey(), PersistentDataType.INTEGER, age);
            }
        } else {
            pdc.set(plugin.getMutateAgeKey(), PersistentDataType.INTEGER, age);
        }
    }

    private void handleScreamer(Zombie z, World world) {
        if (ThreadLocalRandom.current().nextDouble() < cachedScreamerChance / 2.0) { // Half of the configured chance
            world.playSound(z.getLocation(), Sound.ENTITY_WARDEN_ROAR, 1.5f, 0.8f);
            try {
                // The name is parsed on every scream; a bad name is logged, and the sound and
                // darkness still apply.
                Particle p = Particle.valueOf(cachedScreamerParticle);
                world.spawnParticle(p, z.getLocation().add(0, 1.5, 0), cachedScreamerParticleCount);
            } catch (Exception e) {
                plugin.getLogger().warning("Invalid particle type: " + e.getMessage());
            }

            for (Entity e : z.getNearbyEntities(cachedScreamerRange, cachedScreamerRange, cachedScreamerRange)) {
                if (e instanceof Player p) {
                    p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, cachedScreamerDarknessDuration, 0));
                    p.sendMessage(ZombieApoc.colorize(cachedScreamerMessage));
                }
            }
        }
    }

    // --- SPITTER ---
    private void handleSpitter(Zombie z, World world) {
        if (z.getTarget() instanceof Player target) {
            double d = target.getLocation().distance(z.getLocation());
            // Only fires when the player is more than 3 and less than 20 blocks away, with a 10%
            // chance per handled call.
            if (d < 20 && d > 3 && ThreadLocalRandom.current().nextDouble() < 0.1) {
                Snowball s = z.launchProjectile(Snowball.class);
                s.setCustomName("spitter_acid");
                // The name and the acid byte key mark this snowball as the spitter's acid shot.
                s.getPersistentDataContainer().set(plugin.getAcidKey(), PersistentDataType.BYTE, (byte) 1);

                // Replaces the launch velocity with a straight eye-to-eye line at 1.5 blocks per
                // tick.
                Vector v = target.getEyeLocation().toVector().subtract(z.getEyeLocation().toVector()).normalize().multiply(1.5);
                s.setVelocity(v);
            }
        }
    }

    // --- CHARGER ---
    private void handleCharger(Zombie z, World world) {
        if (z.getTarget() instanceof Player target) {
            double d = target.getLocation().distance(z.getLocation());
            if (d < 15 && d > 3 && ThreadLocalRandom.current().nextDouble() < 0.05) {
                // Y is overwritten after scaling, so the horizontal part is not rescaled; for a
                // level target it becomes a 1.5 push plus 0.5 upward.
                Vector v = target.getLocation().toVector().subtract(z.getLocation().toVector()).normalize().multiply(1.5).setY(0.5);
                z.setVelocity(v);
                world.playSound(z.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 1f, 0.5f);
                world.spawnParticle(Particle.EXPLOSION_EMITTER, z.getLocation(), 3, 0.2, 0.2, 0.2, 0.1);
            }
        }
    }

    // --- TANK ---
    private void handleTank(Zombie z, World world) {
        // Only fires while the zombie is moving sideways, with a 10% chance per call. Gravity
        // keeps a small downward velocity on a zombie standing still, so Y is left out.
        if (!z.getVelocity().setY(0).isZero() && ThreadLocalRandom.current().nextDouble() < 0.1) {
            world.playSound(z.getLocation(), Sound.ENTITY_RAVAGER_STEP, 2f, 0.5f);
            world.spawnParticle(Particle.BLOCK, z.getLocation(), 5, 0.5, 0.1, 0.5, 0.1, Material.DIRT.createBlockData());
        }
    }

    // --- BREAKER & MINER ---
    private void handleBreaker(Zombie z, PersistentDataContainer pdc, World world) {
        boolean isMiner = pdc.has(plugin.getMinerKey(), PersistentDataType.BYTE);
        // Only zombies carrying the breaker or miner key go on; a miner needs no breaker key.
        if (!pdc.has(plugin.getBreakerKey(), PersistentDataType.BYTE) && !isMiner) return;

        // Break Doors OR Miner Mining
        Block target = null;

        // Priority: Doors interactions
        for (int x = -1; x <= 1; x++) {
            // Scans a 3x3 area at foot and head height; the first openable or door-like block in
            // x, then y, then z order wins.
            for (int y = 0; y <= 1; y++) {
                for (int zOffset = -1; zOffset <= 1; zOffset++) {
                    Block b = z.getLocation().add(x, y, zOffset).getBlock();
                    if (b.getBlockData() instanceof Openable || Tag.DOORS.isTagged(b.getType()) || Tag.TRAPDOORS.isTagged(b.getType()) || Tag.FENCE_GATES.isTagged(b.getType())) {
                        target = b;
                        break;
                    }
                }
                if (target != null) break;
            }
            if (target != null) break;
        }

        // If no door, check block in front (for Miner mainly)
        if (target == null) {
            // With no door nearby, this takes the block the zombie faces within 2 blocks, which
            // may be null.
            target = z.getTargetBlockExact(2);
        }

        if (target != null) {
            boolean canBreak = plugin.getBreakableBlocks().contains(target.getType()) || (target.getBlockData() instanceof Openable);
            // Miner logic: Can break stone, cobble and obsidian
            if (isMiner && (target.getType().name().contains("STONE") || target.getType().name().contains("COBBLE") || target.getType() == Material.OBSIDIAN)) {
                // Matched by name, so any material containing STONE or COBBLE counts, such as
                // REDSTONE_ORE, GLOWSTONE or COBBLED_DEEPSLATE.
                canBreak = true;
            }

            // Two rolls are needed: this one plays the hit sound, and a second decides the break,
            // so a miner with the defaults breaks with a chance of 0.8 × 0.6 = 0.48 per check.
            if (canBreak && ThreadLocalRandom.current().nextDouble() < (isMiner ? 0.8 : plugin.getBreakChance())) {
                world.playSound(target.getLocation(), Sound.BLOCK_STONE_BREAK, 1f, 1f);

                // Miners get double the success chance
                double successChance = cachedBreakerSuccessChance;
                // If the configured chance is 50% or more, a miner's doubled chance reaches 1 and
                // every hit breaks the block.
                if (isMiner) successChance *= 2.0;

                if (ThreadLocalRandom.current().nextDouble() < successChance) {
                    // Breaks the block as if mined, so it drops its items.
                    target.breakNaturally();
                    world.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 1f, 1f);
                }
            }
        }
    }

    private void handleScent(Zombie z, World world) {
        // Only zombies with no target search, so an existing target is never replaced.
        if (z.getTarget() != null) return;

        double scanRange = ZombieConstants.AI_SCENT_SPRINT_RANGE; // Max range
        Player nearest = null;
        double minDistSq = Double.MAX_VALUE;

        // The vertical half-size is 30, half the horizontal 60.
        for (Entity e : z.getNearbyEntities(scanRange, scanRange / 2, scanRange)) {
            if (e instanceof Player p && p.getGameMode() != GameMode.CREATIVE && p.getGameMode() != GameMode.SPECTATOR) {
                double distSq = p.getLocation().distanceSquared(z.getLocation());

                // Stealth Logic: sneaking shortens, sprinting extends the detection range
                double effectiveRange = ZombieConstants.AI_SCENT_NORMAL_RANGE;
                if (p.isSneaking()) effectiveRange = ZombieConstants.AI_SCENT_SNEAK_RANGE;
                // Checked after sneaking, so a player with both flags set counts as sprinting.
                if (p.isSprinting()) effectiveRange = ZombieConstants.AI_SCENT_SPRINT_RANGE;

                // Compares squared distances: a sneaking player 20 blocks away (400 versus 225) is
                // ignored, while a walking one (400 versus 1600) is a candidate.
                if (distSq < (effectiveRange * effectiveRange) && distSq < minDistSq) {
                    minDistSq = distSq;
                    nearest = p;
                }
            }
        }

        if (nearest != null) {
            z.setTarget(nearest);
        }
    }

    private void handleExplosive(Zombie z, World world) {
        Player target = null;
        // Starts above any distance reachable in the 10-block box (the corners are about 17.3
        // away), so any player in it can be chosen.
        double minDist = 100.0;
        double searchRange = 10.0;

        for (Entity e : z.getNearbyEntities(searchRange, searchRange, searchRange)) {
            if (e instanceof Player p && p.getGameMode() != GameMode.CREATIVE && p.getGameMode() != GameMode.SPECTATOR) {
                double d = p.getLocation().distance(z.getLocation());
                if (d < minDist) {
                    minDist = d;
                    target = p;
                }
            }
        }

        if (target != null) {
            // Players between 10 blocks and the box corners are chosen but trigger nothing.
            if (minDist < 3.0) {
                // BOOM
                Location loc = z.getLocation();
                // Explodes without fire or block damage, then removes the zombie, so the explosion
                // happens at most once.
                world.createExplosion(loc, cachedExplosivePower, false, false);
                world.spawnParticle(Particle.EXPLOSION_EMITTER, loc, 10, 0.5, 0.5, 0.5, 0.1);
                z.remove(); // Remove self
            } else if (minDist < 10.0) {
                // Speed III for 40 ticks with hidden particles, given only when no speed effect is
                // already active.
                if (!z.hasPotionEffect(PotionEffectType.SPEED)) {
                    z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 2, false, false));
                }
            }
        }
    }

    private void handleAssassin(Zombie z, World world) {
        // Emits two smoke particles one block above the zombie on every handled call.
        world.spawnParticle(Particle.SMOKE, z.getLocation().add(0, 1, 0), 2, 0.2, 0.5, 0.2, 0.01);
    }
}
