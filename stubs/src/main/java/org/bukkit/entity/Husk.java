// Stand-in for Bukkit's Husk, a desert zombie.
package org.bukkit.entity;

import org.bukkit.Location;

public class Husk extends Zombie {
    public Husk(Location location) {
        super(EntityType.HUSK, location);
    }
}
