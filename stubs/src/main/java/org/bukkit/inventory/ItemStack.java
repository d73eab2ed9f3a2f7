// Stand-in for Bukkit's org.bukkit.inventory.ItemStack: type, amount and enchantments.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public int getEnchantmentLevel(Enchantment e) { return enchantments.getOrDefault(e, 0); }
    /**
     * Stores any level on any item; Bukkit's addEnchantment throws IllegalArgumentException for an
     * unfit enchantment or an out-of-range level.
     */
    public void addEnchantment(Enchantment e, int level) { enchantments.put(e, level); }

    @Override public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.enchantments.putAll(enchantments);
        return copy;
    }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (enchantments.isEmpty() ? "" : ", " + enchantments) + "}"; }
}
