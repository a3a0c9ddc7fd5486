/*
 * Assigns each zombie a persistent tier and applies that tier's stat changes. A threat score from
 * server active days and online player count picks a probability band, and a random roll picks a
 * tier within that band. Per-chunk caps can then downgrade an ABERRANT or MUTATED pick.
 * evolveZombie stores the tier name under tierKey before buffing, and that tag makes later calls
 * skip the zombie and lets getZombieTier and the chunk caps read the tier back.
 */
package vn.synozo.zombieapoc;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;

public class ZombieEvolutionService {

    private final ZombieApoc plugin;
    private final NamespacedKey tierKey;

    public ZombieEvolutionService(ZombieApoc plugin) {
        this.plugin = plugin;
        this.tierKey = new NamespacedKey(plugin, "zombie_tier");
    }

    public NamespacedKey getTierKey() {
        return tierKey;
    }

    /**
     * Each active day adds 2 and each online player adds 1.5, so 4 days and 3 players give 8 + 4.5
     * = 12.5.
     */
    public double getThreatLevel() {
        double activeDays = plugin.getServerActiveDays();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();

        // Base threat on active days (primary) and player count (secondary)
        double threat = (activeDays * 2.0) + (onlinePlayers * 1.5);

        // Return calculated threat
        return Math.max(0, threat);
    }

    public ZombieTier determineTier(Zombie zombie) {
        double threat = getThreatLevel();
        // The roll is uniform in [0, 100), so each bound below reads as a percentage. Only the top
        // band, at threat 50 and above, can give ABERRANT, and then only on the top 5%.
        double roll = ThreadLocalRandom.current().nextDouble() * 100;

        ZombieTier potentialTier;

        // With a threat of 12.5 the 10–30 band applies: a roll of 72 gives ADAPTED and a roll of
        // 95 gives MUTATED.
        if (threat < 10) {
                potentialTier = (roll < 90) ? ZombieTier.PRIMAL : ZombieTier.ADAPTED;
        } else if (threat < 30) {
                if (roll < 60)
                    potentialTier = ZombieTier.PRIMAL;
                else if (roll < 90)
                    potentialTier = ZombieTier.ADAPTED;
                else
                    potentialTier = ZombieTier.MUTATED;
        } else if (threat < 50) {
                if (roll < 40)
                    potentialTier = ZombieTier.PRIMAL;
                else if (roll < 75)
                    potentialTier = ZombieTier.ADAPTED;
                else
                    potentialTier = ZombieTier.MUTATED;
        } else {
                if (roll < 35)
                    potentialTier = ZombieTier.PRIMAL;
                else if (roll < 65)
                    potentialTier = ZombieTier.ADAPTED;
                else if (roll < 95)
                    potentialTier = ZombieTier.MUTATED;
                else
                    potentialTier = ZombieTier.ABERRANT;
        }

        // Strict Limits Check
        if (potentialTier == ZombieTier.ABERRANT) {
                // The ABERRANT check must come before the MUTATED one, so a downgraded ABERRANT is
                // also tested against the MUTATED cap and can end up ADAPTED.
                if (!canSpawnAberrant(zombie)) {
                    potentialTier = ZombieTier.MUTATED;
                }
        }

        if (potentialTier == ZombieTier.MUTATED) {
                if (!canSpawnMutated(zombie)) {
                    potentialTier = ZombieTier.ADAPTED;
                }
        }

        return potentialTier;
    }

    /**
     * The zombie being placed is skipped by UUID. Only other zombies that carry an ABERRANT tag
     * block it, so untagged zombies never count.
     */
    private boolean canSpawnAberrant(Zombie zombie) {
        // Max 1 per chunk
        Chunk chunk = zombie.getLocation().getChunk();
        for (Entity e : chunk.getEntities()) {
                if (e instanceof Zombie && !e.getUniqueId().equals(zombie.getUniqueId())) {
                    if (isTier((Zombie) e, ZombieTier.ABERRANT))
                        return false;
                }
        }
        return true;
    }

    private boolean canSpawnMutated(Zombie zombie) {
        // Max 1 per chunk
        Chunk chunk = zombie.getLocation().getChunk();
        int count = 0;
        for (Entity e : chunk.getEntities()) {
                if (e instanceof Zombie && !e.getUniqueId().equals(zombie.getUniqueId())) {
                    if (isTier((Zombie) e, ZombieTier.MUTATED)) {
                        count++;
                    }
                }
        }
        // Any single other MUTATED zombie already in the chunk makes the count reach 1 and blocks
        // another.
        return count < 1;
    }

    private boolean isTier(Zombie z, ZombieTier tier) {
        String tierName = z.getPersistentDataContainer().get(tierKey, PersistentDataType.STRING);
        return tierName != null && tierName.equals(tier.name());
    }

    /**
     * The tier tag is written before any buff, so a zombie is evolved at most once until that tag
     * is removed. Callers must set base max health first, because the tier multiplies whatever
     * base is present.
     */
    public void evolveZombie(Zombie zombie) {
        // Skip if already has tier
        if (zombie.getPersistentDataContainer().has(tierKey, PersistentDataType.STRING)) {
                return;
        }

        ZombieTier tier = determineTier(zombie);

        // Save Tier
        zombie.getPersistentDataContainer().set(tierKey, PersistentDataType.STRING, tier.name());

        // 1. Max Health
        AttributeInstance health = zombie.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (health != null) {
                double baseHealth = health.getBaseValue();
                // Health scales the current base: with MUTATED (1.5) a base of 30 becomes 45.
                // Current health is then filled to match.
                double newHealth = baseHealth * tier.getHealthMultiplier();
                health.setBaseValue(newHealth);
                zombie.setHealth(newHealth);
        }

        // 2. Speed
        AttributeInstance speed = zombie.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (speed != null) {
                // Apply bonus to base
                double bonus = tier.getSpeedBonus();
                // The bonus is added rather than set, so taking a tier off means subtracting its
                // bonus again.
                speed.setBaseValue(speed.getBaseValue() + bonus);
        }

        // 3. Knockback Resistance
        AttributeInstance kbResist = zombie.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
        if (kbResist != null) {
                // The value is overwritten, so PRIMAL and ADAPTED reset knockback resistance to 0.
                kbResist.setBaseValue(tier.getKnockbackResistance());
        }

        // 4. Visuals (Prefix)
        String currentName = zombie.getCustomName();
        if (currentName == null) {
                currentName = "Zombie";
        }
        // Only non-primal tiers get a visible prefix
        if (tier != ZombieTier.PRIMAL) {
                zombie.setCustomName(tier.getPrefix() + " " + currentName);
                zombie.setCustomNameVisible(true);
        }

        // 5. Aberrant Special
        if (tier == ZombieTier.ABERRANT) {
                // Log aberrant spawns to the console
                plugin.getLogger()
                                .info("ABERRANT Zombie spawned at " + zombie.getLocation().getBlockX() + ","
                                                + zombie.getLocation().getBlockY() + "," + zombie.getLocation().getBlockZ());
        }
    }

    /**
     * Untagged zombies and tags that match no constant both read as PRIMAL, whose speed bonus is
     * 0.
     */
    public ZombieTier getZombieTier(Zombie zombie) {
        String tierName = zombie.getPersistentDataContainer().get(tierKey, PersistentDataType.STRING);
        if (tierName == null)
                return ZombieTier.PRIMAL; // Default
        try {
                return ZombieTier.valueOf(tierName);
        } catch (IllegalArgumentException e) {
                return ZombieTier.PRIMAL;
        }
    }
}
