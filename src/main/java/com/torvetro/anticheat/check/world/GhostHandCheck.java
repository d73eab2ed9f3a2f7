package com.torvetro.anticheat.check.world;

import com.torvetro.anticheat.AntiCheatPlugin;
import com.torvetro.anticheat.player.PlayerData;

import java.util.Locale;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Detects interaction with a block through another solid block — the
 * "ghost hand" / through-wall hit. For every block interaction the check
 * raycasts from the player's eye; if a different solid block sits between
 * eye and target, the player could not have clicked it directly.
 */
public final class GhostHandCheck extends WorldCheck {

    public GhostHandCheck(AntiCheatPlugin plugin) {
        super(plugin, "ghosthand", "GhostHand");
    }

    /**
     * Placements, breaks and interactions all run the same line-of-sight test.
     */
    @Override
    public void onPlace(PlayerData data, Player player, Block block) {
        test(data, player, block);
    }

    @Override
    public void onBreak(PlayerData data, Player player, Block block) {
        test(data, player, block);
    }

    @Override
    public void onInteract(PlayerData data, Player player, Block block) {
        test(data, player, block);
    }

    private void test(PlayerData data, Player player, Block target) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        Location eye = player.getEyeLocation();
        // rayTraceBlocks needs a world, so the check is skipped when there is none.
        if (eye.getWorld() == null) {
            return;
        }

        Vector eyeVec = eye.toVector();
        // The ray is aimed at the centre of the target block.
        Vector targetVec = target.getLocation().toVector().add(new Vector(0.5, 0.5, 0.5));
        Vector toTarget = targetVec.clone().subtract(eyeVec);
        // The length is read here because normalize() below rescales toTarget in place.
        double distance = toTarget.length();

        // Targets under 1.5 or over 7 blocks away earn a reward without a ray trace.
        if (distance < 1.5 || distance > 7.0) {
            reward(data, 1.0);
            return; // too close or too far to judge here.
        }

        // The ray ends this many blocks short of the target's centre, so blocks in front of it can
        // be found without the ray reaching deep into the target.
        double stopAt = distance - option("target-margin", 0.6);
        if (stopAt <= 0.0) {
            return;
        }

        // Fluids are ignored, and passable blocks are skipped because of the final true argument.
        RayTraceResult hit = eye.getWorld().rayTraceBlocks(
                eye, toTarget.normalize(), stopAt,
                FluidCollisionMode.NEVER, true
        );

        if (hit == null || hit.getHitBlock() == null) {
            reward(data, 1.0);
            return;
        }

        Block blocker = hit.getHitBlock();
        // The first solid block on the line was the intended target.
        if (blocker.getX() == target.getX()
                && blocker.getY() == target.getY()
                && blocker.getZ() == target.getZ()) {
            reward(data, 1.0);
            return;
        }

        double vl = data.addBuffer(id(), 1.0, bufferLimit());
        if (vl >= bufferLimit()) {
            fail(data, 1.0, String.format("interacted through %s at %.1f blocks",
                    blocker.getType().name().toLowerCase(Locale.ROOT), distance));
            data.resetBuffer(id());
        }
    }
}
