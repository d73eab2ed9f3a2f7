// Stand-in for Bukkit's org.bukkit.Tag: the CLIMBABLE block tag with its vanilla members.
package org.bukkit;

import java.util.EnumSet;

public interface Tag<T> {
    boolean isTagged(T item);

    /**
     * Vanilla's tag also holds the vine plant and cave vine blocks, which this stub's Material
     * lacks.
     */
    Tag<Material> CLIMBABLE = EnumSet.of(Material.LADDER, Material.VINE, Material.SCAFFOLDING, Material.TWISTING_VINES, Material.WEEPING_VINES)::contains;
}
