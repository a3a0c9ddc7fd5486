// Stand-in for Bukkit's Damageable item meta: the meta of tools and armour, with the damage taken.
package org.bukkit.inventory.meta;

public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = damage; }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && damage == 0;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((Damageable) o).damage == damage;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
