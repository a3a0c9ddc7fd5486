/*
 * Immutable holder for one gun's configured stats, built by ZGunArsenal.loadGuns from an
 * items.guns section and looked up by its id. Every field is final and set once in the
 * constructor, and only getters are exposed, so a config reload produces new instances rather than
 * changing existing ones.
 */
package vn.synozo.zombieapoc.items.gun;

import org.bukkit.Material;
import org.bukkit.Sound;

public class ZGunStats {

    // Identifiers
    private final String id;
    /**
     * Equals the id when the config section has no name entry.
     */
    private final String name;
    private final String ammoType; // ID of the ammo item

    // Visuals
    private final Material material;
    /**
     * ItemProtectionListener writes this value back onto any item whose gun_type tag names this id
     * and whose model data differs, so changing it in config updates existing items when they are
     * next clicked or put through an anvil.
     */
    private final int customModelData;

    // Combat Data
    private final double damage;
    private final double headshotMultiplier;

    // Mechanics
    private final int maxAmmo;
    private final long fireRateTicks;
    private final long reloadTicks;
    /**
     * No bounds are enforced here: values are stored exactly as read, with defaults coming from
     * ZGunArsenal (accuracy 0.9, recoil 0.1 and 0.2).
     */
    private final double accuracy;
    private final double recoilX;
    private final double recoilY;
    private final Sound fireSound;
    private final Sound reloadSound;

    /**
     * Defaults to 50.0 when the config omits range.
     */
    private final double range;
    private final int zoomLevel;

    /**
     * There are seventeen positional parameters, and ZGunArsenal must pass them in exactly this
     * order. Damage and headshot multiplier, accuracy and both recoils, and range are all doubles,
     * so swapping two of them still compiles.
     */
    public ZGunStats(String id, String name, String ammoType, Material material, int customModelData, double damage,
            double headshotMultiplier, int maxAmmo, long fireRateTicks, long reloadTicks, double accuracy,
            double recoilX, double recoilY, Sound fireSound, Sound reloadSound, double range, int zoomLevel) {
        this.id = id;
        this.name = name;
        this.ammoType = ammoType;
        this.material = material;
        this.customModelData = customModelData;
        this.damage = damage;
        this.headshotMultiplier = headshotMultiplier;
        this.maxAmmo = maxAmmo;
        this.fireRateTicks = fireRateTicks;
        this.reloadTicks = reloadTicks;
        this.accuracy = accuracy;
        this.recoilX = recoilX;
        this.recoilY = recoilY;
        this.fireSound = fireSound;
        this.reloadSound = reloadSound;
        this.range = range;
        this.zoomLevel = zoomLevel;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAmmoType() {
        return ammoType;
    }

    public Material getMaterial() {
        return material;
    }

    public int getCustomModelData() {
        return customModelData;
    }

    public double getDamage() {
        return damage;
    }

    public double getHeadshotMultiplier() {
        return headshotMultiplier;
    }

    public int getMaxAmmo() {
        return maxAmmo;
    }

    public long getFireRateTicks() {
        return fireRateTicks;
    }

    public long getReloadTicks() {
        return reloadTicks;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getRecoilX() {
        return recoilX;
    }

    public double getRecoilY() {
        return recoilY;
    }

    public Sound getFireSound() {
        return fireSound;
    }

    public Sound getReloadSound() {
        return reloadSound;
    }

    public double getRange() {
        return range;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
}
