// Stand-in for Bukkit's CreatureSpawnEvent.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class CreatureSpawnEvent extends CancellableEvent {
    /**
     * Only three reasons here, unlike Bukkit's longer list with BREEDING, COMMAND and more.
     */
    public enum SpawnReason { NATURAL, SPAWNER, CUSTOM }

    private final LivingEntity entity;
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public LivingEntity getEntity() { return entity; }
    public EntityType getEntityType() { return entity.getType(); }
    public SpawnReason getSpawnReason() { return reason; }
    public Location getLocation() { return entity.getLocation(); }
}
