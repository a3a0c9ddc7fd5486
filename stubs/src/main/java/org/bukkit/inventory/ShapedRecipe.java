// Stand-in for Bukkit's ShapedRecipe.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] shape;
    private final Map<Character, Material> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /**
     * Unlike Bukkit, no check that there are one to three rows of equal length.
     */
    public ShapedRecipe shape(String... rows) {
        this.shape = rows;
        return this;
    }

    /**
     * Unlike Bukkit, accepts a character absent from the shape.
     */
    public ShapedRecipe setIngredient(char c, Material material) {
        ingredients.put(c, material);
        return this;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public ItemStack getResult() { return result.clone(); }

    /** The grid's filled cells, cut to their bounds, lay out the shape; a space in the shape is an empty cell. */
    @Override
    public boolean matches(ItemStack[] grid) {
        int top = 3, left = 3, bottom = -1, right = -1;
        for (int i = 0; i < 9; i++) {
            if (grid[i] == null) continue;
            top = Math.min(top, i / 3);
            bottom = Math.max(bottom, i / 3);
            left = Math.min(left, i % 3);
            right = Math.max(right, i % 3);
        }
        if (bottom - top + 1 != shape.length || right - left + 1 != shape[0].length()) return false;
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length(); c++) {
                Material want = ingredients.get(shape[r].charAt(c));
                ItemStack item = grid[(top + r) * 3 + left + c];
                if (want == null ? item != null : item == null || item.getType() != want) return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return String.join("/", shape) + " " + ingredients;
    }
}
