// Stand-in for Bukkit's Tag: block groups matched by material name.
package org.bukkit;

public final class Tag {
    public static final Tag DOORS = new Tag("_DOOR");
    public static final Tag TRAPDOORS = new Tag("_TRAPDOOR");
    public static final Tag FENCE_GATES = new Tag("_FENCE_GATE");

    private final String suffix;

    private Tag(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Matches by name suffix, while Bukkit reads tag membership from server data.
     */
    public boolean isTagged(Material material) {
        String name = material.name();
        return name.endsWith(suffix) && (this != DOORS || !name.endsWith("_TRAPDOOR"));
    }
}
