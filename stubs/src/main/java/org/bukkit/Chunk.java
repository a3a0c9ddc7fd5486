// Stand-in for Bukkit's Chunk: a 16 by 16 column of the stand-in world.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

/**
 * A class here, while Bukkit's Chunk is an interface.
 */
public class Chunk {
    private final World world;
    private final int x, z;
    boolean loaded, generated;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) out.add(e);
        }
        return out.toArray(new Entity[0]);
    }
}
