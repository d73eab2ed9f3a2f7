// Stand-in for Bukkit's org.bukkit.event.entity.EntityPotionEffectEvent: a potion effect is added, changed or removed.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }
    private final PotionEffect oldEffect, newEffect;
    private final Action action;
    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect, Action action) {
        super(entity); this.oldEffect = oldEffect; this.newEffect = newEffect; this.action = action;
    }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public PotionEffect getOldEffect() { return oldEffect; }
    public PotionEffect getNewEffect() { return newEffect; }
    public Action getAction() { return action; }
    public PotionEffectType getModifiedType() { return (newEffect != null ? newEffect : oldEffect).getType(); }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
