// Stand-in for Bukkit's Inventory: numbered slots of item stacks; a stack of amount 0 leaves its slot empty.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, String title) {
        this(holder, size, Component.text(title));
    }

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return slots.length; }

    public ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        return item == null || item.getAmount() <= 0 || item.getType().isAir() ? null : item;
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    /** Tops up similar stacks, then fills empty slots; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null stacks are skipped here; Bukkit rejects a null element with an exception.
            if (item == null || item.getType().isAir()) continue;
            int amount = item.getAmount();
            int max = item.getType().getMaxStackSize();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                ItemStack here = getItem(s);
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int move = Math.min(amount, max - here.getAmount());
                    here.setAmount(here.getAmount() + move);
                    amount -= move;
                }
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (getItem(s) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, max));
                    slots[s] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }
}
