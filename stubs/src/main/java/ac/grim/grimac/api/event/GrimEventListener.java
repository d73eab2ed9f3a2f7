// Stand-in for GrimAC's event listener type, written from GrimFlagBridge (a proxy whose handle(event) is called).
package ac.grim.grimac.api.event;

public interface GrimEventListener<T> {
    void handle(T event);
}
