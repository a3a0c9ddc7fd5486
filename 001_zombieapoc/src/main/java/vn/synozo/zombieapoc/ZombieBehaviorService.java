/*
 * Reacts to server events around zombies and players. A zombie hitting a player may start the
 * incubation counter (if ZombieInfectEvent is not cancelled), mark the player as bleeding, or
 * poison them when the zombie carries the poison marker. Player deaths leave a persistent zombie
 * corpse wearing the player's gear, zombie deaths explode or may drop an antivirus depending on
 * markers in their persistent data, and acid-marked snowballs poison and damage players near where
 * they land. Spawn control cancels or replaces vanilla spawns according to the plugin's settings,
 * and two handlers cancel zombie fire-tick damage and zombies targeting distant sneaking players.
 * Settings are read from plugin.getPluginConfig() inside each handler rather than cached.
 */
package vn.synozo.zombieapoc;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import vn.synozo.zombieapoc.api.events.ZombieInfectEvent;

/**
 * Zombie hits (incubation, bleeding, toxic bite), deaths (corpses, explosions, boss drops), spitter
 * acid, spawn control, sun fire and sneaking targets.
 */
public class ZombieBehaviorService implements Listener {

    private final ZombieApoc plugin;

    public ZombieBehaviorService(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    /**
     * Fires ZombieInfectEvent for a hit that would start the incubation; true when a listener
     * cancelled it.
     */
    private boolean infectCancelled(Player p, Zombie z) {
        // Other plugins can veto the infection through this event; the bleeding and toxic-bite
        // checks in the hit handler run whether or not it is cancelled.
        ZombieInfectEvent infectEvent = new ZombieInfectEvent(p, z);
        Bukkit.getPluginManager().callEvent(infectEvent);
        return infectEvent.isCancelled();
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        FileConfiguration config = plugin.getPluginConfig();
        // With infection disabled the whole hit handler returns, so bleeding and the toxic bite
        // stop as well.
        if (!config.getBoolean("infection.enabled", true)) return;

        if (event.getEntity() instanceof Player p && event.getDamager() instanceof Zombie z) {
            // The config holds a percentage: the default 15 becomes 0.15, so the Math.random()
            // roll below passes on about 15% of hits.
            double chance = config.getDouble("infection.chance-per-hit", 15) / 100.0;

            // Infection check
            if (Math.random() < chance && !infectCancelled(p, z)) {
                // Because && short-circuits, ZombieInfectEvent is only fired once the random roll
                // has passed. The stored integer is the incubation length in ticks (default
                // 12000), and a later successful hit overwrites whatever value is already stored.
                p.getPersistentDataContainer().set(plugin.getInfectKey(), PersistentDataType.INTEGER, (int) config.getLong("infection.incubation-ticks", 12000));
                p.sendMessage(ZombieApoc.colorize(config.getString("infection.infect-message", "&4Infected! &c%time%s").replace("%time%", "10m")));
            }
            
            // Bleeding check (20%)
            if (Math.random() < 0.20) {
                PersistentDataContainer pdc = p.getPersistentDataContainer();
                // Only a player without the bleeding marker gets it and the message, so further
                // bites while bleeding change nothing; the value stored here is always 1.
                if (!pdc.has(plugin.getBleedingKey(), PersistentDataType.INTEGER)) {
                    pdc.set(plugin.getBleedingKey(), PersistentDataType.INTEGER, 1);
                    p.sendMessage("\u00a7cYou are bleeding! Find a bandage!");
                }
            }
            
            // Toxic Bite
            if (z.getPersistentDataContainer().has(plugin.getPoisonKey(), PersistentDataType.BYTE)) {
                // Poison for 160 ticks (8 seconds) at amplifier 1, which is Poison II, on every
                // hit from a zombie that carries the poison marker; the particles appear one block
                // above the player's feet.
                p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 160, 1, true, true));
                p.getWorld().spawnParticle(Particle.ITEM_SLIME, p.getLocation().add(0,1,0), 15, 0.3, 0.3, 0.3, 0.1);
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        FileConfiguration config = plugin.getPluginConfig();
        if (config.getBoolean("hg.no-netherite-drop", true)) {
            // Items are matched by material name, so every type whose name contains NETHERITE is
            // removed from the drop list.
            event.getDrops().removeIf(item -> item.getType().name().contains("NETHERITE"));
        }

        Player p = event.getEntity();
        // Corpse: spawn a zombie wearing the player's gear
        Location loc = p.getLocation();
        // The cast holds because spawnEntity with EntityType.ZOMBIE creates a Zombie.
        Zombie corpse = (Zombie) loc.getWorld().spawnEntity(loc, EntityType.ZOMBIE);
        corpse.setCustomName("\u00a7cCorpse of " + p.getName());
        corpse.setCustomNameVisible(true);
        // The corpse is kept when no player is near, so it does not despawn like an ordinary
        // zombie.
        corpse.setRemoveWhenFarAway(false);
        // Equip same armor and held items
        corpse.getEquipment().setArmorContents(p.getInventory().getArmorContents());
        corpse.getEquipment().setItemInMainHand(p.getInventory().getItemInMainHand());
        corpse.getEquipment().setItemInOffHand(p.getInventory().getItemInOffHand());
        event.getDrops().clear(); // No drops; the gear is shown on the corpse
        
        // Setup AI for corpse
        ZombieUtils.applyFollowRange(corpse, plugin);
    }
    
    @EventHandler
    public void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent event) {
        if (event.getEntity() instanceof Zombie z) {
            PersistentDataContainer pdc = z.getPersistentDataContainer();
            // Markers are checked in this order, so a zombie with both the explosive and the boss
            // marker explodes and never rolls the boss drop.
            if (pdc.has(plugin.getExplosiveKey(), PersistentDataType.BYTE)) {
                // Explode
                Location loc = z.getLocation();
                // Power 3 with setFire and breakBlocks both false hurts nearby entities without
                // starting fires or destroying blocks.
                z.getWorld().createExplosion(loc, 3f, false, false);
                z.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 10, 0.5,0.5,0.5, 0.1);
            } else if (pdc.has(plugin.getBossKey(), PersistentDataType.BYTE)) {
                 // A 5% roll on each boss death adds one antivirus to the drops.
                 if(Math.random() < 0.05) event.getDrops().add(ZombieUtils.getAntivirus());
            }
        }
    }

    @EventHandler
    public void onProjectileHit(org.bukkit.event.entity.ProjectileHitEvent event) {
        // Only snowballs carrying the acid marker are handled, so ordinary snowballs are ignored.
        if (!(event.getEntity() instanceof Snowball snowball)) return;
        if (!snowball.getPersistentDataContainer().has(plugin.getAcidKey(), PersistentDataType.BYTE)) return;

        Location loc = event.getEntity().getLocation();
        World world = loc.getWorld();
        FileConfiguration config = plugin.getPluginConfig();
        
        // Spread effect
        int radius = config.getInt("zombies.spitter.spit-area-radius", 3);
        // Walks a (2r+1) by 3 by (2r+1) box of offsets around the impact; with the default r = 3
        // that is 7 × 3 × 7 = 147 offsets before the distance filter.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Location particleLoc = loc.clone().add(dx, dy, dz);
                    // The distance is measured before the half-block shift on the next line, so
                    // offset (3,0,0) at distance 3 is kept and (3,1,0) at about 3.16 is dropped.
                    if (particleLoc.distance(loc) <= radius) {
                        // Location.add changes particleLoc itself, so the entity search below is
                        // centred on the shifted point, not the cell corner.
                        world.spawnParticle(Particle.ITEM_SLIME, particleLoc.add(0.5, 0.5, 0.5), 5, 0.3, 0.3, 0.3, 0);
                        
                        // Damage nearby players standing in it
                        world.getNearbyEntities(particleLoc, radius, radius, radius, ent -> ent instanceof Player).forEach(ent -> {
                            Player p = (Player) ent;
                            // Duration and amplifier are read from the config on each call, with
                            // defaults of 160 ticks and 1.
                            p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, config.getInt("zombies.spitter.spit-potion-duration", 160), config.getInt("zombies.spitter.spit-potion-amplifier", 1), true, true));
                            
                            // Attribute the damage to the shooter when it is an entity
                            double damage = config.getDouble("zombies.spitter.spit-damage", 4);
                            // With an entity shooter, the damage is passed with that entity as its
                            // source; otherwise it has no source.
                            if (snowball.getShooter() instanceof Entity shooter) {
                                p.damage(damage, shooter);
                            } else {
                                p.damage(damage);
                            }
                        });
                    }
                }
            }
        }
        
        world.spawnParticle(Particle.ITEM_SLIME, loc, 30, 0.5, 0.5, 0.5, 0.1);
        world.playSound(loc, Sound.BLOCK_SLIME_BLOCK_BREAK, 1f, 0.8f);
        snowball.remove();
    }

    // Spawn control
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!plugin.isSpawnControlEnabled()) return;
        EntityType type = event.getEntityType();
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();

        // Spawns with reason CUSTOM, which Bukkit gives to entities that plugins spawn through the
        // API, pass through untouched.
        if (reason == CreatureSpawnEvent.SpawnReason.CUSTOM) return;

        // In only-zombies mode, every type listed in isHostileMob is cancelled unless it is in the
        // allowed vanilla zombie set, for any spawn reason except CUSTOM.
        if (plugin.isOnlyZombies() && isHostileMob(type) && !plugin.getAllowedVanillaZombies().contains(type)) {
            event.setCancelled(true);
            return;
        }

        // When vanilla zombies are not allowed, natural and spawner spawns of allowed types are
        // cancelled and replaced by one persistent custom zombie at the same spot; spawns with
        // other reasons go through.
        if (!plugin.isVanillaZombiesAllowed() && plugin.getAllowedVanillaZombies().contains(type) &&
            (reason == CreatureSpawnEvent.SpawnReason.NATURAL || reason == CreatureSpawnEvent.SpawnReason.SPAWNER)) {
            event.setCancelled(true);
            Location loc = event.getLocation();
            ZombieSpawnService.spawnCustomZombie(loc.getWorld(), loc).setPersistent(true);
        }
    }

    /**
     * The list mixes zombie kinds with other hostile mobs; the allowed vanilla zombie set, not
     * this list, decides which zombie kinds survive only-zombies mode.
     */
    private boolean isHostileMob(EntityType type) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIFIED_PIGLIN, ZOMBIE_VILLAGER, SKELETON, STRAY, SPIDER, CAVE_SPIDER,
                 CREEPER, WITCH, ENDERMITE, VEX, VINDICATOR, EVOKER, PILLAGER, RAVAGER, HOGLIN, ZOGLIN,
                 PHANTOM, WARDEN, BOGGED, GHAST, BLAZE, MAGMA_CUBE, SLIME -> true;
            default -> false;
        };
    }

    // Sun protection
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageSun(org.bukkit.event.entity.EntityDamageEvent event) {
        if (event.getEntity() instanceof Zombie zombie) {
            // Only FIRE_TICK damage is cancelled, so zombies stop taking burn damage from sunlight
            // and also from any other burning, while direct FIRE or LAVA damage still applies.
            if (event.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE_TICK) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onEntityTarget(EntityTargetLivingEntityEvent event) {
        if (event.getEntity() instanceof Zombie zombie && event.getTarget() instanceof Player player) {
            double distance = zombie.getLocation().distance(player.getLocation());
            // Targeting is cancelled only when the player is sneaking and more than 7 blocks away;
            // a player at 7 blocks or less, or not sneaking, can still be targeted.
            if (player.isSneaking() && distance > 7) {
                event.setCancelled(true);
            }
        }
    }
}
