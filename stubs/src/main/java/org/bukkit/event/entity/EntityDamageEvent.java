// Stand-in for Bukkit's EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {
    public enum DamageCause { CUSTOM, ENTITY_ATTACK, FIRE_TICK }

    private final Entity entity;
    private final DamageCause cause;
    private final double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    /**
     * The final damage is the same as the raw damage here; Bukkit subtracts armour, resistance and
     * other modifiers.
     */
    public double getFinalDamage() { return damage; }
}
