// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager: handlers by event type;
// the host fires COMMANDS after onEnable.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleEventManager<O> {
    private record Registration(LifecycleEventType<?> type, LifecycleEventHandler<?> handler) { }

    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> eventType, LifecycleEventHandler<? super E> handler) {
        handlers.add(new Registration(eventType, handler));
    }

    /** Host: runs the handlers registered for a type. */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<E> eventType, E event) {
        for (Registration r : handlers) if (r.type() == eventType) ((LifecycleEventHandler<E>) r.handler()).run(event);
    }
}
