// Stand-in for Bukkit's WorldUnloadEvent.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/**
 * Cannot be cancelled, unlike Bukkit's.
 */
public class WorldUnloadEvent extends Event {
    private final World world;

    public WorldUnloadEvent(World world) {
        this.world = world;
    }

    public World getWorld() { return world; }
}
