// Stand-in for Bukkit's LivingEntity: health, attributes, potion effects, equipment and the damage and death rules.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    final EntityEquipment equipment = new EntityEquipment();
    private double health = 20;
    private boolean ai = true;
    /** After a hurt, ten ticks in which no damage up to the last one lands again. */
    private int hurtTicks;
    private double lastDamage;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new AttributeInstance(20));
        attributes.put(Attribute.GENERIC_FOLLOW_RANGE, new AttributeInstance(type == EntityType.ZOMBIE ? 35 : 16));
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new AttributeInstance(0.23));
        attributes.put(Attribute.GENERIC_KNOCKBACK_RESISTANCE, new AttributeInstance(0));
    }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public double getHealth() { return health; }
    public EntityEquipment getEquipment() { return equipment; }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public void setRemoveWhenFarAway(boolean remove) { }
    public void setCanPickupItems(boolean pickup) { }

    /** Kept within 0 and the max health; 0 kills. */
    public void setHealth(double value) {
        health = Math.max(0, Math.min(value, getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue()));
        if (health == 0 && isValid()) die();
    }

    public void damage(double amount) {
        hurt(new EntityDamageEvent(this, DamageCause.CUSTOM, amount));
    }

    public void damage(double amount, Entity source) {
        hurt(new EntityDamageByEntityEvent(source, this, DamageCause.ENTITY_ATTACK, amount));
    }

    /**
     * Fires the event (already cancelled for an invulnerable entity) and takes the health unless
     * cancelled. Within ten ticks of a hurt, damage no greater than it is ignored.
     */
    public void hurt(EntityDamageEvent event) {
        if (!isValid() || health <= 0 || (hurtTicks > 0 && event.getDamage() <= lastDamage)) return;
        event.setCancelled(isInvulnerable());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !isValid()) return;
        if (event.getFinalDamage() > 0) {
            hurtTicks = 10;
            lastDamage = event.getFinalDamage();
        }
        setHealth(health - event.getFinalDamage());
    }

    /** What a death drops: each armour piece by its drop chance. */
    List<ItemStack> drops() {
        List<ItemStack> drops = new ArrayList<>();
        ItemStack[] armor = equipment.getArmorContents();
        for (int i = 0; i < armor.length; i++) {
            if (armor[i] != null && equipment.dropsAtDeath(i)) drops.add(armor[i]);
        }
        return drops;
    }

    void die() {
        fall(new EntityDeathEvent(this, drops()));
        remove();
    }

    /** Fires the death event, then drops what its list holds once the handlers have run. */
    void fall(EntityDeathEvent event) {
        Bukkit.getPluginManager().callEvent(event);
        for (ItemStack item : event.getDrops()) getWorld().dropItemNaturally(getLocation(), item);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.6, 0);
    }

    /** The first non-air block along the look direction within the distance, or null. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.1);
        for (int i = 0; i <= maxDistance * 10; i++) {
            Block b = eye.getBlock();
            if (!b.getType().isAir()) return b;
            eye.add(step);
        }
        return null;
    }

    /** Launches from the eyes along the look direction at 1.5 blocks a tick. */
    public <T extends Projectile> T launchProjectile(Class<T> type) {
        Location eye = getEyeLocation();
        T p = type.cast((type == ThrownPotion.class ? EntityType.POTION : EntityType.SNOWBALL).create(eye));
        p.setShooter(this);
        p.setVelocity(eye.getDirection().multiply(1.5));
        getWorld().entities.add(p);
        return p;
    }

    /** Effects run out, and burning hurts once a second with FIRE_TICK damage. */
    @Override
    public void tick() {
        super.tick();
        if (hurtTicks > 0) hurtTicks--;
        effects.values().removeIf(e -> e.tick() <= 0);
        if (fireTicks > 0 && --fireTicks % 20 == 0) {
            hurt(new EntityDamageEvent(this, DamageCause.FIRE_TICK, 1));
        }
    }
}
