package com.torvetro.anticheat.protection.client;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

/**
 * Reads client information during play: the client <em>brand</em> (a short
 * identifier the game sends on connect) and the plugin-message <em>channels</em>
 * the player registers (which client mods and tools advertise themselves on).
 *
 * <p>The brand comes from the standard {@value #BRAND_CHANNEL} message; the
 * channels come from {@link PlayerRegisterChannelEvent}. Both are stored on the
 * player's {@link PlayerData}.
 */
public final class ClientInfoService implements Listener, PluginMessageListener {

    public static final String BRAND_CHANNEL = "minecraft:brand";

    /**
     * Substrings (lower-case) of common client-mod / cheat-tool channel namespaces,
     * mapped to a human-readable name. Unknown channels are still listed
     * verbatim — this map only names the ones we recognise.
     */
    private static final Map<String, String> KNOWN_CHANNELS = new LinkedHashMap<>();
    static {
        // Keys must stay lower-case because describe() lower-cases the channel before matching.
        // Order matters: the first key found inside the channel supplies the name, so a channel
        // containing two keys is named by the one listed earlier.
        KNOWN_CHANNELS.put("lunarclient", "Lunar Client");
        KNOWN_CHANNELS.put("badlion", "Badlion Client");
        KNOWN_CHANNELS.put("labymod", "LabyMod");
        KNOWN_CHANNELS.put("5zig", "5zig Mod");
        KNOWN_CHANNELS.put("xaerominimap", "Xaero's Minimap");
        KNOWN_CHANNELS.put("xaeroworldmap", "Xaero's World Map");
        KNOWN_CHANNELS.put("journeymap", "JourneyMap");
        KNOWN_CHANNELS.put("voxelmap", "VoxelMap");
        KNOWN_CHANNELS.put("worldedit", "WorldEdit CUI");
        KNOWN_CHANNELS.put("litematica", "Litematica");
        KNOWN_CHANNELS.put("malilib", "MaLiLib");
        KNOWN_CHANNELS.put("tweakeroo", "Tweakeroo");
        KNOWN_CHANNELS.put("replaymod", "ReplayMod");
        KNOWN_CHANNELS.put("feather", "Feather Client");
        KNOWN_CHANNELS.put("essential", "Essential Mod");
        KNOWN_CHANNELS.put("modmenu", "Mod Menu");
        KNOWN_CHANNELS.put("fabric", "Fabric loader/API");
        KNOWN_CHANNELS.put("forge", "Forge");
        KNOWN_CHANNELS.put("fml", "Forge (FML)");
        KNOWN_CHANNELS.put("skyblock", "SkyBlock mod");
        KNOWN_CHANNELS.put("wynntils", "Wynntils");
        KNOWN_CHANNELS.put("meteor", "Meteor Client");
        KNOWN_CHANNELS.put("wurst", "Wurst Client");
        KNOWN_CHANNELS.put("impact", "Impact Client");
    }

    private final AntiCheatPlugin plugin;

    public ClientInfoService(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the brand channel and listens for channel-register events. */
    public void register() {
        Messenger messenger = plugin.getServer().getMessenger();
        // Only the brand arrives as a plugin message. Registered channel names come through
        // PlayerRegisterChannelEvent, so both registrations are needed.
        messenger.registerIncomingPluginChannel(plugin, BRAND_CHANNEL, this);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void unregister() {
        // Only the brand channel is removed here; the event listener registered in register()
        // stays in place.
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, BRAND_CHANNEL);
    }

    // ------------------------------------------------------------------ brand

    /** Invoked by Spigot when the client sends its brand message. */
    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message) {
        // Messages on other channels and empty payloads are dropped. The empty check also keeps
        // the offset-1 read below in range; a one-byte payload yields an empty brand.
        if (!channel.equals(BRAND_CHANNEL) || message.length == 0) {
            return;
        }
        // Skip the leading length byte and strip non-printable characters.
        String brand = new String(message, 1, message.length - 1, StandardCharsets.UTF_8)
                .replaceAll("[^\\x20-\\x7E]", "").trim();
        // Each message replaces the stored brand. The result can be empty if the payload held only
        // unprintable characters.
        plugin.players().get(player).clientBrand(brand);
    }

    // ---------------------------------------------------------------- channels

    /** Records each channel a player registers. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRegisterChannel(PlayerRegisterChannelEvent event) {
        // MONITOR priority runs this after other handlers. The event fires once per channel, so
        // this stores channels one at a time.
        PlayerData data = plugin.players().get(event.getPlayer());
        data.addChannel(event.getChannel());
    }

    // ----------------------------------------------------------------- reports

    /**
     * Produces a human-readable list of a player's registered channels: the
     * names of recognised mods first, then any unrecognised channels verbatim,
     * each group sorted case-insensitively.
     */
    public List<String> describe(PlayerData data) {
        List<String> mods = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (String channel : data.channels()) {
            String lower = channel.toLowerCase(Locale.ROOT);
            String name = null;
            for (Map.Entry<String, String> known : KNOWN_CHANNELS.entrySet()) {
                // This is a substring match, not an exact one: any channel containing a key
                // counts, whatever its namespace.
                if (lower.contains(known.getKey())) {
                    name = known.getValue();
                    break;
                }
            }
            if (name != null) {
                // Several channels from one mod collapse to a single name, but each unrecognised
                // channel is kept as its own entry.
                if (!mods.contains(name)) {
                    mods.add(name);
                }
            } else {
                unknown.add(channel);
            }
        }
        // The groups are sorted separately, so recognised names always come before unknown
        // channels, whatever their spelling.
        mods.sort(String::compareToIgnoreCase);
        unknown.sort(String::compareToIgnoreCase);
        List<String> out = new ArrayList<>(mods);
        out.addAll(unknown);
        return out;
    }
}
