// Stand-in for Bukkit's org.bukkit.ban.IpBanList: bans by address.
package org.bukkit.ban;

import java.net.InetAddress;
import org.bukkit.BanList;

public class IpBanList extends BanList<InetAddress> {
    @Override protected boolean matches(InetAddress banned, InetAddress target) { return banned.equals(target); }
}
