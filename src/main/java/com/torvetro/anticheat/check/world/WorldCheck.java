/*
 * Base for block-event checks, registered under the WORLD category. The place, break and interact
 * hooks do nothing by default, so a subclass overrides only the events it inspects.
 */
package com.torvetro.anticheat.check.world;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.check.Check;
import com.torvetro.anticheat.check.CheckCategory;
import com.torvetro.anticheat.player.PlayerData;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public abstract class WorldCheck extends Check {
    protected WorldCheck(AntiCheatPlugin plugin, String id, String displayName) {
        super(plugin, id, CheckCategory.WORLD, displayName);
    }

    public void onPlace(PlayerData data, Player player, Block block) {
    }

    public void onBreak(PlayerData data, Player player, Block block) {
    }

    public void onInteract(PlayerData data, Player player, Block block) {
    }
}
