// Stand-in for Bukkit's org.bukkit.enchantments.Enchantment: the enchantments the checks read.
package org.bukkit.enchantments;

/**
 * Only a key is held here, without Bukkit's levels or item rules.
 */
public final class Enchantment {
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency"), AQUA_AFFINITY = new Enchantment("aqua_affinity"),
            DEPTH_STRIDER = new Enchantment("depth_strider"), FROST_WALKER = new Enchantment("frost_walker"), RIPTIDE = new Enchantment("riptide");

    private final String key;

    private Enchantment(String key) { this.key = key; }

    @Override public String toString() { return "minecraft:" + key; }
}
