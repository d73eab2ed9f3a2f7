// Stand-in for Bukkit's org.bukkit.potion.PotionEffectType: the effect types used.
package org.bukkit.potion;

/**
 * Only these nine types exist here; Bukkit defines many more.
 */
public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED"), SLOWNESS = new PotionEffectType("SLOWNESS"),
            HASTE = new PotionEffectType("HASTE"), MINING_FATIGUE = new PotionEffectType("MINING_FATIGUE"),
            JUMP_BOOST = new PotionEffectType("JUMP_BOOST"), LEVITATION = new PotionEffectType("LEVITATION"),
            SLOW_FALLING = new PotionEffectType("SLOW_FALLING"), DOLPHINS_GRACE = new PotionEffectType("DOLPHINS_GRACE"),
            BLINDNESS = new PotionEffectType("BLINDNESS");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
