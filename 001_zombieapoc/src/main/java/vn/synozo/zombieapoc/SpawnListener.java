/*
 * Keeps a plugin reference and declares no event handler methods.
 */
package vn.synozo.zombieapoc;

import org.bukkit.event.Listener;

public class SpawnListener implements Listener {
    private final ZombieApoc plugin;

    public SpawnListener(ZombieApoc plugin) {
        this.plugin = plugin;
    }
}
