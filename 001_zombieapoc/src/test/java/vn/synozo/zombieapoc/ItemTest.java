/*
 * Checks, against a running server, the starter kit handed out on first join, the guide book's
 * paged menu, each right-click item, the crafting recipes and the restoring of custom model data.
 * Each test builds its player through holding or join and drives the server with console lines
 * passed to run. It then reads inventory slots, persistent data keys, potion effects and the
 * player's last chat line. The helpers held and count read stack amounts, so a test can tell
 * whether a use took an item or left it in place.
 */
package vn.synozo.zombieapoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Zombie;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * The starter kit, the survival guide, every custom item used by right-click, the recipes and the
 * item protection.
 */
class ItemTest extends ServerTestBase {

    /** A player holding one stack of the item in slot 0. */
    private Player holding(String name, ItemStack item) {
        // Clearing after join removes the starter kit a first join hands out, so slot 0 holds the
        // only item and later counts see nothing else.
        Player p = join(name);
        p.getInventory().clear();
        p.getInventory().setItem(0, item);
        return p;
    }

    private int held(Player p) {
        ItemStack item = p.getInventory().getItem(0);
        // A used-up item leaves the slot empty, and that reads as 0 instead of failing on a null
        // stack.
        return item == null ? 0 : item.getAmount();
    }

    private long count(Player p, String key) {
        // Adds the amounts of every stack tagged with the key, so bandages spread over several
        // stacks still count as one total.
        return Arrays.stream(p.getInventory().getContents()).filter(i -> ZombieUtils.isZItem(i, key)).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void firstJoinGivesTheBookAndTheKitOnce() {
        Player p = join("Alice");
        assertEquals(Material.LEATHER_HELMET, p.getInventory().getHelmet().getType());
        // Bukkit lists armor contents boots first, so index 0 is the boots slot.
        assertEquals(Material.LEATHER_BOOTS, p.getInventory().getArmorContents()[0].getType());
        assertEquals(3, count(p, "bandage"));
        for (String key : List.of("antivirus", "adrenaline", "zombie-camo", "radio")) {
            assertEquals(1, count(p, key), key);
        }
        List<Material> types = Arrays.stream(p.getInventory().getContents()).filter(i -> i != null).map(ItemStack::getType).toList();
        assertTrue(types.containsAll(List.of(Material.WRITTEN_BOOK, Material.WOODEN_SWORD, Material.WOODEN_PICKAXE,
                Material.WOODEN_AXE, Material.WOODEN_SHOVEL, Material.CAMPFIRE)));
        // Quitting and joining again must not repeat the kit: there is still one written book and
        // the same 3 bandages.
        run("quit Alice");
        join("Alice");
        assertEquals(1, Arrays.stream(p.getInventory().getContents()).filter(i -> i != null && i.getType() == Material.WRITTEN_BOOK).count());
        assertEquals(3, count(p, "bandage"));
    }

    @Test
    void guideOpensTurnsPagesClosesAndKeepsItsItems() {
        Player p = holding("Alice", ZombieUtils.getGuideBook());
        run("use Alice");
        assertNotNull(p.getOpenInventory());
        assertEquals(54, p.getOpenInventory().getSize());
        // The regex removes each section sign together with the code character after it, leaving
        // the plain title text.
        assertEquals("Zombie Survival Guide", p.getOpenInventory().getItem(13).getItemMeta().getDisplayName().replaceAll("\u00a7.", ""));
        // Slot 47 turns the page, and the new title in slot 13 is read only after a tick has run.
        run("clickslot Alice 47");
        run("tick");
        assertEquals("Infection System", p.getOpenInventory().getItem(13).getItemMeta().getDisplayName().replaceAll("\u00a7.", ""));
        run("clickslot Alice 21");
        assertNotNull(p.getOpenInventory().getItem(21));
        // Clicking a menu item leaves it in its slot and puts nothing into the player's inventory,
        // which still holds just the book.
        assertEquals(1, Arrays.stream(p.getInventory().getContents()).filter(i -> i != null).count());
        // Slot 45 closes the menu, which again shows only after a tick.
        run("clickslot Alice 45");
        run("tick");
        assertNull(p.getOpenInventory());
    }

    @Test
    void bandageStopsBleedingOnlyWhenBleeding() {
        Player p = holding("Alice", ZombieUtils.getBandage());
        p.getInventory().getItem(0).setAmount(2);
        // Without the bleeding key the bandage is refused and both stay; once the key is set, one
        // use removes it and takes one bandage.
        run("use Alice");
        assertEquals("You are not bleeding!", last(p));
        assertEquals(2, held(p));
        p.getPersistentDataContainer().set(plugin.getBleedingKey(), PersistentDataType.INTEGER, 1);
        run("use Alice");
        assertFalse(p.getPersistentDataContainer().has(plugin.getBleedingKey(), PersistentDataType.INTEGER));
        assertEquals(1, held(p));
    }

    @Test
    void antivirusCuresEitherInfectionState() {
        Player p = holding("Alice", ZombieUtils.getAntivirus());
        p.getInventory().getItem(0).setAmount(3);
        run("use Alice");
        assertEquals("You are not infected!", last(p));
        assertEquals(3, held(p));
        // Either key counts as infected: first both keys are set, then only the points key, and
        // each use clears what is there, so 3 antiviruses end at 1.
        p.getPersistentDataContainer().set(plugin.getInfectKey(), PersistentDataType.INTEGER, 600);
        p.getPersistentDataContainer().set(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, 30);
        run("use Alice");
        assertFalse(p.getPersistentDataContainer().has(plugin.getInfectKey(), PersistentDataType.INTEGER));
        assertFalse(p.getPersistentDataContainer().has(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER));
        p.getPersistentDataContainer().set(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, 10);
        run("use Alice");
        assertFalse(p.getPersistentDataContainer().has(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER));
        assertEquals(1, held(p));
    }

    @Test
    void adrenalineBoostsCoolsDownAndCrashes() {
        Player p = holding("Alice", ZombieUtils.getAdrenaline());
        p.getInventory().getItem(0).setAmount(2);
        run("use Alice");
        assertTrue(p.hasPotionEffect(PotionEffectType.SPEED) && p.hasPotionEffect(PotionEffectType.STRENGTH));
        assertEquals(1, held(p));
        // A second use inside the cooldown is refused and the last dose stays in the slot.
        run("use Alice");
        assertTrue(last(p).startsWith("Adrenaline on cooldown!"));
        assertEquals(1, held(p));
        // After 200 ticks the speed and strength boost has turned into slowness and hunger.
        run("tick 200");
        assertTrue(p.hasPotionEffect(PotionEffectType.SLOWNESS) && p.hasPotionEffect(PotionEffectType.HUNGER));
    }

    @Test
    void camoKeepsZombiesFromTargeting() {
        Player p = holding("Alice", ZombieUtils.getZombieCamo());
        Zombie z = (Zombie) world.spawnEntity(p.getLocation().add(3, 0, 0), EntityType.ZOMBIE);
        run("use Alice");
        assertEquals(0, held(p));
        // The camo key holds an end time in epoch milliseconds about 60000 ms ahead of now; the
        // check allows 5000 ms of slack either way.
        long until = p.getPersistentDataContainer().get(plugin.getCamoKey(), PersistentDataType.LONG);
        assertTrue(Math.abs(until - System.currentTimeMillis() - 60000) < 5000);
        z.setTarget(p);
        assertNull(z.getTarget());
        // Moving the end time one millisecond into the past lets the same setTarget call stick.
        p.getPersistentDataContainer().set(plugin.getCamoKey(), PersistentDataType.LONG, System.currentTimeMillis() - 1);
        z.setTarget(p);
        assertEquals(p, z.getTarget());
    }

    @Test
    void radioTellsTheNextDropOrStatic() {
        Player p = holding("Alice", ZombieUtils.getRadio());
        // The first use gets the static message; after zapoc reload the reply names the block
        // coordinates of the world event task's next drop and contains " 15 ", and the radio is
        // not used up.
        run("use Alice");
        assertEquals(ChatColor.stripColor(plugin.getMessage("radio-static")), last(p));
        run("zapoc reload");
        run("use Alice");
        org.bukkit.Location drop = plugin.getWorldEventTask().getNextDropLocation();
        assertTrue(last(p).contains(drop.getBlockX() + ", " + drop.getBlockY() + ", " + drop.getBlockZ()));
        assertTrue(last(p).contains(" 15 "));
        assertEquals(1, held(p));
    }

    @Test
    void molotovIsThrownAndBurnsWhereItLands() {
        Player p = holding("Alice", ZombieUtils.getMolotov());
        Zombie z = (Zombie) world.spawnEntity(p.getLocation().add(0, 0, 4), EntityType.ZOMBIE);
        run("use Alice");
        assertEquals(0, held(p));
        // Right after use exactly one thrown potion is in flight; within 5 ticks it has landed and
        // is gone.
        assertEquals(1, world.getEntitiesByClass(ThrownPotion.class).size());
        run("tick 5");
        assertTrue(world.getEntitiesByClass(ThrownPotion.class).isEmpty());
        assertTrue(z.getFireTicks() > 0);
        // Fire is searched in a 5 by 5 patch at y 65, x from -2 to 2 and z from 2 to 6, around the
        // zombie standing 4 blocks out along z.
        int fires = 0;
        for (int x = -2; x <= 2; x++) for (int dz = 2; dz <= 6; dz++) {
            if (world.getBlockAt(x, 65, dz).getType() == Material.FIRE) fires++;
        }
        assertTrue(fires > 0);
    }

    @Test
    void gogglesGoOnTheHeadAndGiveNightVision() {
        Player p = holding("Alice", ZombieUtils.getNightVisionGoggles());
        p.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        // Using the goggles puts them on the head and moves the iron helmet back into the
        // inventory; night vision is checked after 20 ticks.
        run("use Alice");
        assertTrue(ZombieUtils.isZItem(p.getInventory().getHelmet(), "night-vision-goggles"));
        assertTrue(Arrays.stream(p.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.IRON_HELMET));
        run("tick 20");
        assertTrue(p.hasPotionEffect(PotionEffectType.NIGHT_VISION));
    }

    @Test
    void recipesAreRegisteredAndPlainCampfiresCannotUpgrade() {
        // Each key is looked up under the plugin's own namespace in the server's recipe map.
        for (String key : List.of("bandage", "bandage_vanilla", "antivirus_vanilla", "adrenaline_vanilla", "camo_vanilla",
                "radio_vanilla", "turret_vanilla", "campfire_tier2", "campfire_tier3")) {
            assertTrue(server.getRecipes().containsKey(new NamespacedKey(plugin, key)), key);
        }
        Player p = join("Alice");
        p.getInventory().setItem(20, new ItemStack(Material.CAMPFIRE));
        p.getInventory().setItem(21, ZombieUtils.makeCampfire(1));
        p.getInventory().setItem(22, new ItemStack(Material.IRON_INGOT, 8));
        // A plain campfire with four iron ingots crafts nothing, so all 8 ingots stay; a campfire
        // from makeCampfire(1) is accepted, takes 4 ingots leaving 4, and yields a campfire with
        // model data 13102.
        run("craft Alice 20 22 22 22 22");
        assertEquals(8, p.getInventory().getItem(22).getAmount());
        run("craft Alice 21 22 22 22 22");
        assertEquals(4, p.getInventory().getItem(22).getAmount());
        assertTrue(Arrays.stream(p.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.CAMPFIRE
                && i.getItemMeta().hasCustomModelData() && i.getItemMeta().getCustomModelData() == 13102));
    }

    @Test
    void customModelDataIsRestoredOnAnvilAndClick() {
        // An anvil result built from a bandage comes back with model data 13001 and clicking the
        // radio in slot 0 leaves 13005 on it, while a plain paper gets no item meta from the same
        // click.
        PrepareAnvilEvent anvil = new PrepareAnvilEvent(ZombieUtils.getBandage());
        server.getPluginManager().callEvent(anvil);
        assertEquals(13001, anvil.getResult().getItemMeta().getCustomModelData());
        Player p = holding("Alice", ZombieUtils.getRadio());
        run("clickslot Alice 0");
        assertEquals(13005, p.getInventory().getItem(0).getItemMeta().getCustomModelData());
        ItemStack plain = new ItemStack(Material.PAPER);
        p.getInventory().setItem(1, plain);
        run("clickslot Alice 1");
        assertFalse(p.getInventory().getItem(1).hasItemMeta());
    }
}
