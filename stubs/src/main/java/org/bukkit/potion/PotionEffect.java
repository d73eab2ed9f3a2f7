// Stand-in for Bukkit's org.bukkit.potion.PotionEffect: type, duration in ticks (-1 = infinite) and amplifier.
package org.bukkit.potion;

public class PotionEffect {
    public static final int INFINITE_DURATION = -1;
    private final PotionEffectType type;
    private final int duration, amplifier;

    /**
     * Accepts a null type; Bukkit's constructor rejects it with IllegalArgumentException.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this.type = type; this.duration = duration; this.amplifier = amplifier; }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    @Override public String toString() { return type + ":" + duration + "t-x" + (amplifier + 1); }
}
