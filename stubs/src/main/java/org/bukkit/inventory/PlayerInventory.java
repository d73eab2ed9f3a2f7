// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: the hands (never null) and the helmet and boots.
package org.bukkit.inventory;

public class PlayerInventory {
    private volatile ItemStack mainHand = ItemStack.empty(), offHand = ItemStack.empty(), helmet, boots;

    public ItemStack getItemInMainHand() { return mainHand; }
    public ItemStack getItemInOffHand() { return offHand; }
    public void setItemInMainHand(ItemStack item) { mainHand = item == null ? ItemStack.empty() : item; }
    public void setItemInOffHand(ItemStack item) { offHand = item == null ? ItemStack.empty() : item; }
    public ItemStack getHelmet() { return helmet; }
    public ItemStack getBoots() { return boots; }
    public void setHelmet(ItemStack item) { helmet = item; }
    public void setBoots(ItemStack item) { boots = item; }
}
