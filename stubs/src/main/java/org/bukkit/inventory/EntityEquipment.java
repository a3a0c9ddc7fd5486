// Stand-in for Bukkit's EntityEquipment: armour (boots first, as Paper orders the armour contents) and both hands.
package org.bukkit.inventory;

import org.bukkit.Material;

public class EntityEquipment {
    /** Boots, leggings, chestplate, helmet. */
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack mainHand, offHand;
    /** The armour pieces' chances to drop at death, boots first; a mob's default is 8.5%. */
    private final float[] dropChances = {0.085f, 0.085f, 0.085f, 0.085f};

    private static ItemStack orAir(ItemStack item) {
        return item == null || item.getAmount() <= 0 ? new ItemStack(Material.AIR) : item;
    }

    private static ItemStack copy(ItemStack item) {
        return item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack getHelmet() { return armor[3] == null ? null : armor[3]; }
    public void setHelmet(ItemStack item) { armor[3] = copy(item); }
    public void setChestplate(ItemStack item) { armor[2] = copy(item); }
    public void setLeggings(ItemStack item) { armor[1] = copy(item); }
    public void setBoots(ItemStack item) { armor[0] = copy(item); }
    public ItemStack getItemInMainHand() { return orAir(mainHand); }
    public void setItemInMainHand(ItemStack item) { mainHand = copy(item); }
    public ItemStack getItemInOffHand() { return orAir(offHand); }
    public void setItemInOffHand(ItemStack item) { offHand = copy(item); }
    public void setHelmetDropChance(float chance) { dropChances[3] = chance; }
    public void setChestplateDropChance(float chance) { dropChances[2] = chance; }
    public void setLeggingsDropChance(float chance) { dropChances[1] = chance; }
    public void setBootsDropChance(float chance) { dropChances[0] = chance; }

    /** Rolls whether an armour piece (0 is the boots) drops at death. */
    public boolean dropsAtDeath(int piece) { return Math.random() < dropChances[piece]; }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < armor.length; i++) armor[i] = i < items.length ? copy(items[i]) : null;
    }

    public void clear() {
        java.util.Arrays.fill(armor, null);
        mainHand = null;
        offHand = null;
    }
}
