// Stand-in for Bukkit's EntityTargetEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityTargetEvent extends CancellableEvent {
    public enum TargetReason { CUSTOM }

    private final Entity entity;
    private final Entity target;

    /**
     * Drops reason, which Bukkit keeps for getReason.
     */
    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) {
        this.entity = entity;
        this.target = target;
    }

    public Entity getEntity() { return entity; }
    public Entity getTarget() { return target; }
}
