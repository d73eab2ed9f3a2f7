// Stand-in for Bukkit's org.bukkit.plugin.messaging.Messenger (a class here): incoming plugin channels, and
// delivery of a client's plugin messages to the listeners on the channel.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) { }

    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // No channel-name check, and a repeated registration is kept and receives each message
        // again; Bukkit throws IllegalArgumentException for it.
        incoming.add(new Registration(plugin, channel, listener));
    }
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(r -> r.plugin() == plugin && r.channel().equals(channel));
    }
    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(r -> r.plugin() == plugin); }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration r : incoming) {
            if (r.channel().equals(channel) && r.plugin().isEnabled()) r.listener().onPluginMessageReceived(channel, source, message);
        }
    }
}
