// Stand-in for Bukkit's Material: the constants the plugin names, with plain answers by kind.
package org.bukkit;

import java.util.Set;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Ladder;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, ALLIUM, ANVIL, APPLE, ARROW, AZURE_BLUET, BAKED_POTATO, BAMBOO, BARREL, BARRIER,
    BLACK_CONCRETE, BLACK_CONCRETE_POWDER, BLACK_STAINED_GLASS_PANE, BLUE_ORCHID, BLUE_WOOL, BONE, BOOK, BOW, BREAD,
    BUBBLE_COLUMN, CAMPFIRE, CARROT, CARROT_ON_A_STICK, CARVED_PUMPKIN, CAULDRON, CAVE_VINES, CAVE_VINES_PLANT,
    CHAINMAIL_BOOTS, CHAINMAIL_CHESTPLATE, CHAINMAIL_HELMET, CHAINMAIL_LEGGINGS, CHEST, CHISELED_STONE_BRICKS, COAL,
    COAL_BLOCK, COARSE_DIRT, COBBLESTONE, COBBLESTONE_WALL, COBWEB, COMPARATOR, COMPASS, COOKED_BEEF, COOKED_CHICKEN,
    COPPER_INGOT, CORNFLOWER, CRACKED_STONE_BRICKS, CRAFTING_TABLE, CUT_COPPER, CUT_COPPER_SLAB, DANDELION, DEAD_BUSH,
    DIAMOND, DIAMOND_CHESTPLATE, DIAMOND_HELMET, DIAMOND_SWORD, DIRT, DISPENSER, EMERALD, ENCHANTED_BOOK,
    ENCHANTED_GOLDEN_APPLE, EXPERIENCE_BOTTLE, FERMENTED_SPIDER_EYE, FERN, FIRE, GHAST_TEAR, GLASS, GLASS_BOTTLE,
    GLASS_PANE, GLOWSTONE_DUST, GOLDEN_APPLE, GOLDEN_CARROT, GOLDEN_CHESTPLATE, GRASS_BLOCK, GRAVEL, GRAY_CONCRETE,
    GRAY_STAINED_GLASS_PANE, HEART_OF_THE_SEA, HEAVY_WEIGHTED_PRESSURE_PLATE, IRON_AXE, IRON_BARS, IRON_BOOTS,
    IRON_CHESTPLATE, IRON_HELMET, IRON_INGOT, IRON_LEGGINGS, IRON_NUGGET, IRON_SHOVEL, IRON_SWORD, IRON_TRAPDOOR,
    JUKEBOX, KELP, KELP_PLANT, LADDER, LANTERN, LARGE_FERN, LAVA, LEATHER_BOOTS, LEATHER_CHESTPLATE, LEATHER_HELMET,
    LEATHER_LEGGINGS, LECTERN, LEVER, LIGHTNING_ROD, LIGHT_BLUE_STAINED_GLASS_PANE, LIGHT_GRAY_CONCRETE, LILAC,
    LILY_OF_THE_VALLEY, LIME_CONCRETE, MOSSY_COBBLESTONE, NETHERITE_INGOT, NETHER_BRICK_FENCE, NOTE_BLOCK, OAK_BUTTON,
    OAK_DOOR, OAK_FENCE, OAK_PLANKS, OAK_PRESSURE_PLATE, OAK_SLAB, OAK_STAIRS, OAK_TRAPDOOR, OBSERVER, OBSIDIAN,
    OXEYE_DAISY, PAPER, PEONY, PINK_PETALS, PLAYER_HEAD, PLAYER_WALL_HEAD, PODZOL, POLISHED_ANDESITE, POLISHED_ANDESITE_SLAB, POPPY,
    POTION, REDSTONE, REDSTONE_BLOCK, REDSTONE_WIRE, RED_BED, RED_CONCRETE, RED_WOOL, REPEATER, ROSE_BUSH,
    ROTTEN_FLESH, SAND, SEAGRASS, SEA_LANTERN, SHORT_GRASS, SHULKER_BOX, SLIME_BALL, SMOOTH_QUARTZ_STAIRS,
    SMOOTH_STONE, SMOOTH_STONE_SLAB, SNOW, SNOW_BLOCK, SOUL_CAMPFIRE, SOUL_FIRE, SPIDER_EYE, SPORE_BLOSSOM, STICK,
    STONE, STONE_BRICKS, STONE_BRICK_STAIRS, STONE_BRICK_WALL, STONE_BUTTON, STONE_PRESSURE_PLATE, STONE_SLAB,
    STONE_SWORD, STRING, SUGAR, SUGAR_CANE, SUNFLOWER, TALL_GRASS, TALL_SEAGRASS, TORCH, TORCHFLOWER, TRAPPED_CHEST,
    TRIPWIRE_HOOK, TUFF, TWISTING_VINES, TWISTING_VINES_PLANT, VINE, WATER, WEEPING_VINES, WEEPING_VINES_PLANT,
    WHITE_BED, WHITE_CONCRETE, WHITE_WOOL, WOODEN_AXE, WOODEN_PICKAXE, WOODEN_SHOVEL, WOODEN_SWORD, WRITTEN_BOOK;

    /** Materials that are only items, never placed as blocks. */
    private static final Set<String> ITEMS = Set.of("APPLE", "ARROW", "BAKED_POTATO", "BONE", "BOOK", "BOW", "BREAD",
            "CARROT", "CARROT_ON_A_STICK", "COAL", "COMPASS", "COOKED_BEEF", "COOKED_CHICKEN", "COPPER_INGOT", "DIAMOND",
            "EMERALD", "ENCHANTED_BOOK", "ENCHANTED_GOLDEN_APPLE", "EXPERIENCE_BOTTLE", "FERMENTED_SPIDER_EYE",
            "GHAST_TEAR", "GLASS_BOTTLE", "GLOWSTONE_DUST", "GOLDEN_APPLE", "GOLDEN_CARROT", "HEART_OF_THE_SEA",
            "IRON_INGOT", "IRON_NUGGET", "NETHERITE_INGOT", "PAPER", "POTION", "REDSTONE", "ROTTEN_FLESH", "SLIME_BALL",
            "SPIDER_EYE", "STICK", "STRING", "SUGAR", "WRITTEN_BOOK");
    /** Name parts of blocks a mob walks through: plants, fluids, fire, torches, buttons, wires. */
    private static final String[] PASSABLE = {"GRASS", "FERN", "BUSH", "VINES", "VINE", "KELP", "FIRE", "WATER",
            "LAVA", "BUBBLE", "TORCH", "BUTTON", "PRESSURE_PLATE", "LEVER", "TRIPWIRE", "WIRE", "LADDER", "COBWEB",
            "SUGAR_CANE", "BAMBOO", "ALLIUM", "AZURE_BLUET", "BLUE_ORCHID", "CORNFLOWER", "DANDELION", "LILAC",
            "LILY_OF_THE_VALLEY", "OXEYE_DAISY", "PEONY", "PINK_PETALS", "POPPY", "SUNFLOWER", "SPORE_BLOSSOM",
            "REPEATER", "COMPARATOR"};
    /** Name parts of solid blocks that light passes: glass, slabs, stairs, fences and the like. */
    private static final String[] SEE_THROUGH = {"GLASS", "SLAB", "STAIRS", "FENCE", "WALL", "DOOR", "BARS", "CHEST",
            "CAMPFIRE", "LANTERN", "LECTERN", "ANVIL", "CAULDRON", "BED", "HEAD", "ROD", "BARRIER", "SHULKER"};

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    private boolean nameHas(String[] parts) {
        for (String part : parts) {
            if (name().contains(part) && this != GRASS_BLOCK && !name().endsWith("CAMPFIRE")) return true;
        }
        return false;
    }

    /**
     * Worked out from the constant's name here, not from the game's block properties as in Bukkit:
     * anything is solid unless it is air, item-only, snow, passable by name, armour or a tool.
     */
    public boolean isSolid() {
        return !isAir() && !ITEMS.contains(name()) && this != SNOW && !nameHas(PASSABLE) && !name().endsWith("_BOOTS")
                && !name().endsWith("_HELMET") && !name().endsWith("_CHESTPLATE") && !name().endsWith("_LEGGINGS")
                && !name().startsWith("WOODEN_") && !name().contains("SWORD") && !name().contains("_AXE")
                && !name().contains("SHOVEL");
    }

    public boolean isOccluding() {
        return isSolid() && !nameHas(SEE_THROUGH);
    }

    public short getMaxDurability() {
        String n = name();
        int tier = n.startsWith("LEATHER_") ? 5 : n.startsWith("GOLDEN_") ? 7 : n.startsWith("CHAINMAIL_") || n.startsWith("IRON_") ? 15
                : n.startsWith("DIAMOND_") ? 33 : 0;
        int piece = n.endsWith("_HELMET") ? 11 : n.endsWith("_CHESTPLATE") ? 16 : n.endsWith("_LEGGINGS") ? 15 : n.endsWith("_BOOTS") ? 13 : 0;
        if (tier * piece > 0) return (short) (tier * piece);
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_SHOVEL") || n.endsWith("_PICKAXE")) {
            return (short) (n.startsWith("WOODEN_") ? 59 : n.startsWith("STONE_") ? 131 : n.startsWith("IRON_") ? 250 : 1561);
        }
        return (short) (this == BOW ? 384 : this == CARROT_ON_A_STICK ? 25 : 0);
    }

    /**
     * Beds, shulker boxes and enchanted books stack to 64 here, though in Bukkit each stacks to 1.
     */
    public int getMaxStackSize() {
        return getMaxDurability() > 0 || this == WRITTEN_BOOK || this == POTION ? 1 : 64;
    }

    /**
     * Doors come back as a plain Openable here, where Bukkit gives Door data.
     */
    public BlockData createBlockData() {
        if (this == LADDER) return new Ladder(this);
        if (name().endsWith("DOOR") || name().endsWith("FENCE_GATE")) return new Openable(this);
        return new BlockData(this);
    }
}
