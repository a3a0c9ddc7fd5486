package vn.synozo.zombieapoc.listeners;

import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

import vn.synozo.zombieapoc.ZombieApoc;

/**
 * Takes dead zombies out of the plugin's tracking, so the behaviour task stops visiting them.
 */
public class ZombieCleanupListener implements Listener {

    private final ZombieApoc plugin;

    public ZombieCleanupListener(ZombieApoc plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onZombieDeath(EntityDeathEvent event) {
        if (event.getEntity() instanceof Zombie zombie) {
            plugin.removeZombie(zombie.getUniqueId());
        }
    }
}
