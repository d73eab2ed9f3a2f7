package com.torvetro.anticheat.player;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Holds the {@link PlayerData} of every online player, keyed by UUID. */
public final class PlayerDataManager {

    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    /** The player's data, created on first use. */
    public PlayerData get(Player player) {
        return players.computeIfAbsent(player.getUniqueId(), id -> new PlayerData(id, player.getName()));
    }

    public PlayerData getIfPresent(UUID id) {
        return players.get(id);
    }

    public void remove(UUID id) {
        players.remove(id);
    }

    public Collection<PlayerData> all() {
        return Collections.unmodifiableCollection(players.values());
    }

    public int size() {
        return players.size();
    }

    public void clear() {
        players.clear();
    }
}
