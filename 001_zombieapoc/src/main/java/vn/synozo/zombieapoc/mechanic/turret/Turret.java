/*
 * Holds the state of one sentry turret: its block location, owner name, ammo count, on/off flag,
 * time of the last shot and combat stats. A caller gates each shot with canFire and then calls
 * fire, which spends one ammo and records the time that the next canFire measures against. addAmmo
 * caps the total at the configured maximum, and isValid re-checks that the block at the location
 * is still a dispenser or player head. Equality and hashing use the location alone, so two turrets
 * at one spot count as the same turret.
 */
package vn.synozo.zombieapoc.mechanic.turret;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

import vn.synozo.zombieapoc.ZombieApoc;

/**
 * Represents a single sentry turret placed by a player.
 */
public class Turret {

    private final Location location;
    private final String owner;
    private int ammo;
    private boolean active;
    /**
     * Wall-clock milliseconds of the last shot; the starting value of 0 lets the first canFire
     * pass its cooldown check at once.
     */
    private long lastFired;
    private int range;
    private int damage;
    private int fireRate; // ticks between shots

    public Turret(Location location, String owner) {
        this.location = location;
        this.owner = owner;
        this.ammo = 64;
        // Every turret starts inactive and does not shoot until setActive(true) is called.
        this.active = false;
        this.lastFired = 0;
        this.range = 12;
        this.damage = 3;
        this.fireRate = 20;
    }

    public Turret(Location location, String owner, int ammo, int range, int damage, int fireRate) {
        this.location = location;
        this.owner = owner;
        this.ammo = ammo;
        this.active = false;
        this.lastFired = 0;
        this.range = range;
        this.damage = damage;
        this.fireRate = fireRate;
    }

    public boolean isValid() {
        // A turret with no location is never valid, and neither is one whose block has been
        // replaced by any other material.
        if (location == null) return false;
        Block block = location.getBlock();
        return isTurretBlock(block.getType());
    }

    /** A dispenser or a player head, standing or against a wall (as a head placed on a side becomes). */
    static boolean isTurretBlock(Material type) {
        return type == Material.DISPENSER || type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD;
    }

    public boolean canFire() {
        // fireRate is in ticks and is turned into milliseconds at 50 ms per tick, so the default
        // 20 ticks means at least 1000 ms between shots, measured by the system clock rather than
        // by server ticks.
        return active && ammo > 0 && (System.currentTimeMillis() - lastFired) >= fireRate * 50;
    }

    public void fire() {
        // With no ammo this does nothing and leaves lastFired as it was.
        if (ammo > 0) {
            ammo--;
            lastFired = System.currentTimeMillis();
        }
    }

    public void addAmmo(int amount) {
        // The cap is read from the turrets config on every call, defaulting to 256; for example
        // 250 + 10 gives 256.
        int maxAmmo = ZombieApoc.getInstance().getTurretsConfig().getInt("turrets.max-ammo", 256);
        // Because min is applied to the sum, a turret already above a newly lowered cap is cut
        // down to the cap even when amount is 0.
        this.ammo = Math.min(this.ammo + amount, maxAmmo);
    }

    public boolean hasAmmo() {
        return ammo > 0;
    }

    // Getters
    public Location getLocation() { return location; }
    public String getOwner() { return owner; }
    public int getAmmo() { return ammo; }
    public boolean isActive() { return active; }
    public int getRange() { return range; }
    public int getDamage() { return damage; }
    public int getFireRate() { return fireRate; }

    // Setters
    public void setActive(boolean active) { this.active = active; }
    public void setRange(int range) { this.range = range; }
    public void setDamage(int damage) { this.damage = damage; }
    public void setFireRate(int fireRate) { this.fireRate = fireRate; }

    @Override
    public String toString() {
        return "Turret{location=" + location +
            ", owner='" + owner + '\'' +
            ", ammo=" + ammo +
            ", active=" + active +
            ", range=" + range +
            ", damage=" + damage +
            ", fireRate=" + fireRate +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Turret turret = (Turret) o;
        // Compares by location only, which matches how TurretManager keys its map.
        return location.equals(turret.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }
}
