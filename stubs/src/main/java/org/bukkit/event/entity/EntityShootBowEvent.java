// Stand-in for Bukkit's org.bukkit.event.entity.EntityShootBowEvent: an entity shoots a bow.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private final ItemStack bow;
    private final float force;
    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, float force) { super(shooter); this.bow = bow; this.force = force; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public ItemStack getBow() { return bow; }
    public float getForce() { return force; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
