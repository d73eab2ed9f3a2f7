// Stand-in for Paper's io.papermc.paper.command.brigadier.Commands: the registrar for BasicCommands.
package io.papermc.paper.command.brigadier;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import java.util.Collection;
import java.util.Set;

public interface Commands extends Registrar {
    /** Registers the label, "plugin:label" and the aliases; returns those that were free. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
