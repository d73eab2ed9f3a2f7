// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: a UUID and/or a name.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) { this.id = id; this.name = name; }

    public UUID getId() { return id; }
    public String getName() { return name; }
    /** Same player, as Paper keys its profile bans: equal ids (a profile without one matches nothing). */
    public boolean matches(PlayerProfile other) {
        return id != null && id.equals(other.id);
    }
    @Override public String toString() { return "PlayerProfile{" + name + ", " + id + "}"; }
}
