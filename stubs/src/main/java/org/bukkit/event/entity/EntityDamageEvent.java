// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageEvent: an entity takes damage (EntityDamageByEntityEvent shares its handler list).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause { CONTACT, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, MAGIC, CUSTOM }
    private final DamageCause cause;
    private final double damage;
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) { super(damagee); this.cause = cause; this.damage = damage; }
    public DamageCause getCause() { return cause; }
    /**
     * Fixed at construction, unlike Bukkit, where setDamage can change what getDamage returns.
     */
    public double getDamage() { return damage; }
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
