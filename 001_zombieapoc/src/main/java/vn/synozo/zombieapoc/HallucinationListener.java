/*
 * Turns entities tagged with a byte under the "hallucination" key into harmless illusions: they
 * take no damage, deal none, and pursue only the player whose UUID is stored under
 * "hallucination_target". A direct hit from a player removes the illusion and plays sound,
 * particles and a message that only that player receives.
 */
package vn.synozo.zombieapoc;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.persistence.PersistentDataType;

public class HallucinationListener implements Listener {
    private final ZombieApoc plugin;
    private final NamespacedKey halluKey;

    public HallucinationListener(ZombieApoc plugin) {
        this.plugin = plugin;
        this.halluKey = new NamespacedKey(plugin, "hallucination");
    }

    private boolean isHallucination(LivingEntity entity) {
        return entity.getPersistentDataContainer().has(halluKey, PersistentDataType.BYTE);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (!isHallucination(entity)) return;

        // Illusions are invincible
        event.setCancelled(true);

        // The damage handler also receives entity-caused damage, so this instanceof check singles
        // out hits whose damager is a player. A projectile's damager is the projectile itself, so
        // shots do not dispel the illusion.
        if (event instanceof EntityDamageByEntityEvent damageEvent && damageEvent.getDamager() instanceof Player p) {
            // Realize it's fake
            entity.remove();
            p.playSound(entity.getLocation(), Sound.ENTITY_GHAST_SCREAM, 0.5f, 2.0f);
            p.spawnParticle(Particle.SQUID_INK, entity.getLocation(), 20, 0.5, 1, 0.5, 0.1);
            p.sendMessage("§8§oIt wasn't real...");
        }
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof LivingEntity entity)) return;
        if (!isHallucination(entity)) return;

        // Illusions cannot deal damage (Cancel the outgoing damage event)
        event.setCancelled(true);
    }

    @EventHandler
    public void onTarget(EntityTargetEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (!isHallucination(entity)) return;

        // Illusions can only target their summoner
        if (event.getTarget() instanceof Player p) {
            // With no stored target UUID, any player may be targeted. Otherwise only the recorded
            // player is allowed, and every non-player target is cancelled below.
            String targetUUID = entity.getPersistentDataContainer().get(new NamespacedKey(plugin, "hallucination_target"), PersistentDataType.STRING);
            if (targetUUID != null && !p.getUniqueId().toString().equals(targetUUID)) {
                event.setCancelled(true);
            }
        } else {
            event.setCancelled(true);
        }
    }
}
