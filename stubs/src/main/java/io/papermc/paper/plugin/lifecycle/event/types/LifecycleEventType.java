// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/**
 * A bare class here; Paper's is an interface with name().
 */
public final class LifecycleEventType<E extends LifecycleEvent> {
    LifecycleEventType() { }
}
