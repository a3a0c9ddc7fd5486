/*
 * Gives tagged zombies two abilities. A screamer, when damaged, may blind nearby players and call
 * two or three minions. A feign-death zombie survives its first lethal hit by playing dead, then
 * revives a few seconds later. Ability tags and per-ability cooldown timestamps live in each
 * zombie's persistent data, so they stay with the entity.
 */
package vn.synozo.zombieapoc;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class SpecialZombieListener implements Listener {
    private final ZombieApoc plugin;
    private final Random random = new Random();
    private final NamespacedKey cooldownKey;
    private final Map<String, NamespacedKey> abilityCdKeys = new HashMap<>();

    public SpecialZombieListener(ZombieApoc plugin) {
        this.plugin = plugin;
        this.cooldownKey = new NamespacedKey(plugin, "ability_cooldown");
    }

    /**
     * Returns true and records now as the last use when the cooldown has passed or was never set,
     * so a true result also starts the next cooldown. For example, a 30000 ms cooldown with the
     * last use 10 s ago gives false and leaves the timestamp unchanged.
     */
    private boolean isAbilityReady(Zombie z, String abilityId, long cooldownMillis) {
        PersistentDataContainer pdc = z.getPersistentDataContainer();
        NamespacedKey key = abilityCdKeys.computeIfAbsent("cd_" + abilityId, k -> new NamespacedKey(plugin, k));
        if (pdc.has(key, PersistentDataType.LONG)) {
            long lastUse = pdc.get(key, PersistentDataType.LONG);
            if (System.currentTimeMillis() - lastUse < cooldownMillis)
                return false;
        }
        pdc.set(key, PersistentDataType.LONG, System.currentTimeMillis());
        return true;
    }

    @EventHandler
    public void onScreamerHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Zombie screamer))
            return;

        PersistentDataContainer pdc = screamer.getPersistentDataContainer();
        if (!pdc.has(plugin.getScreamerKey(), PersistentDataType.BYTE))
            return;

        // Ability 1: Scream for help
        if (random.nextDouble() < 0.20 && isAbilityReady(screamer, "scream", 30000)) {
            // The 20% roll is tested first and && short-circuits, so a failed roll does not use up
            // the cooldown.
            scream(screamer);
        }
    }

    private void scream(Zombie screamer) {
        screamer.getWorld().playSound(screamer.getLocation(), Sound.ENTITY_ENDERMAN_SCREAM, 1.5f, 0.5f);
        screamer.getWorld().spawnParticle(Particle.SCULK_SOUL, screamer.getLocation().add(0, 1.5, 0), 20, 0.5, 0.5,
                0.5, 0.1);

        // Blind and Darkness nearby players
        for (Player p : screamer.getWorld().getPlayers()) {
            // A squared distance of 256 is a 16-block radius, checked only for players in the
            // screamer's world. The effects last 60 ticks, with particles hidden and the icon
            // shown.
            if (p.getLocation().distanceSquared(screamer.getLocation()) < 256) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0, false, false, true));
                p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 60, 0, false, false, true));
                p.sendMessage("§c§lSCREAMER called for help!");
            }
        }

        // Spawn minions
        int count = 2 + random.nextInt(2);
        // 2 + nextInt(2) gives two or three minions, each offset -3 to 3 on x and z and placed on
        // the highest block there.
        for (int i = 0; i < count; i++) {
            Location spawnLoc = screamer.getLocation().add(random.nextInt(7) - 3, 0, random.nextInt(7) - 3);
            // Ensure safe spawn
            spawnLoc.setY(screamer.getWorld().getHighestBlockYAt(spawnLoc) + 1);

            Zombie z = (Zombie) screamer.getWorld().spawnEntity(spawnLoc, EntityType.ZOMBIE);
            ZombieSpawnService.transformZombie(z, random.nextBoolean() ? "normal" : "fast");
        }
    }

    @EventHandler
    public void onFeignDeath(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Zombie zombie))
            return;

        // Check if this damage would be fatal
        if (zombie.getHealth() - event.getFinalDamage() > 0)
            return;

        // The cheap health test above runs before any persistent-data lookup. For example, 4
        // health and 5 final damage leave -1, so the feign path continues.
        PersistentDataContainer pdc = zombie.getPersistentDataContainer();
        if (!pdc.has(plugin.getFeignDeathKey(), PersistentDataType.BYTE))
            return;

        // The has-feigned marker is never cleared, so each zombie feigns at most once and its next
        // lethal hit kills it.
        if (pdc.has(plugin.getHasFeignedKey(), PersistentDataType.BYTE))
            return;

        // Cancelling the lethal damage keeps the zombie alive. It is then healed to full and
        // frozen without AI, invulnerable and silent, so it lies still like a corpse.
        event.setCancelled(true);
        pdc.set(plugin.getHasFeignedKey(), PersistentDataType.BYTE, (byte) 1);
        pdc.set(plugin.getFeignActiveKey(), PersistentDataType.BYTE, (byte) 1);

        zombie.setHealth(zombie.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue());
        zombie.setAI(false);
        zombie.setInvulnerable(true);
        zombie.setSilent(true);
        zombie.setCustomName("§7...");
        zombie.setCustomNameVisible(false);

        zombie.getWorld().playSound(zombie.getLocation(), Sound.ENTITY_ZOMBIE_DEATH, 1f, 1f);
        zombie.getWorld().spawnParticle(Particle.BLOCK, zombie.getLocation().add(0, 0.2, 0), 20, 0.5, 0.1, 0.5, 0.1,
                org.bukkit.Material.REDSTONE_BLOCK.createBlockData());

        // Revive after delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // The delay is 60 to 99 ticks. Revival is skipped if the zombie was removed or
                // unloaded in the meantime.
                if (!zombie.isValid())
                    return;
                reviveZombie(zombie);
            }
        }.runTaskLater(plugin, 60L + random.nextInt(40)); // Revive after 3-5 seconds
    }

    /**
     * Undoes the frozen state, gives Speed at amplifier 1 for 100 ticks and clears the
     * feign-active marker, while has-feigned stays set. Clearing the target lets the AI pick a new
     * one.
     */
    public void reviveZombie(Zombie zombie) {
        zombie.setAI(true);
        zombie.setInvulnerable(false);
        zombie.setSilent(false);
        zombie.setCustomName("§c§lSURPRISE!");
        zombie.setCustomNameVisible(true);

        zombie.getWorld().playSound(zombie.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 1f, 0.5f);
        zombie.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1));
        zombie.setTarget(null); // Force retarget
        zombie.getPersistentDataContainer().remove(plugin.getFeignActiveKey());
    }
}
