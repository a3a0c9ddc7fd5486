// Stand-in for Bukkit's Projectile: flies along its velocity and hits the first living entity or solid block.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;

public class Projectile extends Entity {
    private LivingEntity shooter;
    private int age;

    public Projectile(EntityType type, Location location) {
        super(type, location);
    }

    public Object getShooter() { return shooter; }
    public void setShooter(LivingEntity shooter) { this.shooter = shooter; }

    @Override
    public void tick() {
        Vector v = getVelocity();
        if (++age > 100) {
            remove();
            return;
        }
        int steps = (int) Math.ceil(Math.sqrt(v.lengthSquared()) / 0.25);
        Vector step = getVelocity().multiply(1.0 / Math.max(1, steps));
        for (int i = 0; i < steps && isValid(); i++) {
            location.add(step);
            for (Entity e : getWorld().getEntities()) {
                Location l = e.getLocation();
                // Every living entity is hit as a box one block wide and 1.9 blocks high, whatever
                // its real size.
                if (e instanceof LivingEntity && e != shooter && Math.abs(l.getX() - location.getX()) <= 0.5
                        && Math.abs(l.getZ() - location.getZ()) <= 0.5 && location.getY() >= l.getY()
                        && location.getY() <= l.getY() + 1.9) {
                    hit(e, null);
                    return;
                }
            }
            Block b = location.getBlock();
            if (b.getType().isSolid()) {
                hit(null, b);
                return;
            }
        }
        // Only gravity is applied here, without the air drag that the game also applies.
        setVelocity(v.setY(v.getY() - 0.03));
    }

    private void hit(Entity entity, Block block) {
        Bukkit.getPluginManager().callEvent(new ProjectileHitEvent(this, entity, block));
        remove();
    }
}
