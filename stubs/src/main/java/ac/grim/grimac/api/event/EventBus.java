// Stand-in for GrimAC's event bus, written from GrimFlagBridge: the six-argument subscribe, unregisterListener,
// and post for the stand-in GrimAC plugin to deliver events to the listeners subscribed to their type.
package ac.grim.grimac.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {
    private record Subscription(Object owner, Class<?> type, GrimEventListener<?> listener) { }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public <T> void subscribe(Object owner, Class<T> type, GrimEventListener<T> listener, int priority, boolean ignoreCancelled, Object extra) {
        subscriptions.add(new Subscription(owner, type, listener));
    }

    public void unregisterListener(Object owner, GrimEventListener<?> listener) {
        subscriptions.removeIf(s -> s.owner() == owner && s.listener() == listener);
    }

    /** Hands the event to each listener subscribed to its type; returns how many there were. */
    @SuppressWarnings("unchecked")
    public int post(Object event) {
        int reached = 0;
        for (Subscription s : subscriptions) {
            if (!s.type().isInstance(event)) continue;
            ((GrimEventListener<Object>) s.listener()).handle(event);
            reached++;
        }
        return reached;
    }
}
