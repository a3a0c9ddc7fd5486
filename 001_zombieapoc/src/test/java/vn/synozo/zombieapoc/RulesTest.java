/*
 * Pins down the numeric rules behind spawning, tiers, turret ammo, loot amounts and structure
 * placement, calling the services directly or through console lines. Time is moved forward with
 * restartAfterDays, which restarts the server on the same data folder with more recorded play
 * time, so rolls made after it see the later-day limits. rolledTypes and lootAmount repeat a roll
 * or a supply drop and return what came out, so assertions can cover every outcome allowed.
 */
package vn.synozo.zombieapoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import vn.synozo.zombieapoc.mechanic.turret.Turret;
import vn.synozo.zombieapoc.structure.StructureHelper;
import vn.synozo.zombieapoc.structure.types.RansackedSupermarket;

/**
 * The rules the jobs rest on: type weights and day limits, tier caps, turret ammo, loot amounts and
 * which blocks a structure may replace.
 */
class RulesTest extends ServerTestBase {

    /**
     * Collects the distinct types from many rolls; with hundreds of rolls every allowed type is
     * likely to appear, and a type barred at that day must not appear even once.
     */
    private Set<String> rolledTypes(int rolls) {
        Set<String> types = new HashSet<>();
        for (int i = 0; i < rolls; i++) types.add(ZombieSpawnService.selectRandomType());
        return types;
    }

    @Test
    void typeRollsFollowTheDayLimitsAndTheWeights() throws Exception {
        // At day 0 only normal, fast and miner may be rolled.
        assertTrue(Set.of("normal", "fast", "miner").containsAll(rolledTypes(500)));
        // 10 days becomes 12000 recorded seconds in restartAfterDays, which unlocks explosive but
        // none of the later types.
        restartAfterDays(10);
        Set<String> midGame = rolledTypes(2000);
        assertTrue(midGame.contains("explosive"));
        for (String late : List.of("tank", "assassin", "charger", "screamer", "spitter", "stalker", "feign_death")) {
            assertFalse(midGame.contains(late), late);
        }
        restartAfterDays(20);
        Set<String> lateGame = rolledTypes(2000);
        assertTrue(lateGame.contains("screamer") && !lateGame.contains("tank"));
        // With every type but crawler written at chance 0 and reloaded, crawler is the only type
        // left to roll.
        restartAfterDays(31);
        for (String key : plugin.getZombieTypes().keySet()) {
            if (!key.equals("crawler")) write("zombies.yml", "zombies.types." + key + ".chance", 0);
        }
        run("zapoc reload");
        assertEquals(Set.of("crawler"), rolledTypes(200));
    }

    @Test
    void tiersFollowTheThreatAndCapOnePerChunk() throws Exception {
        join("Alice");
        // At day 0 each of the 200 fresh zombies gets PRIMAL or ADAPTED and nothing else.
        for (int i = 0; i < 200; i++) {
            ZombieTier tier = plugin.getEvolutionService().determineTier(
                    (Zombie) world.spawnEntity(new Location(world, 40, 65, 40), EntityType.ZOMBIE));
            assertTrue(tier == ZombieTier.PRIMAL || tier == ZombieTier.ADAPTED, tier.name());
        }
        restartAfterDays(60);
        // x runs 100 to 109 and z is 100 plus i/30, also 100 to 109, so all 300 spawns land in
        // blocks 96 to 111, which is chunk 6, 6.
        for (int i = 0; i < 300; i++) {
            ZombieSpawnService.spawnCustomZombie(world, new Location(world, 100 + i % 10, 65, 100 + i / 30));
        }
        Map<ZombieTier, Long> counts = new java.util.EnumMap<>(ZombieTier.class);
        for (Zombie z : zombies()) {
            if (z.getLocation().getChunk().getX() == 6 && z.getLocation().getChunk().getZ() == 6) {
                counts.merge(plugin.getEvolutionService().getZombieTier(z), 1L, Long::sum);
            }
        }
        // However many spawn in that one chunk, exactly one is MUTATED and at most one ABERRANT.
        assertEquals(1, counts.getOrDefault(ZombieTier.MUTATED, 0L));
        assertTrue(counts.getOrDefault(ZombieTier.ABERRANT, 0L) <= 1);
        Zombie mutated = zombies().stream().filter(z -> plugin.getEvolutionService().getZombieTier(z) == ZombieTier.MUTATED).findFirst().get();
        // The tier prefix and one space lead the custom name.
        assertTrue(mutated.getCustomName().startsWith(ZombieTier.MUTATED.getPrefix() + " "));
    }

    @Test
    void turretAmmoFillsOnlyWhatFitsAndCapsAtTheMaximum() throws Exception {
        Player p = join("Alice");
        p.getInventory().setItem(0, ZombieUtils.makeCampfire(1));
        ItemStack turret = new ItemStack(Material.DISPENSER);
        var meta = turret.getItemMeta();
        meta.setDisplayName("Sentry Turret");
        turret.setItemMeta(meta);
        p.getInventory().setItem(0, turret);
        // A dispenser named Sentry Turret is placed as a turret.
        run("place Alice 2 65 2");
        p.getInventory().setItem(0, new ItemStack(Material.ARROW, 200));
        // 200 arrows against a turret holding 64 under a cap of 256: 192 ammo fit, taken from 96
        // arrows at 2 each, leaving 104; a second click fits nothing and takes no arrows.
        run("click Alice 2 65 2");
        assertEquals("[Turret] Loaded 192 ammo. Total: 256", last(p));
        assertEquals(104, p.getInventory().getItem(0).getAmount());
        run("click Alice 2 65 2");
        assertEquals("[Turret] Loaded 0 ammo. Total: 256", last(p));
        assertEquals(104, p.getInventory().getItem(0).getAmount());
        set("turrets.yml", "turrets.max-ammo", 70);
        // Breaking the turret and placing it again gives a fresh one under the new cap of 70.
        run("break Alice 2 65 2");
        p.getInventory().setItem(0, turret);
        run("place Alice 2 65 2");
        p.getInventory().setItem(0, new ItemStack(Material.IRON_INGOT, 5));
        // The fresh turret again starts at 64, so only 6 more fit; one of the 5 ingots is taken,
        // leaving 4, and the load is cut to those 6.
        run("click Alice 2 65 2");
        assertEquals("[Turret] Loaded 6 ammo. Total: 70", last(p));
        assertEquals(4, p.getInventory().getItem(0).getAmount());
        // addAmmo is expected to stop at the configured cap of 70 instead of adding past it.
        Turret t = new Turret(new Location(world, 0, 0, 0), "Alice", 69, 12, 3, 20);
        t.addAmmo(5);
        assertEquals(70, t.getAmmo());
    }

    private int lootAmount(String amount) throws Exception {
        // One loot entry of bread at chance 100, so slot 0 of the drop chest holds exactly the
        // amount the string parsed to.
        write("events.yml", "supply-drop.loot.items", Map.of("only", Map.of("type", "material", "material", "BREAD",
                "amount", amount, "chance", 100)));
        run("zapoc reload");
        // Cleared first so a chest from an earlier call does not remain in the spot that is read
        // afterwards.
        world.getBlockAt(0, 65, 0).setType(Material.AIR);
        run("as Alice zapoc supplydrop");
        ItemStack bread = ((Chest) world.getBlockAt(0, 65, 0).getState()).getInventory().getItem(0);
        return bread.getAmount();
    }

    @Test
    void lootAmountsParseFixedRangesAndFallBackToOne() throws Exception {
        join("Alice").setOp(true);
        // A fixed "5" gives 5, "3-4" gives either end, the reversed "7-3" gives 7, and both "-5"
        // and "lots" fall back to 1.
        assertEquals(5, lootAmount("5"));
        int ranged = lootAmount("3-4");
        assertTrue(ranged == 3 || ranged == 4);
        assertEquals(7, lootAmount("7-3"));
        assertEquals(1, lootAmount("-5"));
        assertEquals(1, lootAmount("lots"));
    }

    @Test
    void structuresReplaceOnlyAirPlantsAndListedBlocks() {
        // Air, short grass, torches, snow blocks and campfires may be overwritten; stone and glass
        // may not.
        assertTrue(StructureHelper.isReplaceable(Material.AIR));
        assertTrue(StructureHelper.isReplaceable(Material.SHORT_GRASS));
        assertTrue(StructureHelper.isReplaceable(Material.TORCH));
        assertTrue(StructureHelper.isReplaceable(Material.SNOW_BLOCK));
        assertTrue(StructureHelper.isReplaceable(Material.CAMPFIRE));
        assertFalse(StructureHelper.isReplaceable(Material.STONE));
        assertFalse(StructureHelper.isReplaceable(Material.GLASS));
        // A mob may spawn at y 65 in this world but not one block higher.
        assertTrue(StructureHelper.isValidMobSpawn(world, new Location(world, 0, 65, 0)));
        assertFalse(StructureHelper.isValidMobSpawn(world, new Location(world, 0, 66, 0)));
        world.getBlockAt(1, 65, 1).setType(Material.STONE);
        // setBlockSafe leaves the stone already at (1, 65, 1) alone but fills the open spot beside
        // it.
        StructureHelper.setBlockSafe(world, 1, 65, 1, Material.CHEST);
        StructureHelper.setBlockSafe(world, 2, 65, 1, Material.CHEST);
        assertEquals(Material.STONE, world.getBlockAt(1, 65, 1).getType());
        assertEquals(Material.CHEST, world.getBlockAt(2, 65, 1).getType());
        for (int y = 65; y <= 74; y++) world.getBlockAt(30, y, 30).setType(Material.STONE);
        // With a last argument of 6 the stone column is cleared up to y 71, which is 65 plus 6,
        // and y 72 stays stone.
        StructureHelper.levelFoundation(world, 30, 65, 30, 0, 0, Material.DIRT, 6);
        assertEquals(Material.AIR, world.getBlockAt(30, 71, 30).getType());
        assertEquals(Material.STONE, world.getBlockAt(30, 72, 30).getType());
        // Without that argument a base at y 68 gets dirt beneath it, at least from 67 down to 65.
        StructureHelper.levelFoundation(world, 40, 68, 40, 0, 0, Material.DIRT);
        assertEquals(Material.DIRT, world.getBlockAt(40, 67, 40).getType());
        assertEquals(Material.DIRT, world.getBlockAt(40, 65, 40).getType());
        // The supermarket reaches 19 forward, so a drop 16 out on every side rejects the site.
        RansackedSupermarket market = new RansackedSupermarket(plugin);
        assertTrue(market.canSpawn(new Location(world, 500, 65, 500)));
        for (int d = -16; d <= 16; d++) for (int y = 61; y <= 64; y++) {
            for (int[] c : new int[][] {{500 + d, 484}, {500 + d, 516}, {484, 500 + d}, {516, 500 + d}}) world.getBlockAt(c[0], y, c[1]).setType(Material.AIR);
        }
        assertFalse(market.canSpawn(new Location(world, 500, 65, 500)));
    }
}
