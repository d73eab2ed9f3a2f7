package com.torvetro.anticheat.listener;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.exempt.ExemptType;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Grants the timed exemptions that follow from server events: teleports,
 * respawns, world and gamemode changes, vehicles, elytra, riptide, movement
 * potions, pistons, knockback, launches and explosions. Exemptions that follow
 * from blocks around the player are granted by {@link MovementListener}.
 */
public final class ExemptionListener implements Listener {

    /** Players this close to a moving piston may be pushed by it. */
    private static final double PISTON_RADIUS = 4.0;
    /** Velocity beyond ordinary knockback: the player is launched. */
    private static final double LAUNCH_SPEED = 1.0;
    static final Map<PotionEffectType, ExemptType> EFFECTS = Map.of(
            PotionEffectType.LEVITATION, ExemptType.LEVITATION,
            PotionEffectType.SLOW_FALLING, ExemptType.SLOW_FALLING,
            PotionEffectType.JUMP_BOOST, ExemptType.JUMP_BOOST);

    private final AntiCheatPlugin plugin;

    public ExemptionListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        exempt(event.getPlayer(), ExemptType.TELEPORT);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        exempt(event.getPlayer(), ExemptType.RESPAWN);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        exempt(event.getPlayer(), ExemptType.WORLD_CHANGE);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        exempt(event.getPlayer(), ExemptType.GAMEMODE);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        exempt(event.getEntered(), ExemptType.VEHICLE);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleExit(VehicleExitEvent event) {
        exempt(event.getExited(), ExemptType.VEHICLE);
    }

    /** Both ways: starting to glide, and the landing after it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        exempt(event.getEntity(), ExemptType.ELYTRA);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRiptide(PlayerRiptideEvent event) {
        exempt(event.getPlayer(), ExemptType.RIPTIDE);
    }

    /** Covers the whole effect when one is added, and a grace period when it ends. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        final ExemptType type = EFFECTS.get(event.getModifiedType());
        if (type == null || !(event.getEntity() instanceof Player player)) {
            return;
        }
        final PotionEffect effect = event.getNewEffect();
        final int ticks = this.plugin.exemptions().ticksFor(type) + (effect == null ? 0 : Math.max(0, effect.getDuration()));
        this.plugin.exemptions().exempt(this.plugin.players().get(player), type, ticks);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        exemptNear(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        exemptNear(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent event) {
        exempt(event.getPlayer(), ExemptType.KNOCKBACK);
        if (event.getVelocity().length() > LAUNCH_SPEED) {
            exempt(event.getPlayer(), ExemptType.LAUNCH);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        switch (event.getCause()) {
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION -> exempt(event.getEntity(), ExemptType.EXPLOSION);
            case ENTITY_ATTACK -> exempt(event.getEntity(), ExemptType.KNOCKBACK);
            default -> {
            }
        }
    }

    private void exemptNear(Block piston) {
        final Location centre = piston.getLocation().add(0.5, 0.5, 0.5);
        for (Player player : Bukkit.getOnlinePlayers()) {
            final Location at = player.getLocation();
            if (at.getWorld() == centre.getWorld()
                    && at.toVector().subtract(centre.toVector()).lengthSquared() <= PISTON_RADIUS * PISTON_RADIUS) {
                exempt(player, ExemptType.PISTON);
            }
        }
    }

    private void exempt(Entity entity, ExemptType type) {
        if (entity instanceof Player player) {
            this.plugin.exemptions().exempt(this.plugin.players().get(player), type);
        }
    }
}
