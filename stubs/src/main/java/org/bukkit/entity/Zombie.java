// Stand-in for Bukkit's Zombie.
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends Mob {
    /**
     * Nothing reads this flag, whereas in Bukkit setBaby makes the zombie a baby.
     */
    private boolean baby;

    public Zombie(EntityType type, Location location) {
        super(type, location);
    }

    public void setBaby() { baby = true; }
    public void setBaby(boolean baby) { this.baby = baby; }
}
