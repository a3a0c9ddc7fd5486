/*
 * Gates custom-model-data crafting results on a matching custom ingredient, and lets players with
 * an unexpired camouflage timestamp avoid being targeted by zombies. At craft-preview time,
 * onPrepareCraft reads the expected-result and required-ingredient values from the items and
 * mechanics configs. It passes each pair to checkUpgrade, which uses hasCustomIngredient to scan
 * the grid and clears the result when the ingredient is absent.
 */
package vn.synozo.zombieapoc;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;

public class FeaturesListener implements Listener {

    private final ZombieApoc plugin;

    public FeaturesListener(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPrepareCraft(org.bukkit.event.inventory.PrepareItemCraftEvent event) {
         // The recipe is null when the grid matches no recipe, so there is no result to restrict.
         if (event.getRecipe() == null) return;

         org.bukkit.inventory.ItemStack result = event.getRecipe().getResult();
         // Only results that carry custom model data can be gated; plain vanilla results pass
         // through untouched.
         if (result == null || !result.hasItemMeta() || !result.getItemMeta().hasCustomModelData()) return;

         int resultCMD = result.getItemMeta().getCustomModelData();
         org.bukkit.inventory.CraftingInventory inv = event.getInventory();
         org.bukkit.inventory.ItemStack[] matrix = inv.getMatrix();

         var itemsCfg = plugin.getItemsConfig();
         var mechCfg = plugin.getMechanicsConfig();

         // 1. Reinforced Bat (13204 base -> 13211 reinforced)
         checkUpgrade(matrix, inv, resultCMD, itemsCfg.getInt("reinforced-bat.custom-model-data", 13211), itemsCfg.getInt("baseball-bat.custom-model-data", 13204));
         
         // 2. Spiked Bat (13211 reinforced -> 13205 spiked)
         checkUpgrade(matrix, inv, resultCMD, itemsCfg.getInt("spiked-bat.custom-model-data", 13205), itemsCfg.getInt("reinforced-bat.custom-model-data", 13211));

         // 3. Modern Axe (13208 fire -> 13209 modern)
         checkUpgrade(matrix, inv, resultCMD, itemsCfg.getInt("modern-axe.custom-model-data", 13209), itemsCfg.getInt("fire-axe.custom-model-data", 13208));

         // 4. Tactical Axe (13209 modern -> 13210 tactical)
         checkUpgrade(matrix, inv, resultCMD, itemsCfg.getInt("tactical-axe.custom-model-data", 13210), itemsCfg.getInt("modern-axe.custom-model-data", 13209));

         // 5. Campfire T2 -> 13102 result needs Item with 13101
         checkUpgrade(matrix, inv, resultCMD, mechCfg.getInt("campfires.tier2.custom-model-data", 13102), mechCfg.getInt("campfires.tier1.custom-model-data", 13101));

         // 6. Campfire T3 -> 13103 result needs Item with 13102
         checkUpgrade(matrix, inv, resultCMD, mechCfg.getInt("campfires.tier3.custom-model-data", 13103), mechCfg.getInt("campfires.tier2.custom-model-data", 13102));
    }

    /**
     * Clears the crafting result only when the previewed result's model data equals expectedResult
     * and no grid slot holds an item with requiredIngredient. Each rule is checked on its own, so
     * a result is cleared if any rule it matches fails.
     */
    private void checkUpgrade(org.bukkit.inventory.ItemStack[] matrix, org.bukkit.inventory.CraftingInventory inv, int resultCMD, int expectedResult, int requiredIngredient) {
        if (resultCMD == expectedResult) {
            if (!hasCustomIngredient(matrix, requiredIngredient)) {
                inv.setResult(null);
            }
        }
    }

    /**
     * Scans every grid slot and skips empty ones. It matches on custom model data alone, so an
     * item of any material carrying the required value satisfies the check.
     */
    private boolean hasCustomIngredient(org.bukkit.inventory.ItemStack[] matrix, int requiredCMD) {
        for (org.bukkit.inventory.ItemStack item : matrix) {
            if (item != null && item.hasItemMeta() && item.getItemMeta().hasCustomModelData()) {
                if (item.getItemMeta().getCustomModelData() == requiredCMD) return true;
            }
        }
        return false;
    }

    @org.bukkit.event.EventHandler
    public void onProjectileHit(org.bukkit.event.entity.ProjectileHitEvent event) {
    }

    @org.bukkit.event.EventHandler
    public void onPlayerInteract(org.bukkit.event.player.PlayerInteractEvent event) {
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityInteract(org.bukkit.event.entity.EntityInteractEvent event) {
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTarget(EntityTargetLivingEntityEvent event) {
        if (event.getEntity() instanceof org.bukkit.entity.Zombie && event.getTarget() instanceof org.bukkit.entity.Player p) {
            org.bukkit.NamespacedKey camoKey = plugin.getCamoKey();
            // The camouflage entry stores an expiry in epoch milliseconds; players without it are
            // targeted normally.
            if (p.getPersistentDataContainer().has(camoKey, org.bukkit.persistence.PersistentDataType.LONG)) {
                long expiry = p.getPersistentDataContainer().get(camoKey, org.bukkit.persistence.PersistentDataType.LONG);
                if (System.currentTimeMillis() < expiry) {
                    // Cancelling at HIGHEST priority stops the zombie from acquiring this player
                    // while the expiry is still in the future.
                    event.setCancelled(true);
                } else {
                    // Expired entries are removed lazily, the next time a zombie tries to target
                    // this player.
                    p.getPersistentDataContainer().remove(camoKey);
                }
            }
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
    }
}
