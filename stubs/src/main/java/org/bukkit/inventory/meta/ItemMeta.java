// Stand-in for Bukkit's ItemMeta: name, lore, custom model data, damage, flags, enchantments and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component name;
    private List<String> lore;
    private Integer customModelData;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return name != null; }
    public Component displayName() { return name; }
    public void displayName(Component name) { this.name = name; }

    public String getDisplayName() {
        return name == null ? "" : LegacyComponentSerializer.legacySection().serialize(name);
    }

    public void setDisplayName(String name) {
        this.name = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    /**
     * A null list throws here, where Paper's lore clears the lore.
     */
    public void lore(List<Component> lines) {
        List<String> out = new ArrayList<>();
        for (Component line : lines) out.add(LegacyComponentSerializer.legacySection().serialize(line));
        setLore(out);
    }

    public boolean hasCustomModelData() { return customModelData != null; }
    public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    public void setCustomModelData(Integer data) { this.customModelData = data; }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

    /**
     * ignoreLimit is ignored and true is always returned; Bukkit refuses a level outside the
     * enchantment's range unless ignoreLimit is set, and then returns false.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLimit) {
        enchants.put(enchantment, level);
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isEmpty() {
        return name == null && lore == null && customModelData == null && flags.isEmpty()
                && enchants.isEmpty() && data.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && o.getClass() == getClass() && Objects.equals(name, m.name)
                && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData)
                && flags.equals(m.flags) && enchants.equals(m.enchants) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, customModelData);
    }

    @Override
    public String toString() {
        return (name == null ? "" : "'" + PlainTextComponentSerializer.plainText().serialize(name) + "'")
                + (customModelData == null ? "" : " cmd=" + customModelData) + (data.isEmpty() ? "" : " " + data);
    }
}
