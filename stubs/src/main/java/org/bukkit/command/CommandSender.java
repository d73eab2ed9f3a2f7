// Stand-in for Paper's org.bukkit.command.CommandSender: an Adventure audience with a name and permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    @Override void sendMessage(Component message);
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
}
