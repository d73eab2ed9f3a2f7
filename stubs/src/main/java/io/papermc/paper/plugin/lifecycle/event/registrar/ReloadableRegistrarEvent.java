// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

@FunctionalInterface
public interface ReloadableRegistrarEvent<R extends Registrar> extends LifecycleEvent {
    /**
     * Paper's event also has cause(), initial load or reload; not here.
     */
    R registrar();
}
