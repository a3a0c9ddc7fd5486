// Stand-in for Bukkit's PotionEffect: a type, a duration in ticks and an amplifier.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int amplifier;
    private int remaining;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.remaining = duration;
        this.amplifier = amplifier;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this(type, duration, amplifier);
    }

    public PotionEffectType getType() { return type; }

    /** One tick passes; returns the ticks left. */
    public int tick() {
        return remaining == Integer.MAX_VALUE ? remaining : --remaining;
    }

    @Override
    public String toString() {
        return type + ":" + amplifier;
    }
}
