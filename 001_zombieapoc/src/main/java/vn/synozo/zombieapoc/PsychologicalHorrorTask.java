/*
 * Runs a sanity mechanic for survival and adventure players. A repeating task raises or lowers
 * each player's sanity from light, time of day, health, infection, campfire safe zones and nearby
 * entities. Below set thresholds it plays fake sounds, chat lines and titles, and spawns
 * short-lived zombie or villager hallucinations that chase their target. Sanity is held in memory
 * in playerSanity and written back to the plugin on quit, and whenever it moves more than 0.1 from
 * the stored value. As a listener, the object loads sanity on join, saves and cleans up on quit,
 * and drops the boss bar on world change; removeBossBars tears down bars, cached sanity and every
 * live hallucination.
 */
package vn.synozo.zombieapoc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class PsychologicalHorrorTask extends BukkitRunnable implements Listener {
    private final ZombieApoc plugin;
    private final Random random = new Random();
    /**
     * Earliest time, in epoch milliseconds, at which the next whisper may fire. A missing entry
     * means 0, so a player's first check is always allowed.
     */
    private final Map<UUID, Long> nextWhisperTime = new ConcurrentHashMap<>();
    /**
     * In-memory sanity per player, kept between 0 and sanityMax; this is the working value while
     * the player is online.
     */
    private final Map<UUID, Double> playerSanity = new ConcurrentHashMap<>();
    /**
     * Created lazily by updateBossBar. A bar is removed on quit and on world change, and a new one
     * is built at the next significant sanity change.
     */
    private final Map<UUID, org.bukkit.boss.BossBar> sanityBars = new ConcurrentHashMap<>();

    // Hallucination Tracking
    private static class HallucinationData {
        /**
         * The spawned entity, the one player it haunts, and its spawn time, against which
         * HALLUCINATION_LIFETIME is measured.
         */
        LivingEntity entity;
        Player target;
        long creationTime;

        public HallucinationData(LivingEntity entity, Player target) {
            this.entity = entity;
            this.target = target;
            this.creationTime = System.currentTimeMillis();
        }
    }

    /**
     * Keyed by the hallucination entity's UUID, not the player's, so per-player counts are found
     * by scanning each entry's target.
     */
    private final Map<UUID, HallucinationData> activeHallucinations = new ConcurrentHashMap<>();
    /**
     * Per-player end of the spawn cooldown in epoch milliseconds; it is armed only after a spawn.
     */
    private final Map<UUID, Long> nextHallucinationTime = new ConcurrentHashMap<>();
    private static final int MAX_HALLUCINATIONS_PER_PLAYER = 2;
    private static final long HALLUCINATION_LIFETIME = 5000L; // 5 seconds
    /**
     * Counts only the run calls that pass the enabled check. It freezes while the feature is
     * disabled, so the 5 and 20 cadences resume where they stopped.
     */
    private long tickCounter = 0;

    // Config values
    private double sanityMax;
    /**
     * The amount gained or lost per main update for darkness or bright light. The multipliers
     * below scale it, and a multiplier of 1.0 adds nothing.
     */
    private double sanityDrainBase;
    private double nightMultiplier;
    private double infectedMultiplier;
    private double lowHealthMultiplier;
    private double nearbyZombiesMultiplier;
    /**
     * Given in seconds. whisperCooldown needs interval-max to be at least interval-min, because
     * Random.nextInt rejects a bound below 1.
     */
    private int whisperIntervalMin;
    private int whisperIntervalMax;
    private double hallucinationChance;
    private List<String> whisperPhrases;

    /**
     * Seeds playerSanity for players who are already online. Without this they would read as
     * sanityMax until their next join.
     */
    public PsychologicalHorrorTask(ZombieApoc plugin) {
        this.plugin = plugin;
        loadConfig();

        // Load sanity for online players (reload support)
        for (Player p : Bukkit.getOnlinePlayers()) {
            double saved = plugin.getSanity(p);
            playerSanity.put(p.getUniqueId(), saved);
        }
    }

    private void loadConfig() {
        FileConfiguration config = plugin.getMechanicsConfig();
        sanityMax = config.getDouble("psychological-horror.sanity.max", 100.0);
        sanityDrainBase = config.getDouble("psychological-horror.sanity.drain-per-second", 0.05);
        nightMultiplier = config.getDouble("psychological-horror.sanity.multipliers.night", 2.0);
        infectedMultiplier = config.getDouble("psychological-horror.sanity.multipliers.infected", 1.5);
        lowHealthMultiplier = config.getDouble("psychological-horror.sanity.multipliers.low-health", 3.0);
        nearbyZombiesMultiplier = config.getDouble("psychological-horror.sanity.multipliers.nearby-zombies", 2.0);

        whisperIntervalMin = config.getInt("psychological-horror.whispers.interval-min", 30);
        whisperIntervalMax = config.getInt("psychological-horror.whispers.interval-max", 120);
        hallucinationChance = config.getDouble("psychological-horror.hallucination-chance", 0.1);

        // The phrase list key is suffixed with the plugin's language setting, default vi. A
        // missing or empty list falls back to phrases-en; if that is also empty, handleWhispers
        // skips chat whispers.
        String lang = plugin.getPluginConfig().getString("language", "vi");
        this.whisperPhrases = config.getStringList("psychological-horror.whispers.phrases-" + lang);
        if (this.whisperPhrases == null || this.whisperPhrases.isEmpty()) {
            this.whisperPhrases = config.getStringList("psychological-horror.whispers.phrases-en");
        }
    }

    /**
     * Does not save sanity: the in-memory values, which can differ from the stored ones by up to
     * 0.1, are dropped with the bars. Hallucination entities are removed from the world so none
     * outlive the task; the whisper and hallucination cooldown maps are kept.
     */
    public void removeBossBars() {
        for (org.bukkit.boss.BossBar bar : sanityBars.values()) {
            bar.removeAll();
        }
        sanityBars.clear();
        playerSanity.clear();
        // Clean up hallucinations
        for (HallucinationData data : activeHallucinations.values()) {
            if (data.entity.isValid()) {
                data.entity.remove();
            }
        }
        activeHallucinations.clear();
    }

    @EventHandler
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // Load sanity from file
        double savedSanity = plugin.getSanity(p);
        playerSanity.put(p.getUniqueId(), savedSanity);

        // Hide existing hallucinations from the joining player
        for (HallucinationData data : activeHallucinations.values()) {
            // Hallucinations are hidden from every joiner whatever the private-only setting. A
            // joiner is never a target, because quitting removes that player's hallucinations.
            if (data.entity.isValid()) {
                p.hideEntity(plugin, data.entity);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Save sanity before removing
        if (playerSanity.containsKey(uuid)) {
            plugin.setSanity(event.getPlayer(), playerSanity.get(uuid));
        }

        if (sanityBars.containsKey(uuid)) {
            sanityBars.get(uuid).removeAll();
            sanityBars.remove(uuid);
        }
        playerSanity.remove(uuid);

        // Remove hallucinations targeting this player
        Iterator<HallucinationData> it = activeHallucinations.values().iterator();
        // The iterator's remove deletes entries from the ConcurrentHashMap view while walking it.
        while (it.hasNext()) {
            HallucinationData data = it.next();
            if (data.target.getUniqueId().equals(uuid)) {
                if (data.entity.isValid())
                    data.entity.remove();
                it.remove();
            }
        }
    }

    /**
     * Only the bar is removed. Sanity stays cached, and updateBossBar builds a fresh bar at the
     * next change larger than 0.1.
     */
    @EventHandler
    public void onPlayerChangedWorld(org.bukkit.event.player.PlayerChangedWorldEvent event) {
        Player p = event.getPlayer();
        if (sanityBars.containsKey(p.getUniqueId())) {
            sanityBars.get(p.getUniqueId()).removeAll();
            sanityBars.remove(p.getUniqueId());
        }
    }

    @Override
    public void run() {
        // Read from config on every call rather than cached in loadConfig like the other settings.
        if (!plugin.getMechanicsConfig().getBoolean("psychological-horror.enabled", true))
            return;
        tickCounter++;
        long now = System.currentTimeMillis();

        // Handle hallucination logic every 5 ticks (fast updates)
        if (tickCounter % 5 == 0) {
            updateHallucinations(now);
        }

        // Main logic every 20 ticks
        if (tickCounter % 20 != 0)
            return;

        // Creative and spectator players are skipped entirely: their sanity is neither changed nor
        // saved here, and they get no whispers or hallucinations.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getGameMode() != GameMode.SURVIVAL && p.getGameMode() != GameMode.ADVENTURE)
                continue;

            // 1. Update Sanity
            updateSanity(p);
            // updateSanity has just put the player's value in the map; a missing one would count
            // as the configured max.
            double sanity = playerSanity.getOrDefault(p.getUniqueId(), sanityMax);

            // 2. Whispers & Audio Hallucinations
            if (sanity < 50.0) {
                // Whispers start below 50. handleWhispers adds phantom steps below 40 and fake
                // server messages below 30.
                handleWhispers(p, now, sanity);
            }

            // 3. Hallucinations (Visuals)
            if (sanity < 30.0 && now > nextHallucinationTime.getOrDefault(p.getUniqueId(), 0L)) {
                // Count active hallucinations for player
                long activeCount = activeHallucinations.values().stream()
                        .filter(h -> h.target.getUniqueId().equals(p.getUniqueId()))
                        .count();

                // The hallucination-chance roll happens once per second while below 30 sanity,
                // with no cooldown armed. The default 0.1 averages about 10 seconds before a spawn.
                if (activeCount < MAX_HALLUCINATIONS_PER_PLAYER && random.nextDouble() < hallucinationChance) {
                    // For example, now = 1,000,000 gives a next allowed time from 1,030,000 to
                    // 1,059,999 ms, because nextInt(30000) yields 0 to 29999.
                    spawnHallucination(p);
                    // Long cooldown between spawns: 30-60 seconds
                    nextHallucinationTime.put(p.getUniqueId(), now + (30000 + random.nextInt(30000)));
                }
            }
        }
    }

    /**
     * Each hallucination takes one of three outcomes in order. It vanishes once its target is
     * within 3 blocks; it chases while the entity is valid, the target is online and the lifetime
     * has not passed; otherwise it is removed. The proximity test comes first, so an approached
     * hallucination leaves with smoke and the mirror sound rather than the plain cloud of expiry.
     */
    private void updateHallucinations(long now) {
        if (activeHallucinations.isEmpty())
            return;

        Iterator<HallucinationData> it = activeHallucinations.values().iterator();
        while (it.hasNext()) {
            HallucinationData data = it.next();
            LivingEntity entity = data.entity;
            Player p = data.target;

            // Despawn with an effect once the player is within 3 blocks (squared distance 9)
            if (entity.isValid() && p.isOnline() && entity.getWorld().equals(p.getWorld())
                    && p.getLocation().distanceSquared(entity.getLocation()) < 9.0) {
                entity.remove();
                // The effects go through Player methods, so only the target sees and hears them.
                p.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, entity.getLocation(), 10, 0.5, 1.0, 0.5, 0);
                p.playSound(entity.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 1.0f, 0.5f);
                it.remove();
                continue;
            }

            // Chase the player while the hallucination is still alive
            if (entity.isValid() && p.isOnline() && now - data.creationTime <= HALLUCINATION_LIFETIME) {
                if (entity instanceof org.bukkit.entity.Mob mob) {
                    // Villagers follow via the pathfinder instead of a target
                    if (entity instanceof org.bukkit.entity.Villager v) {
                        // moveTo is reissued only when the villager has no current path, so a path
                        // already being walked is not restarted on every update.
                        if (v.getPathfinder().getCurrentPath() == null) {
                            v.getPathfinder().moveTo(p, 1.15); // Stroll speed
                        }
                    } else {
                        // The zombie is given the player as its attack target each update, and its
                        // own AI does the chasing.
                        mob.setTarget(p);
                    }
                } else {
                    // Fallback: Manual teleport for non-mob entities, moving slowly toward the target
                    org.bukkit.Location targetLoc = p.getLocation();
                    // Worked step: a player 4 blocks east gives direction (4,0,0), which is
                    // normalized to (1,0,0) and scaled to 0.25. The entity then moves 0.25 blocks
                    // per update and stops within 0.1 blocks, where lengthSquared falls to 0.01.
                    org.bukkit.util.Vector direction = targetLoc.toVector().subtract(entity.getLocation().toVector());

                    if (direction.lengthSquared() > 0.01) {
                        direction.normalize().multiply(0.25);

                        org.bukkit.Location newLoc = entity.getLocation().add(direction);
                        // Keep facing the player
                        newLoc.setDirection(targetLoc.toVector().subtract(newLoc.toVector()).normalize());

                        entity.teleport(newLoc);
                    }
                }

                // Visual Flair for Hallucination: 10% chance per update
                if (random.nextDouble() < 0.1) {
                    p.spawnParticle(Particle.PORTAL, entity.getLocation().add(0, 1, 0), 1);
                }
            } else {
                // Expired, invalid entity or offline player
                if (entity.isValid()) {
                    entity.remove();
                    if (p.isOnline()) {
                        p.spawnParticle(Particle.CLOUD, entity.getLocation(), 5, 0.2, 0.5, 0.2, 0);
                    }
                }
                it.remove();
            }
        }
    }

    /**
     * Computes one step of change per main update by adding independent terms, then clamps the
     * result to the range 0 to sanityMax. With default settings (base 0.05), a player at light
     * below 7, at night, alone and with no zombies loses 0.05 + 0.05 + 0.3 = 0.4. Health under 30%
     * takes 0.1 more and infection 0.025 more. Light from 7 to 12 adds no light term.
     */
    private void updateSanity(Player p) {
        double currentSanity = playerSanity.getOrDefault(p.getUniqueId(), sanityMax);
        int light = p.getLocation().getBlock().getLightLevel();
        double baseDrain = sanityDrainBase;

        // Light effect
        if (light < 7)
            currentSanity -= baseDrain;
        else if (light > 12)
            currentSanity += baseDrain;

        // Night effect
        boolean isNight = p.getWorld().getTime() >= 13000 && p.getWorld().getTime() <= 23000;
        // The multiplier minus 1 is the extra drain on top of one base amount. A night multiplier
        // of 2.0 subtracts one more base amount, and 1.0 subtracts nothing; low health and
        // infection use the same form.
        if (isNight)
            currentSanity -= baseDrain * (nightMultiplier - 1.0);

        // Low health effect
        double health = p.getHealth();
        // For example, 5 of 20 health is 0.25, under 0.3, so a multiplier of 3.0 drains two extra
        // base amounts, 0.1.
        double maxHealth = p.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue();
        if (maxHealth > 0 && (health / maxHealth) < 0.3)
            currentSanity -= baseDrain * (lowHealthMultiplier - 1.0);

        // Infection effect
        if (plugin.isInfected(p))
            currentSanity -= baseDrain * (infectedMultiplier - 1.0);

        // SAFE ZONE EFFECT (Campfire)
        if (plugin.getCampfireManager() != null && plugin.getCampfireManager().isInsideSafeZone(p.getLocation())) {
            // The 2.0 gain is fixed and not scaled by sanityDrainBase. The heart test reads the
            // value before clamping and compares it with 100, not sanityMax.
            currentSanity += 2.0; // Restore sanity quickly
            // Visual feedback for recovery
            if (currentSanity < 100.0 && random.nextDouble() < 0.2) {
                p.spawnParticle(Particle.HEART, p.getLocation().add(0, 2.0, 0), 1);
            }
        }

        // Nearby zombies and players within 15 blocks
        java.util.List<org.bukkit.entity.Entity> nearby = p.getNearbyEntities(15, 15, 15); // Cache this list
        // getNearbyEntities searches a box reaching 15 blocks along each axis, not a sphere, and
        // leaves out the player itself, so playerCount counts only others. Hallucination zombies
        // near the player are counted as zombies too.
        long zombieCount = nearby.stream().filter(e -> e instanceof org.bukkit.entity.Zombie).count();
        long playerCount = nearby.stream().filter(e -> e instanceof Player).count();

        // With the default multiplier 2.0, each zombie costs 0.06: five zombies cost 0.3, and the
        // 2.0 cap is reached at 34 zombies.
        if (zombieCount > 0)
            currentSanity -= Math.min(2.0, zombieCount * 0.3 * nearbyZombiesMultiplier * 0.1);

        // Each other player adds 0.5, and the 2.0 cap is reached at four players.
        if (playerCount > 0) {
            // Company restores sanity
            currentSanity += Math.min(2.0, playerCount * 0.5);
        } else {
            currentSanity -= 0.3; // Extra penalty for being totally alone
        }

        // Clamp
        currentSanity = Math.max(0, Math.min(sanityMax, currentSanity));

        // OPTIMIZATION: Only update if changed significantly
        // Every change is kept in memory, so small ones add up. Storage and the boss bar are only
        // touched once the value is more than 0.1 away from the stored one.
        playerSanity.put(p.getUniqueId(), currentSanity);
        // The comparison is with the plugin's stored value, so the boss bar is first created only
        // once sanity has moved more than 0.1 from it. A player whose sanity holds steady sees no
        // bar.
        double oldSanity = plugin.getSanity(p);
        if (Math.abs(currentSanity - oldSanity) > 0.1) {
            plugin.setSanity(p, currentSanity);
            updateBossBar(p, currentSanity);
        }
    }

    /**
     * Creates this player's bar on first use. Progress is the fraction of sanityMax, but the
     * colour bands use the absolute values 80, 50 and 20. For example, sanityMax 200 and sanity 90
     * give progress 0.45 and a yellow bar.
     */
    private void updateBossBar(Player p, double sanity) {
        org.bukkit.boss.BossBar bar = sanityBars.get(p.getUniqueId());
        if (bar == null) {
            bar = Bukkit.createBossBar("Sanity", org.bukkit.boss.BarColor.GREEN, org.bukkit.boss.BarStyle.SEGMENTED_10);
            bar.addPlayer(p);
            sanityBars.put(p.getUniqueId(), bar);
        }

        double newProgress = Math.max(0, Math.min(1.0, sanity / sanityMax));
        // OPTIMIZATION: Only set progress if it changed noticeably
        if (Math.abs(bar.getProgress() - newProgress) > 0.01) {
            bar.setProgress(newProgress);
        }

        org.bukkit.boss.BarColor newColor;
        if (sanity > 80)
            newColor = org.bukkit.boss.BarColor.GREEN;
        else if (sanity > 50)
            newColor = org.bukkit.boss.BarColor.YELLOW;
        else if (sanity > 20)
            newColor = org.bukkit.boss.BarColor.RED;
        else
            newColor = org.bukkit.boss.BarColor.PURPLE;

        if (bar.getColor() != newColor) {
            bar.setColor(newColor);
        }

        if (!bar.isVisible()) {
            bar.setVisible(true);
        }
    }

    /**
     * Only a fake message or the audio cue arms the cooldown, so phantom steps and plain chat
     * whispers can repeat on consecutive calls until one of those fires. A fake message returns
     * early, which skips whispers and audio for that call.
     */
    private void handleWhispers(Player p, long now, double sanity) {
        if (now < nextWhisperTime.getOrDefault(p.getUniqueId(), 0L))
            return;

        // SANITY < 40 HALLUCINATIONS (Custom Audio)
        if (sanity < 40.0) {
            // Phantom steps
            if (random.nextDouble() < 0.3) {
                // Offsets are uniform from -3 to 3 blocks on x and z at the player's height, so
                // the steps seem to come from around the player.
                Location loc = p.getLocation().add(random.nextDouble() * 6 - 3, 0, random.nextDouble() * 6 - 3);
                p.playSound(loc, Sound.BLOCK_GRASS_STEP, 1f, 1f);
                p.playSound(loc, Sound.ENTITY_ZOMBIE_STEP, 1f, 0.5f); // Deep steps
            }
        }

        // SANITY < 30 HALLUCINATIONS (Chat Spam & Fake Death)
        if (sanity < 30.0) {
            // Fake death/quit messages
            if (random.nextDouble() < 0.10) {
                // These go only to the target as chat text; they look like server notices but
                // trigger nothing else.
                String[] fakeMsgs = {
                        "§cServer stopping in 10 seconds...",
                        "§e" + p.getName() + " fell from a high place.",
                        "§e" + p.getName() + " was slain by Zombie.",
                        "§cConnection lost.",
                        "§7[Server] Saving world...",
                        "§cYou are bleeding!"
                };
                p.sendMessage(fakeMsgs[random.nextInt(fakeMsgs.length)]);
                nextWhisperTime.put(p.getUniqueId(), now + whisperCooldown());
                return;
            }
        }

        // REGULAR WHISPERS (Chat)
        // Only if not triggered above
        if (!whisperPhrases.isEmpty() && random.nextDouble() < 0.1) { // 10% chance for chat whisper
            String phrase = whisperPhrases.get(random.nextInt(whisperPhrases.size()));
            p.sendMessage("§8§o" + phrase);
        }

        // AUDIO HALLUCINATIONS
        if (random.nextDouble() < 0.10) { // Base trigger
            // The pitch is random from 0 to 2.
            p.playSound(p.getLocation(), Sound.ENTITY_GHAST_WARN, 1f, random.nextFloat() * 2.0f);

            if (sanity < 20) {
                // The title is empty and the subtitle carries the text; the timings are 10, 40 and
                // 10 ticks for fade in, stay and fade out.
                p.sendTitle("", "§4§kRUN AWAY", 10, 40, 10);
            } else if (sanity < 40) {
                p.sendMessage("§8§oDid you hear that?");
            }

            nextWhisperTime.put(p.getUniqueId(), now + whisperCooldown());
        }
    }

    /** A whisper cooldown in milliseconds, from interval-min to interval-max seconds. */
    private long whisperCooldown() {
        // With the defaults 30 and 120, nextInt(91) gives 0 to 90, so the cooldown runs from
        // 30,000 to 120,000 ms inclusive.
        return (whisperIntervalMin + random.nextInt(whisperIntervalMax - whisperIntervalMin + 1)) * 1000L;
    }

    /**
     * Spawns either a zombie named after the player or a villager named Survivor in front of the
     * player, then makes it silent and invulnerable and tags it in persistent data. It can be
     * hidden from everyone else, and it is registered for updateHallucinations. The forward vector
     * includes pitch, but only its horizontal part counts because Y is reset below. Looking level
     * keeps the full 6 to 9 blocks; looking straight down puts the spawn at the player's own x and
     * z.
     */
    private void spawnHallucination(Player p) {
        // Spawn 6-9 blocks ahead of the player
        Location loc = p.getLocation().add(p.getLocation().getDirection().multiply(6 + random.nextInt(4)));
        loc.setYaw(p.getLocation().getYaw() + 180); // Face back toward the player
        // Y is set on the top surface, so under a roof or in a cave the hallucination appears
        // above the ceiling.
        int y = p.getWorld().getHighestBlockYAt(loc);
        loc.setY(y + 1);

        LivingEntity entity;

        // 50/50 chance for Zombie vs Villager
        if (random.nextBoolean()) {
            Zombie zombie = (Zombie) p.getWorld().spawnEntity(loc, EntityType.ZOMBIE);
            zombie.setCustomName("§c" + p.getName());
            entity = zombie;
        } else {
            org.bukkit.entity.Villager villager = (org.bukkit.entity.Villager) p.getWorld().spawnEntity(loc,
                    EntityType.VILLAGER);
            villager.setCustomName("§aSurvivor"); // Friendly-sounding name for Villagers
            entity = villager;
        }

        entity.setSilent(true);
        entity.setInvulnerable(true); // Cannot be killed
        entity.setCustomNameVisible(true); // Helps identify!

        // Mark as special
        entity.getPersistentDataContainer().set(new NamespacedKey(plugin, "hallucination"),
                PersistentDataType.BYTE, (byte) 1);
        // Store target UUID to make it targeted to that player only logic
        entity.getPersistentDataContainer().set(new NamespacedKey(plugin, "hallucination_target"),
                PersistentDataType.STRING, p.getUniqueId().toString());

        // Set AI to follow
        if (entity instanceof org.bukkit.entity.Mob mob) {
            // Zombies get no setup here; they chase through setTarget in updateHallucinations.
            if (mob instanceof org.bukkit.entity.Villager villager) {
                // Villagers as "Survivors" should wander nicely
                villager.setAI(true);
                villager.getPathfinder().moveTo(p, 1.15); // Slow follow
            }
        }

        // Hide from other players if "private-only" is desired
        if (plugin.getMechanicsConfig().getBoolean("psychological-horror.hallucination.private-only", true)) {
            // Only players online at spawn time are covered here; players who join later are
            // handled by onPlayerJoin.
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.getUniqueId().equals(p.getUniqueId())) {
                    online.hideEntity(plugin, entity);
                }
            }
        }

        p.spawnParticle(Particle.LARGE_SMOKE, loc, 3, 0.5, 1, 0.5, 0);

        // Until this entry exists, the entity is neither chased nor removed by this class.
        activeHallucinations.put(entity.getUniqueId(), new HallucinationData(entity, p));
    }
}
