// Stand-in for Bukkit's org.bukkit.event.entity.EntityResurrectEvent: a totem of undying saves an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    public EntityResurrectEvent(LivingEntity what) { super(what); }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
