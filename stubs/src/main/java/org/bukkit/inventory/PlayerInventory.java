// Stand-in for Bukkit's PlayerInventory: 36 slots with a held hotbar slot, plus the armour and off hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private final EntityEquipment gear;
    private int heldSlot;

    public PlayerInventory(EntityEquipment gear) {
        super(null, 36, "Inventory");
        this.gear = gear;
    }

    public int getHeldItemSlot() { return heldSlot; }
    public void setHeldItemSlot(int slot) { heldSlot = slot; }
    public ItemStack getHelmet() { return gear.getHelmet(); }
    public void setHelmet(ItemStack item) { gear.setHelmet(item); }
    public void setChestplate(ItemStack item) { gear.setChestplate(item); }
    public void setLeggings(ItemStack item) { gear.setLeggings(item); }
    public void setBoots(ItemStack item) { gear.setBoots(item); }
    public ItemStack[] getArmorContents() { return gear.getArmorContents(); }
    public ItemStack getItemInOffHand() { return gear.getItemInOffHand(); }

    /** The held stack itself (an AIR stack when the slot is empty), so changing its amount changes the slot. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public void clear() {
        super.clear();
        gear.clear();
    }
}
