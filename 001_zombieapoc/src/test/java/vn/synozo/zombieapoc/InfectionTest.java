/*
 * Tests infection points, incubation, bleeding and sanity on the ServerTestBase server, driven by
 * zombie hits, block changes and ticks. Point values and timers sit in the player's persistent
 * data, so tests read and seed them directly through the plugin's keys. Chances in the mechanics
 * config are set to 0 or 1 where a result must be certain, and hits repeat up to 100 times where
 * it can't be. A listener that cancels every ZombieInfectEvent shows that infection only happens
 * when that event goes through.
 */
package vn.synozo.zombieapoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import vn.synozo.zombieapoc.api.events.ZombieInfectEvent;

/**
 * Infection points, incubation, bleeding and sanity, driven by zombie hits and time passing.
 */
class InfectionTest extends ServerTestBase {

    /**
     * Null means the player has never had points, which the hit loop below uses as not yet
     * infected.
     */
    private Integer points(Player p) {
        return p.getPersistentDataContainer().get(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER);
    }

    /**
     * A vanilla zombie one block east of the player.
     */
    private Zombie zombieNear(Player p) {
        return (Zombie) world.spawnEntity(p.getLocation().add(1, 0, 0), EntityType.ZOMBIE);
    }

    /**
     * Cancels every infect event it gets and counts them, so a test can show that events were
     * fired and all were refused.
     */
    public static class CancelInfections implements Listener {
        int seen;

        @EventHandler
        public void onInfect(ZombieInfectEvent e) {
            seen++;
            e.setCancelled(true);
        }
    }

    @Test
    void zombieHitsAddPointsUnlessTheInfectEventIsCancelled() {
        Player p = join("Alice");
        Zombie z = zombieNear(p);
        // A hit infects only by chance, so the loop retries up to 100 times until the first
        // infection, which must give exactly 5 points.
        for (int i = 0; i < 100 && points(p) == null; i++) run("hit " + z.getEntityId() + " Alice 0");
        assertEquals(5, points(p));
        CancelInfections cancel = new CancelInfections();
        server.getPluginManager().registerEvents(cancel, plugin);
        // With the canceller registered, 100 more hits leave the points at 5.
        for (int i = 0; i < 100; i++) run("hit " + z.getEntityId() + " Alice 0");
        assertEquals(5, points(p));
        assertTrue(cancel.seen > 0);
    }

    @Test
    void pointsSpreadAndDecayFasterInASafeZone() throws Exception {
        set("mechanics.yml", "infection.natural-decay.chance-per-second", 0.0);
        set("mechanics.yml", "player-infection.chance", 1.0);
        // With decay at 0 and spread chance at 1.0, 10 points rise to 13 over 60 ticks, or 3 s.
        Player p = join("Alice");
        p.getPersistentDataContainer().set(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, 10);
        run("tick 60");
        assertEquals(13, points(p));
        set("mechanics.yml", "player-infection.chance", 0.0);
        set("mechanics.yml", "infection.natural-decay.chance-per-second", 0.34);
        // The tier-1 campfire placed two blocks away makes a safe zone. With spread off and decay
        // at 0.34 per second, the same 60 ticks bring the points back to 10.
        p.getInventory().setItem(0, ZombieUtils.makeCampfire(1));
        run("place Alice 2 65 0");
        run("tick 60");
        assertEquals(10, points(p));
    }

    @Test
    void symptomsVillagersAndZombiesFollowThePoints() throws Exception {
        set("mechanics.yml", "infection.natural-decay.chance-per-second", 0.0);
        Player p = join("Alice");
        // At 100 points, with decay off, one second brings nausea and strength. Villagers refuse
        // to trade, and a zombie's target is cleared.
        p.getPersistentDataContainer().set(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, 100);
        run("tick 20");
        assertTrue(p.hasPotionEffect(PotionEffectType.NAUSEA) && p.hasPotionEffect(PotionEffectType.STRENGTH));
        Villager v = (Villager) world.spawnEntity(p.getLocation().add(2, 0, 0), EntityType.VILLAGER);
        PlayerInteractEntityEvent trade = new PlayerInteractEntityEvent(p, v);
        server.getPluginManager().callEvent(trade);
        assertTrue(trade.isCancelled());
        assertTrue(last(p).contains("refuses to speak"));
        Zombie z = zombieNear(p);
        z.setTarget(p);
        assertNull(z.getTarget());
        // At 59 points none of this applies: the trade goes through and the zombie keeps Alice as
        // its target.
        p.getPersistentDataContainer().set(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, 59);
        trade = new PlayerInteractEntityEvent(p, v);
        server.getPluginManager().callEvent(trade);
        assertFalse(trade.isCancelled());
        z.setTarget(p);
        assertEquals(p, z.getTarget());
    }

    @Test
    void incubationEndsInDeathAndARisingZombie() throws Exception {
        set("config.yml", "infection.chance-per-hit", 100);
        set("config.yml", "infection.incubation-ticks", 40);
        // Infection is certain on each hit and incubation lasts 40 ticks. Alice is moved to 30,
        // 65, 30 and the hitting zombie removed, so the only custom zombie found there later is
        // the one that rises from her death.
        Player p = join("Alice");
        run("tp Alice 30 65 30");
        Zombie z = zombieNear(p);
        run("hit " + z.getEntityId() + " Alice 0");
        assertEquals(40, p.getPersistentDataContainer().get(plugin.getInfectKey(), PersistentDataType.INTEGER));
        assertTrue(p.received.contains("Infected! 10m"));
        z.remove();
        // 60 ticks outlasts the 40-tick incubation. Alice's death is broadcast, the incubation key
        // is cleared, and a custom zombie appears where she stood.
        run("tick 60");
        assertTrue(output().contains("[Broadcast] Alice succumbed to the infection!"));
        assertFalse(p.getPersistentDataContainer().has(plugin.getInfectKey(), PersistentDataType.INTEGER));
        assertTrue(zombies().stream().anyMatch(r -> r.getLocation().distance(new org.bukkit.Location(world, 30, 65, 30)) < 1
                && r.getPersistentDataContainer().has(plugin.getCustomTypeKey(), PersistentDataType.STRING)));
        run("tick");
        // One tick later her health is back at 20. With the canceller registered, a new hit starts
        // no incubation.
        assertEquals(20.0, p.getHealth());
        CancelInfections cancel = new CancelInfections();
        server.getPluginManager().registerEvents(cancel, plugin);
        Zombie again = zombieNear(p);
        run("hit " + again.getEntityId() + " Alice 0");
        assertFalse(p.getPersistentDataContainer().has(plugin.getInfectKey(), PersistentDataType.INTEGER));
    }

    @Test
    void bleedingStartsOnHitsAndCostsHealthDownToTwo() throws InterruptedException {
        Player p = join("Alice");
        Zombie z = zombieNear(p);
        // Bleeding starts only by chance, so the loop hits up to 100 times until the bleeding key
        // is set.
        for (int i = 0; i < 100 && !p.getPersistentDataContainer().has(plugin.getBleedingKey(), PersistentDataType.INTEGER); i++) {
            run("hit " + z.getEntityId() + " Alice 0");
        }
        assertTrue(p.received.contains("You are bleeding! Find a bandage!"));
        // From 2.5 health, one second of bleeding stops at 2.0 with the damage message.
        p.setHealth(2.5);
        run("tick 20");
        assertEquals(2.0, p.getHealth(), 1e-9);
        assertEquals(ChatColor.stripColor(plugin.getMessage("bleeding_damage")), last(p));
        // After 2.1 s of real time, the next second sends the floor message, and health still
        // stays at 2.0.
        Thread.sleep(2100);
        run("tick 20");
        assertEquals(2.0, p.getHealth(), 1e-9);
        assertEquals(ChatColor.stripColor(plugin.getMessage("bleeding_floor")), last(p));
    }

    @Test
    void sanityDrainsAloneInTheDarkAndRecoversTogetherInTheLight() {
        Player p = join("Alice");
        // A stone block above the player's head makes darkness, and time 14000 is night. 100
        // ticks, or 5 s, alone there take sanity from 100 to 98 and show a Sanity boss bar.
        world.getBlockAt(0, 67, 0).setType(Material.STONE);
        run("time 14000");
        run("tick 100");
        assertEquals(98.0, plugin.getSanity(p), 1e-9);
        assertTrue(p.bossBars.stream().anyMatch(b -> b.getTitle().equals("Sanity")));
        // Daylight, the block removed and Bob nearby bring sanity back to 100 over the next 100
        // ticks.
        run("time 1000");
        world.getBlockAt(0, 67, 0).setType(Material.AIR);
        join("Bob");
        run("tick 100");
        assertEquals(100.0, plugin.getSanity(p), 1e-9);
    }

    @Test
    void hallucinationsAppearBelowThirtyOnlyForTheirPlayer() {
        // Bob is sent far away so Alice is alone. Her sanity is set to 10 while she is offline, so
        // the value must be read back when she rejoins.
        Player p = join("Alice");
        Player bob = join("Bob");
        run("tp Bob 200 65 200");
        run("quit Alice");
        p.getPersistentDataContainer().set(plugin.getSanityKey(), PersistentDataType.DOUBLE, 10.0);
        join("Alice");
        world.getBlockAt(0, 67, 0).setType(Material.STONE);
        run("time 14000");
        LivingEntity ghost = null;
        // Hallucinations appear by chance, so the loop ticks up to 6000 times. Each pass resets
        // the time to 14000 so it stays night.
        for (int i = 0; i < 6000 && ghost == null; i++) {
            run("tick");
            run("time 14000");
            ghost = world.getEntitiesByClass(LivingEntity.class).stream()
                    .filter(e -> e.getPersistentDataContainer().has(new org.bukkit.NamespacedKey(plugin, "hallucination"), PersistentDataType.BYTE))
                    .findFirst().orElse(null);
        }
        assertTrue(ghost != null);
        // The hallucination is hidden from Bob but not from Alice.
        assertTrue(bob.hidden.contains(ghost.getUniqueId()));
        assertFalse(p.hidden.contains(ghost.getUniqueId()));
        double health = p.getHealth();
        // A hit from the hallucination costs Alice no health. Her hit on it removes it and sends
        // the closing message.
        run("hit " + ghost.getEntityId() + " Alice 5");
        assertEquals(health, p.getHealth());
        run("hit Alice " + ghost.getEntityId());
        assertFalse(ghost.isValid());
        assertEquals("It wasn't real...", last(p));
    }
}
