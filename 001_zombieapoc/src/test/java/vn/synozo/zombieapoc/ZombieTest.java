/*
 * Checks how tracked zombies behave on their own and by special type, how spawns are filtered, and
 * what follows zombie and player deaths. Zombies come from the API's spawnZombie through custom,
 * or plain from the world; type reads the custom type key stored on the entity. Most tests turn
 * the sun effect off first so daylight does not burn or slow the zombies under test. Effects that
 * depend on chance are awaited with bounded loops of ticks or hits that stop as soon as the effect
 * shows.
 */
package vn.synozo.zombieapoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * What tracked zombies do on their own, special zombies, spawn control and deaths.
 */
class ZombieTest extends ServerTestBase {

    /** A zombie of the type through the plugin's API, standing at x, z. */
    private Zombie custom(String type, double x, double z) {
        // Every custom zombie stands at y 65 in the test world.
        return vn.synozo.zombieapoc.api.ZombieApocAPI.getInstance().spawnZombie(world, new Location(world, x, 65, z), type);
    }

    private String type(Zombie z) {
        // Gives null for a zombie the plugin has given no custom type.
        return z.getPersistentDataContainer().get(plugin.getCustomTypeKey(), PersistentDataType.STRING);
    }

    @Test
    void sunBurnsBareHeadsAndWearsHelmets() throws Exception {
        set("sun-effect.yml", "sun-effect.helmet-damage-chance", 100.0);
        // With helmet damage chance 100, 20 ticks of sun burn and hurt the bare zombie, while the
        // helmeted one keeps full health and its helmet takes exactly 1 damage.
        Zombie bare = custom("normal", 5, 5);
        Zombie helmeted = custom("normal", 9, 9);
        helmeted.getEquipment().setHelmet(new ItemStack(Material.LEATHER_HELMET));
        double full = helmeted.getHealth(), bareFull = bare.getHealth();
        run("tick 20");
        assertTrue(bare.getFireTicks() > 0 && bare.getHealth() < bareFull);
        assertEquals(full, helmeted.getHealth());
        assertEquals(1, ((Damageable) helmeted.getEquipment().getHelmet().getItemMeta()).getDamage());
        set("sun-effect.yml", "sun-effect.mode", "slow");
        // In slow mode the sun slows a zombie instead of setting it on fire.
        Zombie slowed = custom("normal", 14, 14);
        run("tick 20");
        assertTrue(slowed.hasPotionEffect(PotionEffectType.SLOWNESS) && slowed.getFireTicks() == 0);
        // Over the per-tick limit each zombie is handled every other call, and still burns.
        set("sun-effect.yml", "sun-effect.mode", "burn");
        set("zombies.yml", "performance.max-zombies-per-tick", 0);
        List<Zombie> crowd = new java.util.ArrayList<>();
        // Eight zombies 2 blocks apart along x, from 20 to 34, all well over a limit of 0.
        for (int i = 0; i < 8; i++) crowd.add(custom("normal", 20 + 2 * i, 20));
        run("tick 50");
        for (Zombie z : crowd) assertTrue(z.getFireTicks() > 0);
    }

    @Test
    void normalMutatesToFastThenTankOrAssassin() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        set("zombies.yml", "mutation.interval-ticks", 20);
        // With a 20-tick interval each interval moves the type one step: normal to fast, then fast
        // to tank or assassin.
        Zombie z = custom("normal", 5, 5);
        run("tick 20");
        assertEquals("fast", type(z));
        run("tick 20");
        assertTrue(List.of("tank", "assassin").contains(type(z)));
    }

    @Test
    void screamerDarkensAndExplosiveBlowsUpNearPlayers() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        set("zombies.yml", "zombies.types.screamer.scream-chance", 2.0);
        Player p = join("Alice");
        // At scream chance 2.0 a screamer 10 blocks away darkens the player within 10 ticks and
        // sends the deafening message.
        custom("screamer", 10, 0);
        run("tick 10");
        assertTrue(p.hasPotionEffect(PotionEffectType.DARKNESS));
        assertEquals("The Screamer deafens you!", last(p));
        // An explosive 2 blocks away is gone within 10 ticks and the player has lost health.
        Zombie bomb = custom("explosive", 2, 0);
        run("tick 10");
        assertFalse(bomb.isValid());
        assertTrue(p.getHealth() < 20);
    }

    @Test
    void spitterAcidPoisonsAndHurtsWhereItLands() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        Player p = join("Alice");
        Zombie spitter = custom("spitter", 0, 8);
        spitter.setTarget(p);
        // Up to 300 batches of 10 ticks, stopping as soon as poison shows on the player.
        for (int i = 0; i < 300 && !p.hasPotionEffect(PotionEffectType.POISON); i++) run("tick 10");
        assertTrue(p.hasPotionEffect(PotionEffectType.POISON));
        assertTrue(p.getHealth() < 20);
    }

    @Test
    void chargerLeapsAtItsTarget() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        Player p = join("Alice");
        Zombie charger = custom("charger", 0, 10);
        charger.setTarget(p);
        // Waits in batches until the charger leaves z 10, then checks that it moved toward the
        // player at z 0.
        for (int i = 0; i < 300 && charger.getLocation().getZ() == 10; i++) run("tick 10");
        assertTrue(charger.getLocation().getZ() < 10);
    }

    @Test
    void breakersBreakDoorsAndScentFindsWalkersNotFarSneakers() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        set("zombies.yml", "zombie-breaking.chance", 100);
        set("zombies.yml", "zombie-breaking.success-chance", 100.0);
        world.getBlockAt(21, 65, 20).setType(Material.OAK_DOOR);
        // A vanilla zombie given random traits by randomizeZombie, next to the door at x 21,
        // breaks it within at most ten 40-tick batches with both chances at 100.
        Zombie breaker = (Zombie) world.spawnEntity(new Location(world, 20.5, 65, 20.5), EntityType.ZOMBIE);
        ZombieSpawnService.randomizeZombie(breaker);
        for (int i = 0; i < 10 && world.getBlockAt(21, 65, 20).getType() != Material.AIR; i++) run("tick 40");
        assertEquals(Material.AIR, world.getBlockAt(21, 65, 20).getType());
        Player sneaker = join("Alice");
        // While the player sneaks, a normal zombie at z 30 finds no target in 20 ticks; once the
        // player walks, it targets them within another 20.
        run("sneak Alice on");
        Zombie hunter = custom("normal", 0, 30);
        run("tick 20");
        assertNull(hunter.getTarget());
        run("sneak Alice off");
        run("tick 20");
        assertEquals(sneaker, hunter.getTarget());
    }

    @Test
    void screamerCallsMinionsOnceInItsCooldown() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        join("Alice");
        Zombie screamer = custom("screamer", 5, 0);
        // Hits with 0 damage, up to 100, until any other zombie appears; the call brings 2 or 3,
        // and fifty more hits within the cooldown add none.
        for (int i = 0; i < 100 && zombies().size() == 1; i++) run("hit Alice " + screamer.getEntityId() + " 0");
        int called = zombies().size() - 1;
        assertTrue(called == 2 || called == 3);
        for (int i = 0; i < 50; i++) run("hit Alice " + screamer.getEntityId() + " 0");
        assertEquals(called + 1, zombies().size());
    }

    @Test
    void feignDeathSurvivesTheFirstFatalHitOnce() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        join("Alice");
        Zombie z = custom("feign_death", 3, 0);
        // A 500-damage hit leaves the zombie alive, without AI and invulnerable; after 100 ticks
        // it rises with the SURPRISE name, and the next fatal hit kills it.
        run("hit Alice " + z.getEntityId() + " 500");
        assertTrue(z.isValid() && !z.hasAI() && z.isInvulnerable());
        run("tick 100");
        assertTrue(z.hasAI() && !z.isInvulnerable());
        assertEquals("\u00a7c\u00a7lSURPRISE!", z.getCustomName());
        run("hit Alice " + z.getEntityId() + " 500");
        assertFalse(z.isValid());
    }

    @Test
    void spawnControlBlocksOtherHostilesAndReplacesVanillaZombies() throws Exception {
        // The skeleton from the spawn command is blocked, while its zombie stays vanilla with no
        // type as long as vanilla zombies are allowed.
        run("spawn skeleton 5 65 5");
        assertTrue(world.getEntitiesByClass(Skeleton.class).isEmpty());
        run("spawn zombie 5 65 5");
        assertEquals(1, zombies().size());
        assertNull(type(zombies().get(0)));
        set("spawn-control.yml", "spawn-control.vanilla-zombies", false);
        // With vanilla zombies off, the spawned zombie is replaced by a typed one at the same
        // spot.
        run("spawn zombie 8 65 8");
        assertEquals(2, zombies().size());
        Zombie replacement = zombies().get(1);
        assertTrue(type(replacement) != null && replacement.getLocation().distance(new Location(world, 8, 65, 8)) < 0.01);
        // A skeleton spawned straight through the world API is not blocked.
        world.spawnEntity(new Location(world, 9, 65, 9), EntityType.SKELETON);
        assertEquals(1, world.getEntitiesByClass(Skeleton.class).size());
    }

    @Test
    void deathsExplodeDropCorpsesAndLeaveTracking() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        Player p = join("Alice");
        Zombie bomb = custom("explosive", 0, 6);
        assertTrue(plugin.getTrackedZombies().contains(bomb));
        // Killing the explosive 6 blocks away hurts the player and removes it from the tracked
        // set.
        bomb.setHealth(0);
        assertTrue(p.getHealth() < 20);
        assertFalse(plugin.getTrackedZombies().contains(bomb));
        boolean antivirus = false;
        for (int i = 0; i < 400 && !antivirus; i++) {
            // Up to 400 bosses die, each through a death event with an empty drop list, until the
            // plugin puts an antivirus among the drops.
            Zombie boss = ZombieSpawnService.spawnBossZombie(world, new Location(world, 40, 65, 40));
            boss.getPersistentDataContainer().remove(plugin.getExplosiveKey());
            org.bukkit.event.entity.EntityDeathEvent death = new org.bukkit.event.entity.EntityDeathEvent(boss, new java.util.ArrayList<>());
            server.getPluginManager().callEvent(death);
            antivirus = death.getDrops().stream().anyMatch(d -> ZombieUtils.isZItem(d, "antivirus"));
            boss.remove();
        }
        assertTrue(antivirus);
        // After zapoc butchery a dying player drops nothing, not even the netherite ingot, and a
        // corpse zombie named after them stands where they died wearing the starter leather
        // helmet.
        run("zapoc butchery");
        run("tp Alice 20 65 20");
        p.getInventory().setItem(5, new ItemStack(Material.NETHERITE_INGOT));
        List<ItemStack> drops = new java.util.ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            // MONITOR runs after every other priority, so drops receives the list as the plugin
            // left it.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onDeath(PlayerDeathEvent e) {
                drops.addAll(e.getDrops());
            }
        }, plugin);
        p.setHealth(0);
        assertTrue(drops.isEmpty());
        Zombie corpse = zombies().get(0);
        assertEquals("\u00a7cCorpse of Alice", corpse.getCustomName());
        assertEquals(Material.LEATHER_HELMET, corpse.getEquipment().getHelmet().getType());
        assertTrue(corpse.getLocation().distance(new Location(world, 20, 65, 20)) < 0.01);
    }

    @Test
    void zombiesIgnoreFireTicksAndFarSneakers() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        Player p = join("Alice");
        p.setSneaking(true);
        // A zombie 10 blocks from a sneaking player loses no health over 60 fire ticks and will
        // not take the player as target; at 5 blocks the target holds.
        Zombie z = custom("normal", 10, 0);
        double health = z.getHealth();
        z.setFireTicks(60);
        run("tick 60");
        assertEquals(health, z.getHealth());
        z.setTarget(p);
        assertNull(z.getTarget());
        run("tp Alice 5 65 0");
        z.setTarget(p);
        assertEquals(p, z.getTarget());
    }
}
