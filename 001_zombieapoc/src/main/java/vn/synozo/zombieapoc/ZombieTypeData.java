/*
 * An immutable record of one configured zombie type, read by the spawn service.
 */
package vn.synozo.zombieapoc;

public class ZombieTypeData {
    private final String key;
    private final String name;
    /**
     * This is a relative weight, summed only over the types allowed at the current server age, so
     * the weights need not total 100.
     */
    private final double chance;
    private final double healthMulti;
    /**
     * The potion levels are used as amplifiers, and 0 means no effect. When both are set, speed
     * overrides slowness.
     */
    private final int speedLevel;
    private final int slownessLevel;
    private final int strengthLevel;
    /**
     * 0 means no custom head. Any other value, negative included, fits a carved pumpkin with that
     * model data.
     */
    private final int customModelData;

    public ZombieTypeData(String key, String name, double chance, double healthMulti, int speedLevel, int slownessLevel,
            int strengthLevel, int customModelData) {
        this.key = key;
        this.name = name;
        this.chance = chance;
        this.healthMulti = healthMulti;
        this.speedLevel = speedLevel;
        this.slownessLevel = slownessLevel;
        this.strengthLevel = strengthLevel;
        this.customModelData = customModelData;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public double getChance() {
        return chance;
    }

    public double getHealthMulti() {
        return healthMulti;
    }

    public int getSpeedLevel() {
        return speedLevel;
    }

    public int getSlownessLevel() {
        return slownessLevel;
    }

    public int getStrengthLevel() {
        return strengthLevel;
    }

    public int getCustomModelData() {
        return customModelData;
    }
}
