// Stand-in for Bukkit's Skeleton.
package org.bukkit.entity;

import org.bukkit.Location;

public class Skeleton extends Mob {
    public Skeleton(Location location) {
        super(EntityType.SKELETON, location);
    }
}
