/*
 * Periodically applies per-player status effects stored in persistent data. Infection points drift
 * up and down and drive blindness, eerie sounds, strength and nausea; a bleeding flag drains
 * health toward a floor; tagged goggles grant night vision. loadConfig caches the infection and
 * bleed-damage settings, and must be called again for edits to those keys to take effect. Decay
 * settings are reread on every run. Bleeding is rate limited by wall-clock time through a
 * per-player timestamp map, not by how often the task runs.
 */
package vn.synozo.zombieapoc;

import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Repeating task for player-status effects:
 * - Passive infection spread
 * - Goggle night vision
 * - Bleeding combat ticks (PERF: cached damage value)
 * - Amplified infection effects at high levels
 */
public class PlayerStatusTask extends BukkitRunnable {

    private final ZombieApoc plugin;
    private final Random random = new Random();

    private double infectionChance;
    private double infectionDamage;
    private double cachedBleedDamage; // PERF: read once from zombies.yml
    private long tickCount = 0;
    /**
     * Holds the last bleed tick per player in epoch ms. A missing entry reads as 0, so a newly
     * bleeding player is hurt on the first run.
     */
    private final java.util.Map<UUID, Long> lastBleedMillis = new java.util.HashMap<>();

    public PlayerStatusTask(ZombieApoc plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        FileConfiguration config = plugin.getMechanicsConfig();
        infectionChance = config.getDouble("player-infection.chance", 0.1);
        infectionDamage = config.getDouble("player-infection.damage-per-interval", 1.0);
        // PERF: cache bleeding damage to avoid getZombiesConfig() lookup per-player per-tick
        cachedBleedDamage = plugin.getZombiesConfig().getDouble("bleeding.damage-per-interval", 1.0);
    }

    @Override
    public void run() {
        tickCount++;
        long now = System.currentTimeMillis();
        boolean infectionEnabled = plugin.getPluginConfig().getBoolean("infection.enabled", true);

        // Purge offline players from the map to prevent memory leak
        lastBleedMillis.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);

        for (Player p : Bukkit.getOnlinePlayers()) {
            PersistentDataContainer pdc = p.getPersistentDataContainer();

            // === 1. Passive Infection Spread ===
            if (infectionEnabled && pdc.has(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER)) {
                int points = pdc.get(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER);

                // Gain and decay are rolled independently in the same run, so points can rise and
                // fall by one in a single pass. The gain stops at 100.
                if (points < 100 && random.nextDouble() < infectionChance) {
                    points++;
                    pdc.set(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, points);
                }

                // Natural decay, faster inside a campfire safe zone
                if (points > 0 && plugin.getMechanicsConfig().getBoolean("infection.natural-decay.enabled", true)) {
                    double decayChance = plugin.getMechanicsConfig().getDouble("infection.natural-decay.chance-per-second", 0.033);
                    // Health as a fraction of max health; for example, 9 of 20 gives 0.45, which
                    // is below 0.5 and blocks decay.
                    double healthPct = p.getHealth() / p.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue();
                    
                    boolean inSafe = plugin.getCampfireManager() != null && plugin.getCampfireManager().isInsideSafeZone(p.getLocation());

                    if (inSafe) {
                        // For example, the default 0.033 becomes 0.099 per run inside a campfire
                        // zone.
                        decayChance *= 3.0; // Faster healing inside a safe zone
                    }

                    if (healthPct < 0.5) {
                        decayChance = 0; // Cannot heal if injured
                    }

                    if (random.nextDouble() < decayChance) {
                        points = Math.max(0, points - 1);
                        pdc.set(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, points);
                    }
                }

                // Hallucinations: Screen Blur and Auditory Ghosts
                if (points >= 20 && random.nextDouble() < 0.05) {
                    p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0, false, false, false));
                }
                if (points >= 40 && random.nextDouble() < 0.05) {
                    p.playSound(p.getLocation(), Sound.ENTITY_GHAST_WARN, 0.5f, 0.5f);
                    p.playSound(p.getLocation(), Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, 0.3f, 0.1f);
                }

                // Amplified effects when fully infected
                if (points >= 100) {
                    // Strength + Nausea + random swings
                    p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 40, 1, false, false, true));
                    p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 0, false, false, false));

                    // Occasional involuntary swing
                    if (random.nextDouble() < 0.1) {
                        p.swingMainHand(); // Visual effect of zombie rage
                    }
                }
            }

            // === 2. Bleeding Combat Tick (PERF: using cached damage + rate limiting) ===
            UUID playerId = p.getUniqueId();
            if (pdc.has(plugin.getBleedingKey(), PersistentDataType.INTEGER)) {
                long lastTick = lastBleedMillis.getOrDefault(playerId, 0L);
                if (now - lastTick >= 2000L) { // At most once every 2 seconds
                    // Health never drops below 2.0: at 3.0 health with 1.5 damage, the result is
                    // max(2.0, 1.5) = 2.0. At or below 2.0, only the floor message is sent.
                    if (p.getHealth() > 2.0) {
                        double newHealth = Math.max(2.0, p.getHealth() - cachedBleedDamage);
                        p.setHealth(newHealth);
                        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.7f, 0.9f);
                        p.sendMessage(plugin.getMessage("bleeding_damage"));
                    } else {
                        p.sendMessage(plugin.getMessage("bleeding_floor"));
                    }
                    // The timestamp is updated in both branches, so the floor message is also
                    // limited to once every 2 seconds.
                    lastBleedMillis.put(playerId, now);
                }
            } else {
                // Clearing the entry when the flag is gone means the next bleed starts at once
                // instead of waiting out an old timestamp.
                lastBleedMillis.remove(playerId);
            }

            // === 3. Goggle Night Vision ===
            org.bukkit.inventory.ItemStack helm = p.getInventory().getHelmet();
            if (helm != null && helm.hasItemMeta() && helm.getItemMeta().getPersistentDataContainer().has(plugin.getGogglesKey(), PersistentDataType.BYTE)) {
                // The 220-tick effect is reapplied on every run while the goggles are worn, so it
                // stays active as long as they are on.
                p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 220, 0, false, false));
            }
        }
    }
}
