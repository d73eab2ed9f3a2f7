// Stand-in for the GrimAC plugin: install it with server.installPlugin(new GrimAC(), "GrimAC", version) before the
// plugin is enabled; flag(...) posts a Grim flag event for a player on the stand-in GrimAPI's event bus.
package standin;

import ac.grim.grimac.GrimAPI;
import ac.grim.grimac.api.event.events.FlagEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class GrimAC extends JavaPlugin {
    /** Posts a flag as Grim would; returns how many listeners it reached. */
    public int flag(String player, String check, double violations, String verbose) {
        StandInServer.print("[GrimAC] " + player + " failed " + check + " (vl " + violations + ") " + verbose);
        return GrimAPI.INSTANCE.getEventBus().post(new FlagEvent(player, check, violations, verbose));
    }
}
