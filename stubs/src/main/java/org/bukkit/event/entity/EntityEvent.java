// Stand-in for Bukkit's org.bukkit.event.entity.EntityEvent: base of the entity events.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    protected final Entity entity;
    public EntityEvent(Entity what) { this.entity = what; }
    public Entity getEntity() { return entity; }
}
