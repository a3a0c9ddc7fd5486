/*
 * Runs world-level features over ticks: the blood moon cycle, timed supply drops, campfire safe
 * zones, sentry turrets and structures spawned in newly reached chunks. Tests change YAML settings
 * with set or write, act through console lines or by firing Bukkit events on the plugin manager,
 * and read the results through ZombieApocAPI, chat lines, the output log and saved files. The
 * Drops listener records where each SupplyDropEvent lands. One test restarts the server midway to
 * check that a campfire's stored health is read back from disk.
 */
package vn.synozo.zombieapoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import vn.synozo.zombieapoc.api.ZombieApocAPI;
import vn.synozo.zombieapoc.api.events.SupplyDropEvent;

/**
 * Blood moons, supply drops, campfires, turrets and structures in new chunks, as time passes.
 */
class WorldTest extends ServerTestBase {

    public static class Drops implements Listener {
        /**
         * Locations are appended in the order the events fire, so index 0 is the first drop.
         */
        final List<Location> at = new ArrayList<>();

        @EventHandler
        public void onDrop(SupplyDropEvent e) { at.add(e.getLocation()); }
    }

    @Test
    void bloodMoonRisesOnCycleNightsBuffsZombiesAndSetsAtMorning() throws Exception {
        set("events.yml", "blood-moon.chance", 1.0);
        set("sun-effect.yml", "sun-effect.mode", "none");
        // With the sun effect off, only the blood moon acts on the zombie spawned here.
        Player p = join("Alice");
        Zombie z = ZombieApocAPI.getInstance().spawnZombie(world, p.getLocation().add(5, 0, 0), "normal");
        // At chance 1.0, time 14000 plus 100 ticks starts the moon and buffs the zombie; time 1000
        // plus 100 ticks ends it.
        run("time 14000");
        run("tick 100");
        assertTrue(plugin.isBloodMoon(world));
        assertTrue(z.hasPotionEffect(PotionEffectType.STRENGTH) && z.hasPotionEffect(PotionEffectType.SPEED));
        run("time 1000");
        run("tick 100");
        assertFalse(plugin.isBloodMoon(world));
        run("zapoc bloodmoon start");
        // A moon started by command is also cleared when its world unloads.
        server.getPluginManager().callEvent(new WorldUnloadEvent(world));
        assertFalse(plugin.isBloodMoon(world));
    }

    @Test
    void supplyDropsComeEachIntervalNearAPlayer() throws Exception {
        write("events.yml", "supply-drop.interval", 1);
        // The interval was written without a reload; the reload after joining loads it, and from
        // then on the next drop location can be read.
        Drops drops = new Drops();
        server.getPluginManager().registerEvents(drops, plugin);
        join("Alice");
        run("zapoc reload");
        Location planned = plugin.getWorldEventTask().getNextDropLocation();
        Thread.sleep(60);
        run("tick 100");
        // The first drop lands exactly at the planned spot, 99 to 200 blocks from the origin in x
        // and z, with a chest one block above it.
        assertEquals(planned, drops.at.get(0));
        double d = Math.hypot(planned.getX(), planned.getZ());
        assertTrue(d >= 99 && d < 200);
        assertTrue(planned.clone().add(0, 1, 0).getBlock().getState() instanceof Chest);
    }

    @Test
    void campfireMakesASafeZoneThatZombiesWearDown() throws Exception {
        Player p = join("Alice");
        p.getInventory().setItem(0, ZombieUtils.makeCampfire(1));
        // A tier 1 campfire at x 3 covers x 12, 9 blocks off, but not x 14, 11 off, in line with
        // the 10 in the placement message.
        run("place Alice 3 65 0");
        assertTrue(last(p).contains("10"));
        ZombieApocAPI api = ZombieApocAPI.getInstance();
        assertTrue(api.isInSafeZone(new Location(world, 12, 65, 0)));
        assertFalse(api.isInSafeZone(new Location(world, 14, 65, 0)));
        // Within 21 ticks a zombie set on the player inside the zone drops its target and ends up
        // further out along x.
        Zombie z = api.spawnZombie(world, new Location(world, 4.5, 65, 0.5), "normal");
        z.setTarget(p);
        run("tick 21");
        assertEquals(null, z.getTarget());
        assertTrue(z.getLocation().getX() > 4.5);
        // After the restart campfire c0 comes back with health 1, and its zone is there before any
        // zombie acts.
        server.shutdown();
        write("campfires.yml", "campfires.c0.health", 1);
        start();
        assertTrue(ZombieApocAPI.getInstance().isInSafeZone(new Location(world, 12, 65, 0)));
        api = ZombieApocAPI.getInstance();
        // A zombie beside the weakened campfire removes it within 21 ticks, and the zone goes with
        // it.
        api.spawnZombie(world, new Location(world, 3.5, 65, 1.5), "normal");
        run("tick 21");
        assertEquals(Material.AIR, world.getBlockAt(3, 65, 0).getType());
        assertFalse(api.isInSafeZone(new Location(world, 3, 65, 0)));
        p = join("Alice");
        p.getInventory().setItem(0, ZombieUtils.makeCampfire(2));
        // Tier 2 reaches x 69, 19 blocks from the fire at 50; breaking it ends the zone.
        run("place Alice 50 65 50");
        assertTrue(api.isInSafeZone(new Location(world, 69, 65, 50)));
        run("break Alice 50 65 50");
        assertFalse(api.isInSafeZone(new Location(world, 50, 65, 50)));
    }

    @Test
    void turretsArePlacedLoadedToggledGuardedAndShoot() throws Exception {
        set("sun-effect.yml", "sun-effect.mode", "none");
        Player alice = join("Alice");
        Player bob = join("Bob");
        alice.getInventory().setItem(0, new ItemStack(Material.IRON_INGOT, 7));
        alice.getInventory().setItem(1, new ItemStack(Material.DISPENSER));
        alice.getInventory().setItem(2, new ItemStack(Material.REDSTONE));
        // Slots 0, 1 and 2 hold iron, dispenser and redstone, and the nine numbers fill the grid:
        // seven iron around a central dispenser with redstone below it.
        run("craft Alice 0 0 0 0 1 0 0 2 0");
        run("place Alice 2 65 2");
        assertTrue(last(alice).contains("Sentry turret placed!"));
        alice.getInventory().setItem(0, new ItemStack(Material.IRON_INGOT, 2));
        run("click Alice 2 65 2");
        // 2 ingots add 18 to a starting 64, giving 82; the next click, with the ingots used up,
        // shows the info box naming the owner.
        assertEquals("[Turret] Loaded 18 ammo. Total: 82", last(alice));
        run("click Alice 2 65 2");
        assertTrue(alice.received.contains("║ Owner  : Alice"));
        set("turrets.yml", "turrets.max-ammo", 10);
        // Under a cap of 10, below the 82 already held, nothing loads, both ingots stay and the
        // reported total is 10.
        alice.getInventory().setItem(0, new ItemStack(Material.IRON_INGOT, 2));
        run("click Alice 2 65 2");
        assertEquals("[Turret] Loaded 0 ammo. Total: 10", last(alice));
        assertEquals(2, alice.getInventory().getItem(0).getAmount());
        run("sneak Alice on");
        // A sneaking click toggles the turret on; an off-hand interact on the same block sends no
        // new message.
        run("click Alice 2 65 2");
        assertEquals("[Turret] ACTIVATED", last(alice));
        server.getPluginManager().callEvent(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, null,
                world.getBlockAt(2, 65, 2), EquipmentSlot.OFF_HAND));
        assertEquals("[Turret] ACTIVATED", last(alice));
        // A player who does not own the turret cannot break it, and the dispenser stays.
        run("break Bob 2 65 2");
        assertEquals("[Turret] You do not own this turret.", last(bob));
        assertEquals(Material.DISPENSER, world.getBlockAt(2, 65, 2).getType());
        // The active turret hurts a zombie 6 blocks away within 10 ticks, and its owner is saved
        // under key t0 in turrets_data.yml.
        Zombie z = ZombieApocAPI.getInstance().spawnZombie(world, new Location(world, 8, 65, 2), "normal");
        double health = z.getHealth();
        run("tick 10");
        assertTrue(z.getHealth() < health);
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(data, "turrets_data.yml"));
        assertEquals("Alice", saved.getString("turrets.t0.owner"));
        run("break Alice 2 65 2");
        assertEquals("[Turret] Turret removed.", last(alice));
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = head.getItemMeta();
        meta.setDisplayName("Sentry Turret");
        head.setItemMeta(meta);
        Block wall = world.getBlockAt(100, 66, 100);
        wall.setType(Material.PLAYER_WALL_HEAD);
        // A player head named Sentry Turret placed as a wall head is also accepted as a turret,
        // and after a click it hurts a zombie 4 blocks off.
        server.getPluginManager().callEvent(new BlockPlaceEvent(wall, head, alice));
        assertTrue(last(alice).contains("Sentry turret placed!"));
        run("click Alice 100 66 100");
        Zombie near = ZombieApocAPI.getInstance().spawnZombie(world, new Location(world, 104, 65, 100), "normal");
        health = near.getHealth();
        run("tick 10");
        assertTrue(near.getHealth() < health);
    }

    @Test
    void structuresAppearInNewChunksByTheirChance() throws Exception {
        set("config.yml", "structures.survivor-camp.chance", 1.0);
        join("Alice");
        // Teleporting to 2000, 2000 reaches a new chunk where the survivor camp, at chance 1.0, is
        // logged as spawned.
        run("tp Alice 2000 65 2000");
        run("tick");
        assertTrue(output().contains("Spawned Survivor Camp at"));
        String before = output();
        // Leaving and returning to the same chunk must not spawn it again: splitting the output on
        // the message gives as many pieces as before.
        run("tp Alice 0 65 0");
        run("tp Alice 2000 65 2000");
        run("tick");
        assertEquals(before.split("Spawned Survivor Camp").length, output().split("Spawned Survivor Camp").length);
        // Block 2000 divided by 16 is chunk 125.
        assertNotNull(world.getChunkAt(125, 125));
        assertNotEquals(0, before.length());
    }
}
