// Stand-in for Paper's io.papermc.paper.ban.BanListType: which ban list Bukkit#getBanList returns.
package io.papermc.paper.ban;

import org.bukkit.BanList;
import org.bukkit.ban.IpBanList;
import org.bukkit.ban.ProfileBanList;

public final class BanListType<T extends BanList<?>> {
    public static final BanListType<ProfileBanList> PROFILE = new BanListType<>();
    public static final BanListType<IpBanList> IP = new BanListType<>();

    private BanListType() { }
}
