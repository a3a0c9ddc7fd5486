// Stand-in for Bukkit's Mob: a living entity with a target and a path.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private final Pathfinder pathfinder = new Pathfinder();

    public Mob(EntityType type, Location location) {
        super(type, location);
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** Fires EntityTargetLivingEntityEvent; a cancelled event keeps the old target. */
    public void setTarget(LivingEntity newTarget) {
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(this, newTarget, EntityTargetEvent.TargetReason.CUSTOM);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) target = newTarget;
    }

    public Pathfinder getPathfinder() {
        return pathfinder;
    }

    /** The mob's walk toward an entity; the stand-in server moves it a step each tick. */
    public class Pathfinder {
        private Entity goal;

        public Object getCurrentPath() {
            return goal != null && goal.isValid() ? goal : null;
        }

        public boolean moveTo(LivingEntity entity, double speed) {
            goal = entity;
            return true;
        }
    }

    @Override
    public void tick() {
        super.tick();
        Entity goal = pathfinder.goal;
        if (hasAI() && goal != null && goal.isValid() && goal.getWorld() == getWorld()) {
            org.bukkit.util.Vector dir = goal.getLocation().toVector().subtract(getLocation().toVector());
            if (dir.lengthSquared() > 1) location.add(dir.normalize().multiply(0.2));
        }
    }
}
