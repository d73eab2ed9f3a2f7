// Stand-in for Paper's org.bukkit.ban.ProfileBanList: bans by profile UUID.
package org.bukkit.ban;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.BanList;

public class ProfileBanList extends BanList<PlayerProfile> {
    @Override protected boolean matches(PlayerProfile banned, PlayerProfile target) { return banned.matches(target); }
}
