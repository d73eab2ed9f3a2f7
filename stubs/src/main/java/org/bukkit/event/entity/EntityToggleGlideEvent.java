// Stand-in for Bukkit's org.bukkit.event.entity.EntityToggleGlideEvent: an entity starts or stops elytra gliding.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private final boolean gliding;
    public EntityToggleGlideEvent(LivingEntity who, boolean gliding) { super(who); this.gliding = gliding; }
    public boolean isGliding() { return gliding; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
