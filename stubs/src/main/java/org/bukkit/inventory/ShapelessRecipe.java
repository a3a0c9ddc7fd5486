// Stand-in for Bukkit's ShapelessRecipe.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<Material> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(Material material) {
        return addIngredient(1, material);
    }

    public ShapelessRecipe addIngredient(int count, Material material) {
        // Unlike Bukkit, no limit of nine ingredients is enforced.
        for (int i = 0; i < count; i++) ingredients.add(material);
        return this;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public ItemStack getResult() { return result.clone(); }

    /** The grid holds exactly these ingredients, in any cells. */
    @Override
    public boolean matches(ItemStack[] grid) {
        List<Material> left = new ArrayList<>(ingredients);
        for (ItemStack item : grid) {
            if (item != null && !left.remove(item.getType())) return false;
        }
        return left.isEmpty();
    }

    @Override
    public String toString() {
        return ingredients.toString();
    }
}
