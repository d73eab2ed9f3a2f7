// Stand-in for GrimAC's API entry point, written from LunarAntiCheat's GrimFlagBridge: INSTANCE and its event bus.
package ac.grim.grimac;

import ac.grim.grimac.api.event.EventBus;

public final class GrimAPI {
    public static final GrimAPI INSTANCE = new GrimAPI();
    private final EventBus eventBus = new EventBus();

    private GrimAPI() { }

    public EventBus getEventBus() { return eventBus; }
}
