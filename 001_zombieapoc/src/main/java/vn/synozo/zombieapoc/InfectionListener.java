package vn.synozo.zombieapoc;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import vn.synozo.zombieapoc.api.events.ZombieInfectEvent;

/**
 * Handles player infection: building infection points
 * and applying parasite effects when zombies hit the player.
 */
public class InfectionListener implements Listener {

    private final ZombieApoc plugin;

    public InfectionListener(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    /**
     * Khi zombie đánh player, tăng dần điểm nhiễm lên.
     * Cứ mỗi đòn có tỉ lệ nhất định cộng thêm vài điểm.
     */
    @EventHandler
    public void onZombieHit(EntityDamageByEntityEvent event) {
        // This flag only stops hit-based gain here; the villager and zombie checks below still
        // read existing points.
        if (!plugin.getPluginConfig().getBoolean("infection.enabled", true)) {
            return;
        }

        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!(event.getDamager() instanceof Zombie)) {
            return;
        }

        // Người có quyền immune không bao giờ bị tăng điểm nhiễm
        if (player.hasPermission("zapoc.immune")) {
            return;
        }

        // Each zombie hit has a 30% chance of +5 points, capped at 100; for example, 97 becomes
        // 100.
        if (ThreadLocalRandom.current().nextDouble() < 0.3) {
            PersistentDataContainer pdc = player.getPersistentDataContainer();
            int currentPoints = pdc.getOrDefault(
                    plugin.getInfectionPointsKey(),
                    PersistentDataType.INTEGER,
                    0
            );
            // At 100 nothing is written and no message is sent.
            if (currentPoints < 100) {
                // Other plugins may stop the infection.
                ZombieInfectEvent infectEvent = new ZombieInfectEvent(player, (Zombie) event.getDamager());
                Bukkit.getPluginManager().callEvent(infectEvent);
                if (infectEvent.isCancelled()) {
                    return;
                }
                int newPoints = Math.min(100, currentPoints + 5);
                pdc.set(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER, newPoints);

                // Hiệu ứng nhẹ báo hiệu bị "dính"
                if (ThreadLocalRandom.current().nextDouble() < 0.2) {
                    player.sendMessage(ChatColor.DARK_GRAY + "You feel feverish...");
                }
            }
        }
    }

    /**
     * Chặn mở GUI Villager nếu điểm nhiễm quá cao.
     */
    @EventHandler
    public void onVillagerInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof org.bukkit.entity.Villager)) return;
        
        Player player = event.getPlayer();
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        // A player without the key has never gained points and is treated as uninfected.
        if (!pdc.has(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER)) return;
        
        int points = pdc.get(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER);
        // At 60 or more points, trading is blocked; zombies ignore the player from 80.
        if (points >= 60) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "The villager looks at you with terror and refuses to speak.");
            
            org.bukkit.entity.Villager v = (org.bukkit.entity.Villager) event.getRightClicked();
            v.getWorld().playSound(v.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }

    /**
     * Zombies stop targeting players whose infection is very high.
     */
    @EventHandler
    public void onZombieTarget(EntityTargetLivingEntityEvent event) {
        // Cancelling here is independent of camouflage; either one stops the zombie.
        if (!(event.getTarget() instanceof Player player)) return;
        if (!(event.getEntity() instanceof org.bukkit.entity.Zombie)) return;

        PersistentDataContainer pdc = player.getPersistentDataContainer();
        if (!pdc.has(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER)) return;

        int points = pdc.get(plugin.getInfectionPointsKey(), PersistentDataType.INTEGER);
        // Nếu điểm nhiễm cực cao (>= 80), zombie coi player như đồng loại và bỏ qua
        if (points >= 80) {
            event.setCancelled(true);
        }
    }
}
