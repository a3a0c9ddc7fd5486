// Stand-in for Bukkit's EntityInteractEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/**
 * Unlike Bukkit's event, holds no block for getBlock.
 */
public class EntityInteractEvent extends CancellableEvent {
    private final Entity entity;

    public EntityInteractEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}
