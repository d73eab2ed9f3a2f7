// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents: the COMMANDS event.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    /**
     * Paper declares COMMANDS as a prioritizable type; this one takes no priorities.
     */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>();

    private LifecycleEvents() { }
}
