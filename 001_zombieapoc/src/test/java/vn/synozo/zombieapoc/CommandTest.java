/*
 * End-to-end tests of enable, disable and every /zapoc subcommand, run on the ServerTestBase
 * server as the console or as named players. Each test drives commands through run, advances time
 * with tick, and checks what players received, what the log shows, or what is now in the world.
 * Several tests change a config file mid-test with set and then expect the new value to take
 * effect. Helpers here wrap tab completion and a check for the plugin's tagged items in an
 * inventory.
 */
package vn.synozo.zombieapoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import vn.synozo.zombieapoc.api.events.BloodMoonEndEvent;
import vn.synozo.zombieapoc.api.events.BloodMoonStartEvent;
import vn.synozo.zombieapoc.api.events.SupplyDropEvent;

/**
 * Enable and disable, and every /zapoc subcommand as a server owner and players use them.
 */
class CommandTest extends ServerTestBase {

    /**
     * Completion runs as the console. Passing an empty last argument, as in complete("give", ""),
     * lists every choice for that position.
     */
    private List<String> complete(String... args) {
        return server.getPluginCommand("zapoc").tabComplete(server.console, args);
    }

    /**
     * True when any slot holds a plugin item that ZombieUtils.isZItem matches against the key;
     * empty slots come through as null.
     */
    private boolean holds(Player p, String key) {
        return Arrays.stream(p.getInventory().getContents()).anyMatch(i -> ZombieUtils.isZItem(i, key));
    }

    @Test
    void enableWritesTheFilesAndDisableSavesAndCleansUp() {
        // Enabling must have written every default config, the language file and data.yml into the
        // plugin's data folder.
        for (String f : List.of("config.yml", "zombies.yml", "items.yml", "events.yml", "mechanics.yml", "turrets.yml",
                "sun-effect.yml", "spawn-control.yml", "language/messages_vi.yml", "data.yml")) {
            assertTrue(new File(data, f).exists(), f);
        }
        assertTrue(output().contains("Loaded 15 zombie types"));
        assertTrue(output().contains("Enabled apocalypse in world: world"));
        // At least nine recipes must be registered; other recipes on the server can only raise the
        // count.
        assertTrue(server.getRecipes().size() >= 9);
        Player alice = admin("Alice");
        run("as Alice zapoc summon normal");
        Zombie z = zombies().get(0);
        // 60 ticks at 20 ticks per second is 3 s, which is the server-active-seconds value disable
        // must save. Disable must also remove the summoned zombie and write campfires.yml and
        // turrets_data.yml.
        run("tick 60");
        server.shutdown();
        assertFalse(z.isValid());
        assertEquals(3, YamlConfiguration.loadConfiguration(new File(data, "data.yml")).getLong("server-active-seconds"));
        assertTrue(new File(data, "campfires.yml").exists());
        assertTrue(new File(data, "turrets_data.yml").exists());
        assertNotNull(alice);
    }

    @Test
    void activeTimeIsReadBackAndDrivesDifficultyAndThreat() throws Exception {
        join("Alice");
        run("tick 40");
        // 40 ticks is 2 s, read back as 2 / 1200 days, so one day here equals 1200 s of active
        // time.
        assertEquals(2 / 1200.0, plugin.getServerActiveDays(), 1e-9);
        // After restarting with 20 days recorded, the difficulty multiplier and threat level are
        // pinned at 1.2 and 40.
        restartAfterDays(20);
        assertEquals(20.0, plugin.getServerActiveDays(), 1e-9);
        assertEquals(1.2, ZombieSpawnService.getDifficultyMultiplier(), 1e-9);
        assertEquals(40.0, plugin.getEvolutionService().getThreatLevel(), 1e-9);
    }

    @Test
    void usageNoPermissionUnknownAndTabCompletion() {
        Player bob = join("Bob");
        // Bare /zapoc shows the usage to anyone. A subcommand without op gets the no-permission
        // reply, and an unknown one, even as op, gets unknown-command. The plugin's messages carry
        // colour codes, so they are stripped before comparing with what the player received.
        run("as Bob zapoc");
        assertTrue(last(bob).contains("hgstart"));
        run("as Bob zapoc butchery");
        assertTrue(last(bob).contains(ChatColor.stripColor(plugin.getMessage("no-permission"))));
        bob.setOp(true);
        run("as Bob zapoc fly");
        assertTrue(last(bob).contains(ChatColor.stripColor(plugin.getMessage("unknown-command"))));
        // containsAll lets completion offer more than these five names for "st". The bloodmoon
        // list must be exactly start and stop. The seven structure ids are the ones the structure
        // test later builds.
        assertTrue(complete("st").containsAll(List.of("status", "stats", "structure", "start", "stop")));
        assertTrue(complete("give", "").containsAll(List.of("molotov", "night-vision-goggles", "campfire_tier3")));
        assertTrue(complete("summon", "").containsAll(List.of("boss", "tank", "crawler")));
        assertEquals(List.of("start", "stop"), complete("bloodmoon", ""));
        assertEquals(7, complete("structure", "").size());
    }

    @Test
    void bookGoesToPlayersOnly() {
        Player bob = join("Bob");
        bob.getInventory().clear();
        run("as Bob zapoc book");
        // After clearing the inventory, the book lands in slot 0. The console gets the
        // players-only reply instead.
        assertEquals(Material.WRITTEN_BOOK, bob.getInventory().getItem(0).getType());
        run("zapoc book");
        assertTrue(output().contains("[Console] Only players can use this command."));
    }

    @Test
    void giveEveryItemAndItsErrors() {
        admin("Alice");
        Player bob = join("Bob");
        bob.getInventory().clear();
        // The command accepts zombie_camo with an underscore, while the item's tag key checked
        // below is zombie-camo with a hyphen.
        for (String key : List.of("bandage", "antivirus", "adrenaline", "zombie_camo", "radio", "molotov",
                "night-vision-goggles", "campfire_tier2")) {
            run("as Alice zapoc give " + key + " Bob");
        }
        for (String key : List.of("bandage", "antivirus", "adrenaline", "zombie-camo", "radio", "molotov", "night-vision-goggles")) {
            assertTrue(holds(bob, key), key);
        }
        // The first seven gives fill slots 0 to 6 of the cleared inventory, so the eighth, the
        // tier-2 campfire, sits in slot 7 with tier 2 stored under campfire_tier.
        assertEquals(2, bob.getInventory().getItem(7).getItemMeta().getPersistentDataContainer()
                .get(new org.bukkit.NamespacedKey(plugin, "campfire_tier"), PersistentDataType.INTEGER));
        Player alice = server.getPlayer("Alice");
        // Three failures are checked in turn: an unknown key names the key, an unknown player gets
        // player-not-found, and gun keys get their own refusal.
        run("as Alice zapoc give grenade Bob");
        assertEquals("Unknown item: grenade", last(alice));
        run("as Alice zapoc give bandage Nobody");
        assertTrue(last(alice).contains(ChatColor.stripColor(plugin.getMessage("player-not-found"))));
        run("as Alice zapoc give pistol Bob");
        assertTrue(last(alice).startsWith("Gun items are not available"));
    }

    @Test
    void summonATypeAndTheBoss() {
        Player alice = admin("Alice");
        run("as Alice zapoc summon tank");
        Zombie tank = zombies().get(0);
        assertEquals("tank", tank.getPersistentDataContainer().get(plugin.getCustomTypeKey(), PersistentDataType.STRING));
        assertTrue(tank.getCustomName().contains("Tank"));
        assertTrue(tank.hasPotionEffect(PotionEffectType.SLOWNESS) && tank.hasPotionEffect(PotionEffectType.STRENGTH));
        ZombieTier tier = plugin.getEvolutionService().getZombieTier(tank);
        // Expected health is 20 × 1.5 × 4.0 times the tier's multiplier; with a multiplier of 1.0
        // that is 120. The zombie must appear within one block of Alice.
        assertEquals(20 * 1.5 * 4.0 * tier.getHealthMultiplier(), tank.getHealth(), 1e-6);
        assertTrue(tank.getLocation().distance(alice.getLocation()) < 1);
        run("as Alice zapoc summon boss");
        // The boss is found by its boss key, since the earlier tank is also present. In Bukkit's
        // armour order, boots, leggings, chestplate, helmet, index 2 is the chestplate.
        Zombie boss = zombies().stream().filter(z -> z.getPersistentDataContainer().has(plugin.getBossKey(), PersistentDataType.BYTE)).findFirst().get();
        assertTrue(boss.getCustomName().contains("ZOMBIE BOSS"));
        assertEquals(150 * plugin.getEvolutionService().getZombieTier(boss).getHealthMultiplier(), boss.getHealth(), 1e-6);
        assertEquals(Material.DIAMOND_HELMET, boss.getEquipment().getHelmet().getType());
        assertEquals(Material.DIAMOND_CHESTPLATE, boss.getEquipment().getArmorContents()[2].getType());
    }

    @Test
    void infectAndCure() {
        Player alice = admin("Alice");
        Player bob = join("Bob");
        // An infect from the console gives 50 points and a message showing 10m. The incubation key
        // is then set by hand so the cure is shown to clear both keys.
        run("zapoc infect Bob");
        assertEquals(50, bob.getPersistentDataContainer().get(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER));
        assertTrue(last(bob).contains("10m"));
        bob.getPersistentDataContainer().set(plugin.getInfectKey(), PersistentDataType.INTEGER, 400);
        run("as Alice zapoc cure Bob");
        assertFalse(bob.getPersistentDataContainer().has(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER));
        assertFalse(bob.getPersistentDataContainer().has(plugin.getInfectKey(), PersistentDataType.INTEGER));
        assertTrue(last(bob).contains(ChatColor.stripColor(plugin.getMessage("cured"))));
        // A second cure on a player with neither key gets the not-infected reply.
        run("as Alice zapoc cure Bob");
        assertTrue(last(alice).endsWith("Player is not infected."));
    }

    @Test
    void statusAndStats() {
        Player alice = admin("Alice");
        run("as Alice zapoc summon normal");
        run("as Alice zapoc status world");
        // Status and stats send whole lines, so received.contains checks each line exactly; 50/100
        // comes from the infect just before.
        assertTrue(alice.received.contains("World: world"));
        assertTrue(alice.received.contains("Zombies: 1"));
        run("zapoc infect Alice");
        run("as Alice zapoc stats");
        assertTrue(alice.received.contains("Infected: YES (50/100 pts)"));
        assertTrue(alice.received.contains("Sanity: 100.0%"));
        assertTrue(alice.received.contains("Bleeding: NO"));
    }

    @Test
    void panicSpawnsFifteenThenWaits() {
        Player alice = admin("Alice");
        // One panic spawns 15 tagged zombies, all at y 65. A second straight away is refused with
        // a wait message and adds none.
        run("as Alice zapoc panic");
        assertEquals(15, zombies().size());
        assertTrue(zombies().stream().allMatch(z -> z.getPersistentDataContainer().has(plugin.getCustomTypeKey(), PersistentDataType.STRING)
                && z.getLocation().getY() == 65));
        run("as Alice zapoc panic");
        assertTrue(last(alice).startsWith("Please wait"));
        assertEquals(15, zombies().size());
    }

    /**
     * Records each blood moon start, blood moon end and supply drop event in the order they fire.
     */
    public static class Events implements Listener {
        final List<Object> seen = new ArrayList<>();

        @EventHandler
        public void onStart(BloodMoonStartEvent e) { seen.add(e); }

        @EventHandler
        public void onEnd(BloodMoonEndEvent e) { seen.add(e); }

        @EventHandler
        public void onDrop(SupplyDropEvent e) { seen.add(e); }
    }

    @Test
    void bloodMoonStartsAndStopsOnlyInEnabledWorlds() throws Exception {
        Events events = new Events();
        server.getPluginManager().registerEvents(events, plugin);
        run("zapoc bloodmoon start");
        assertTrue(plugin.isBloodMoon(world));
        assertTrue(output().contains("[Broadcast] " + ChatColor.stripColor(plugin.getMessage("blood-moon-start"))));
        run("zapoc bloodmoon stop");
        assertFalse(plugin.isBloodMoon(world));
        assertTrue(events.seen.get(0) instanceof BloodMoonStartEvent && events.seen.get(1) instanceof BloodMoonEndEvent);
        set("config.yml", "worlds.enabled", List.of("nether"));
        run("zapoc bloodmoon start");
        assertFalse(plugin.isBloodMoon(world));
        assertTrue(output().contains("This command is not available in this world."));
    }

    @Test
    void supplyDropAtThePlayer() throws Exception {
        set("events.yml", "supply-drop.loot.items.bread.chance", 100);
        set("events.yml", "supply-drop.loot.min-items", 7);
        // With bread's chance set to 100 and at least seven items per drop, the chest is expected
        // to hold bread. The drop lands at 0, 65, 0, where Alice stands.
        Events events = new Events();
        server.getPluginManager().registerEvents(events, plugin);
        admin("Alice");
        run("as Alice zapoc supplydrop");
        assertTrue(world.getBlockAt(0, 65, 0).getState() instanceof Chest);
        Chest chest = (Chest) world.getBlockAt(0, 65, 0).getState();
        assertTrue(Arrays.stream(chest.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.BREAD));
        assertTrue(events.seen.get(0) instanceof SupplyDropEvent);
        assertTrue(output().contains("[Broadcast] " + ChatColor.stripColor(plugin.getMessage("supply-drop"))));
    }

    @Test
    void everyStructureBuildsAndAnUnknownIsRefused() {
        Player alice = admin("Alice");
        int x = 0;
        for (String id : complete("structure", "")) {
            x += 200;
            run("tp Alice " + x + " 65 0");
            int before = zombies().size();
            run("as Alice zapoc structure " + id);
            assertEquals("Structure " + id + " spawned!", last(alice));
            int blocks = 0, chests = 0;
            java.util.Set<Integer> stairs = new java.util.HashSet<>();
            for (int dx = -25; dx <= 25; dx++) for (int dz = -25; dz <= 25; dz++) for (int y = 60; y < 100; y++) {
                Material m = world.getBlockAt(x + dx, y, dz).getType();
                if (y > 64 && !m.isAir()) blocks++;
                if (m == Material.STONE_BRICK_STAIRS) stairs.add(y);
                if (world.getBlockAt(x + dx, y, dz).getState() instanceof Chest c
                        && Arrays.stream(c.getInventory().getContents()).anyMatch(i -> i != null)) chests++;
            }
            assertTrue(blocks > 20, id + " blocks");
            assertTrue(chests > 0, id + " chests");
            assertTrue(zombies().size() > before, id + " zombies");
            // The hospital needs stairs on each level from 66 to 70. The supermarket needs a
            // zombie named Store Manager; String.valueOf turns a missing name into "null" rather
            // than throwing.
            if (id.equals("abandoned_hospital")) assertTrue(stairs.containsAll(List.of(66, 67, 68, 69, 70)), "hospital stairs " + stairs);
            if (id.equals("ransacked_supermarket")) assertTrue(zombies().stream().anyMatch(z -> String.valueOf(z.getCustomName()).contains("Store Manager")));
        }
        // None of the builds may log the terrain-validation message.
        assertFalse(output().contains("failed its normal terrain validation"));
        // The checkpoint's vehicle keeps clear of the guard booth's doorway, on the road side of the lever.
        for (int i = 1; i <= 8; i++) {
            // Eight checkpoints at z 3000 give the layout several tries at placement.
            run("tp Alice " + i * 200 + " 65 3000");
            run("as Alice zapoc structure military_checkpoint");
            Block lever = null;
            for (int dx = -15; dx <= 15; dx++) for (int dz = -15; dz <= 15; dz++) {
                if (world.getBlockAt(i * 200 + dx, 67, 3000 + dz).getType() == Material.LEVER) lever = world.getBlockAt(i * 200 + dx, 67, 3000 + dz);
            }
            // Integer division by 11 turns the lever-to-centre offset into a unit step when the
            // lever sits 11 blocks out along one axis. For example, centre x 200 and lever x 189
            // give ux = 1 and uz = 0.
            int ux = (i * 200 - lever.getX()) / 11, uz = (3000 - lever.getZ()) / 11;
            for (int k = -1; k <= 1; k++) for (int y = 66; y <= 67; y++) {
                // Swapping ux and uz in the k terms moves across the walk direction. This checks a
                // strip three blocks wide and two high, three steps from the lever toward the
                // centre, where only a chest may be solid.
                Material m = world.getBlockAt(lever.getX() + 3 * ux + k * uz, y, lever.getZ() + 3 * uz + k * ux).getType();
                assertFalse(m.isSolid() && m != Material.CHEST, "doorway " + m);
            }
        }
        // An id that is not among the structure names gets the not-found reply.
        run("as Alice zapoc structure castle");
        assertEquals("Structure not found or invalid.", last(alice));
    }

    @Test
    void butcheryRemovesCustomZombiesOnly() {
        Player alice = admin("Alice");
        run("as Alice zapoc summon normal");
        run("as Alice zapoc summon fast");
        // A zombie spawned straight from the world has no custom type tag. Butchery removes the
        // two summoned ones and leaves it, so one remains.
        world.spawnEntity(alice.getLocation(), org.bukkit.entity.EntityType.ZOMBIE);
        run("as Alice zapoc butchery");
        assertTrue(last(alice).endsWith("Butchered 2 custom zombies."));
        assertEquals(1, zombies().size());
    }

    @Test
    void reloadRereadsTheFiles() throws Exception {
        Player alice = admin("Alice");
        set("zombies.yml", "zombies.types.normal.name", "&7Walker");
        // The reloaded message in the log shows that the changed name was applied; the summoned
        // zombie's name must now end in Walker.
        assertTrue(output().contains(ChatColor.stripColor(plugin.getMessage("reloaded"))));
        run("as Alice zapoc summon normal");
        assertTrue(zombies().get(0).getCustomName().endsWith("Walker"));
    }

    @Test
    void debugItemShowsTypeAndModelData() {
        Player alice = admin("Alice");
        alice.getInventory().clear();
        run("as Alice zapoc debug item");
        // An empty hand gets its own reply. A tier-1 campfire reports its type, with model data
        // 13101 as the last line.
        assertEquals("Hand is empty.", last(alice));
        alice.getInventory().setItem(0, ZombieUtils.makeCampfire(1));
        run("as Alice zapoc debug item");
        assertTrue(alice.received.contains("Type: CAMPFIRE"));
        assertEquals("CustomModelData: 13101", last(alice));
    }

    @Test
    void wavesBossBarBossAndCountdown() throws Exception {
        set("config.yml", "waves.interval", 100);
        set("sun-effect.yml", "sun-effect.mode", "none");
        // With waves every 100 ticks, wave 1 spawns 10 zombies on the first tick and wave 2 adds
        // 12 more, for 22 in total. After stop, 200 more ticks add none.
        Player alice = admin("Alice");
        run("as Alice zapoc start world");
        run("tick");
        assertEquals(10, zombies().size());
        assertEquals("\u00a7cWave 1 started! Zombies: 10", plugin.getBossBar().getTitle());
        assertTrue(plugin.getBossBar().getPlayers().contains(alice));
        run("tick 100");
        assertEquals(10 + 12, zombies().size());
        run("as Alice zapoc stop world");
        run("tick 200");
        assertEquals(22, zombies().size());
        run("as Alice zapoc wave world 5");
        // A forced wave 5 must include a boss. Butchery then clears the custom zombies so the
        // hgstart count starts from zero.
        assertTrue(zombies().stream().anyMatch(z -> z.getPersistentDataContainer().has(plugin.getBossKey(), PersistentDataType.BYTE)));
        run("zapoc butchery");
        run("as Alice zapoc hgstart world 2");
        // 41 ticks covers the 2 s countdown with both broadcasts, and one more tick spawns its 10
        // zombies.
        run("tick 41");
        assertTrue(output().contains("[Broadcast] Apoc in 2s"));
        assertTrue(output().contains("[Broadcast] HG APOC STARTS! Survive!"));
        run("tick");
        assertEquals(10, zombies().size());
        assertNull(server.getPlayer("Nobody"));
        assertNotNull(new ItemStack(Material.AIR));
    }
}
