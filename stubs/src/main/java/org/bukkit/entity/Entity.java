// Stand-in for Bukkit's Entity: id, location, velocity, name, flags and persistent data of one entity.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private String customName;
    private boolean customNameVisible, silent, invulnerable, persistent;
    int fireTicks;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Vector getVelocity() { return new Vector(velocity.getX(), velocity.getY(), velocity.getZ()); }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { this.fireTicks = ticks; }

    /**
     * Teleporting always succeeds and fires no event here; Bukkit fires a teleport event for
     * players, which can cancel the move.
     */
    public boolean teleport(Location loc) {
        this.location = loc.clone();
        return true;
    }

    public boolean isValid() {
        return getWorld().entities.contains(this);
    }

    public boolean isDead() {
        return !isValid();
    }

    public void remove() {
        getWorld().entities.remove(this);
    }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, dx, dy, dz));
        out.remove(this);
        return out;
    }

    /** Moves by the velocity; the stand-in server calls it once a tick. */
    public void tick() {
        // The whole velocity is applied in one tick and then dropped; the game instead moves the
        // entity over several ticks as drag and gravity wear the velocity down.
        if (!velocity.isZero()) {
            location.add(velocity);
            velocity = new Vector(0, 0, 0);
        }
    }
}
