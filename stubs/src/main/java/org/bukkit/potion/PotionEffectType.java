// Stand-in for Bukkit's PotionEffectType.
package org.bukkit.potion;

public enum PotionEffectType {
    /**
     * Only these thirteen types exist here.
     */
    BLINDNESS, DARKNESS, GLOWING, HUNGER, INVISIBILITY, NAUSEA, NIGHT_VISION, POISON, REGENERATION, RESISTANCE,
    SLOWNESS, SPEED, STRENGTH;

    public String getName() {
        return name();
    }
}
