// Stand-in for Bukkit's Firework.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends Entity {
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location location) {
        super(EntityType.FIREWORK_ROCKET, location);
    }

    /**
     * Returns the held meta itself, so edits apply without calling the setter; Bukkit hands out a
     * copy.
     */
    public FireworkMeta getFireworkMeta() { return meta; }
    public void setFireworkMeta(FireworkMeta meta) { this.meta = meta; }
}
