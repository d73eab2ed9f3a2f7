// Stand-in for Paper's org.bukkit.entity.Player (a class the host creates): what LunarAntiCheat calls, plus host
// setters (ping, address, flying, sprinting, ...) and the chat lines it received.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import standin.StandInServer;

public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private volatile boolean op, flying, allowFlight, sprinting, sneaking;
    private volatile int ping;
    private volatile InetSocketAddress address;

    public Player(String name, UUID uuid, InetSocketAddress address, Location location) {
        super(uuid, location);
        this.name = name;
        this.address = address;
    }

    @Override public String getName() { return name; }
    public PlayerProfile getPlayerProfile() { return new PlayerProfile(getUniqueId(), name); }
    public boolean isOnline() { return isValid(); }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    @Override public boolean hasPermission(String permission) { return StandInServer.host().hasPermission(this, permission); }

    public int getPing() { return ping; }
    /** Host setter. */
    public void setPing(int ping) { this.ping = ping; }
    public InetSocketAddress getAddress() { return address; }
    /** Host setter: the address the player connects from. */
    public void setAddress(String ip) { address = new InetSocketAddress(StandInServer.inet(ip), address.getPort()); }
    public boolean isFlying() { return flying; }
    /**
     * Sets flying even when flight is not allowed, while Bukkit throws IllegalArgumentException in
     * that case.
     */
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { allowFlight = allow; flying &= allow; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }
    @Override public double getHeight() { return sneaking ? 1.5 : 1.8; }
    /** As vanilla: creative and spectator may fly, the other modes may not. */
    @Override public void setGameMode(GameMode mode) {
        // Fires no PlayerGameModeChangeEvent, while Bukkit's setGameMode fires one and keeps the
        // old mode if it is cancelled.
        super.setGameMode(mode);
        setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
    }

    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public void sendMessage(String message) {
        synchronized (messages) { messages.add(message); }
        StandInServer.print("[" + name + "] " + message);
    }
    /** The plain-text chat lines this player received, oldest first. */
    public List<String> messages() { synchronized (messages) { return new ArrayList<>(messages); } }
    public void clearMessages() { synchronized (messages) { messages.clear(); } }

    /** Prints the kick screen; the player quits on the main thread right after. */
    public void kick(Component message) { StandInServer.host().kick(this, message); }
    /** Fires PlayerTeleportEvent (cause PLUGIN) and moves if it is not cancelled. */
    @Override public boolean teleport(Location to) { return StandInServer.host().teleport(this, to, TeleportCause.PLUGIN); }
}
