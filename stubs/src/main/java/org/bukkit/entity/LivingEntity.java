// Stand-in for Bukkit's org.bukkit.entity.LivingEntity (a class here): eyes, potion effects, attributes, elytra,
// swimming, riptide and the raised hand, with host setters.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private record Active(PotionEffect effect, int sinceTick) { }

    private final double eyeHeight;
    private final Map<PotionEffectType, Active> effects = new ConcurrentHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new ConcurrentHashMap<>();
    private volatile boolean gliding, swimming, riptiding, handRaised;
    private volatile int handRaisedSince, riptideUntil = Integer.MIN_VALUE;
    private volatile ItemStack activeItem = ItemStack.empty();

    public LivingEntity(UUID uuid, Location location, double width, double height, double eyeHeight) {
        super(uuid, location, width, height);
        this.eyeHeight = eyeHeight;
    }

    public double getEyeHeight() { return eyeHeight; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    /** Effects run out with server ticks (INFINITE_DURATION never does). */
    public PotionEffect getPotionEffect(PotionEffectType type) {
        Active a = effects.get(type);
        int d = a == null ? 0 : a.effect().getDuration();
        // Returns the effect as it was added, so its getDuration stays the full length, while
        // Bukkit's gives the ticks still remaining.
        return a == null || d != PotionEffect.INFINITE_DURATION && Bukkit.getCurrentTick() - a.sinceTick() >= d ? null : a.effect();
    }
    public boolean hasPotionEffect(PotionEffectType type) { return getPotionEffect(type) != null; }
    /** Host setter (no event; the host's addEffect fires EntityPotionEffectEvent). */
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), new Active(effect, Bukkit.getCurrentTick())); return true; }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    /**
     * Creates any attribute on first use, while Bukkit returns null for an attribute the entity
     * does not have.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }

    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isRiptiding() { return riptiding || Bukkit.getCurrentTick() < riptideUntil; }
    public void setRiptiding(boolean riptiding) { this.riptiding = riptiding; riptideUntil = Integer.MIN_VALUE; }
    /** Host setter: riptiding for the next given number of ticks. */
    public void setRiptidingFor(int ticks) { riptideUntil = Bukkit.getCurrentTick() + ticks; }

    public boolean isHandRaised() { return handRaised; }
    /** Ticks since the hand went up; it goes on counting with server ticks. */
    public int getHandRaisedTime() { return handRaised ? Bukkit.getCurrentTick() - handRaisedSince : 0; }
    /** Host setter: raise (or lower) the hand as if it went up {@code ticksAgo} ticks ago. */
    public void setHandRaised(boolean raised, int ticksAgo) { handRaised = raised; handRaisedSince = Bukkit.getCurrentTick() - ticksAgo; }
    public boolean hasActiveItem() { return !activeItem.isEmpty(); }
    public ItemStack getActiveItem() { return activeItem; }
    /** Host setter: the item in use (eaten, drawn, blocked with). */
    public void setActiveItem(ItemStack item) { activeItem = item == null ? ItemStack.empty() : item; }
    public void clearActiveItem() { activeItem = ItemStack.empty(); handRaised = false; }
}
