/*
 * A fixed tier table. Each constant holds a level, a coloured name prefix, a health multiplier for
 * base max health, a bonus added to base speed and a knockback resistance that replaces the base
 * value.
 */
package vn.synozo.zombieapoc;

public enum ZombieTier {
    /**
     * The arguments are, in order: level, prefix, health multiplier, speed bonus and knockback
     * resistance.
     */
    PRIMAL(0, "§7Primal", 1.0, 0.0, 0.0),
    ADAPTED(1, "§eAdapted", 1.2, 0.1, 0.0),
    MUTATED(2, "§cMutated", 1.5, 0.2, 0.2),
    ABERRANT(3, "§4§lABERRANT", 2.5, 0.3, 0.5);

    private final int level;
    private final String prefix;
    private final double healthMultiplier;
    private final double speedBonus;
    private final double knockbackResistance;

    ZombieTier(int level, String prefix, double healthMultiplier, double speedBonus, double knockbackResistance) {
        this.level = level;
        this.prefix = prefix;
        this.healthMultiplier = healthMultiplier;
        this.speedBonus = speedBonus;
        this.knockbackResistance = knockbackResistance;
    }

    public int getLevel() {
        return level;
    }

    public String getPrefix() {
        return prefix;
    }

    public double getHealthMultiplier() {
        return healthMultiplier;
    }

    public double getSpeedBonus() {
        return speedBonus;
    }

    public double getKnockbackResistance() {
        return knockbackResistance;
    }
}
