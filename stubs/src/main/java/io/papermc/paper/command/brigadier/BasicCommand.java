// Stand-in for Paper's io.papermc.paper.command.brigadier.BasicCommand: a command taking space-separated arguments.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;

public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);
    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) { return List.of(); }
    /**
     * Always true here; Paper's default checks the sender against permission(), which this stub
     * lacks.
     */
    default boolean canUse(CommandSender sender) { return true; }
}
