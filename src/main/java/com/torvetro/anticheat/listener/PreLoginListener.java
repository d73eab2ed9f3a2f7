package com.torvetro.anticheat.listener;

import com.torvetro.anticheat.AntiCheatPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Screens logins off the main thread: anti-VPN first, then premium-account
 * verification. Either giving a reason refuses the login.
 */
public final class PreLoginListener implements Listener {

    private final AntiCheatPlugin plugin;

    public PreLoginListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return; // already refused (a ban, say): no lookups needed
        }
        final String address = event.getAddress() == null ? null : event.getAddress().getHostAddress();
        final String vpn = this.plugin.vpn().rejectionReason(event.getUniqueId(), address);
        if (vpn != null) {
            disallow(event, "login.vpn-blocked", vpn);
            return;
        }
        final String account = this.plugin.accounts().rejectionReason(event.getUniqueId(), event.getName());
        if (account != null) {
            disallow(event, "login.account-blocked", account);
        }
    }

    private void disallow(AsyncPlayerPreLoginEvent event, String key, String reason) {
        this.plugin.getSLF4JLogger().info("Refused login of {} ({}): {}", event.getName(), key, reason);
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                this.plugin.messages().getScreen(key, "player", event.getName(), "reason", reason, "appeal",
                        this.plugin.configs().main().getString("general.appeal-link", "discord.gg/yourserver")));
    }
}
