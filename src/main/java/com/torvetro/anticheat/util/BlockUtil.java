package com.torvetro.anticheat.util;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * World queries used by the physics-sensitive checks.
 *
 * <p>Every query checks that the relevant chunks are loaded before reading blocks, and falls back
 * to a conservative default when they are not.</p>
 */
public final class BlockUtil {

    /** Player half-width. */
    private static final double HALF_WIDTH = 0.3d;

    private BlockUtil() {
    }

    /** True when a solid block lies under any corner or the center of the player's feet. */
    public static boolean isOnGround(Location loc, double yOffset) {
        World world = loc.getWorld();
        if (world == null) {
            return false;
        }

        // yOffset reaches below the feet, so a player resting exactly on a block top still reads
        // that block. For example, y = 64.0 with an offset of 0.01 probes 63.99, which is block
        // 63.
        double checkY = loc.getY() - yOffset;
        double x = loc.getX();
        double z = loc.getZ();

        // The four corners of the 0.6-wide footprint count along with the center, so a player
        // standing with only an edge over a block still counts as grounded.
        return isSolidAt(world, x - HALF_WIDTH, checkY, z - HALF_WIDTH)
                || isSolidAt(world, x - HALF_WIDTH, checkY, z + HALF_WIDTH)
                || isSolidAt(world, x + HALF_WIDTH, checkY, z - HALF_WIDTH)
                || isSolidAt(world, x + HALF_WIDTH, checkY, z + HALF_WIDTH)
                || isSolidAt(world, x, checkY, z);
    }

    private static boolean isSolidAt(World world, double x, double y, double z) {
        // Math.floor, not a plain cast, keeps negative coordinates in the right block. -0.3 floors
        // to -1, while a cast would give 0.
        int blockX = (int) Math.floor(x);
        int blockY = (int) Math.floor(y);
        int blockZ = (int) Math.floor(z);

        // Blocks are never read in an unloaded chunk. Unloaded terrain counts as not solid, so the
        // player is treated as airborne there.
        if (!world.isChunkLoaded(blockX >> 4, blockZ >> 4)) {
            return false;
        }
        return world.getBlockAt(blockX, blockY, blockZ).getType().isSolid();
    }

    /** True when the chunks beneath the player are all loaded. */
    public static boolean isChunkLoaded(Location loc) {
        World world = loc.getWorld();
        if (world == null) {
            return false;
        }

        // ">> 4" turns a block coordinate into a chunk coordinate and floors negatives (-1 >> 4 =
        // -1). A 0.6-wide box spans at most two chunks on each axis.
        int minX = (int) Math.floor(loc.getX() - HALF_WIDTH) >> 4;
        int maxX = (int) Math.floor(loc.getX() + HALF_WIDTH) >> 4;
        int minZ = (int) Math.floor(loc.getZ() - HALF_WIDTH) >> 4;
        int maxZ = (int) Math.floor(loc.getZ() + HALF_WIDTH) >> 4;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!world.isChunkLoaded(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when the player's body overlaps liquid at feet or head height. */
    public static boolean isInLiquid(Location loc) {
        World world = loc.getWorld();
        if (world == null || !isChunkLoaded(loc)) {
            return false;
        }
        return loc.getBlock().isLiquid() || loc.clone().add(0, 1, 0).getBlock().isLiquid();
    }

    /** True when the player is inside a climbable block (ladder, vine, scaffolding, …). */
    public static boolean isOnClimbable(Location loc) {
        World world = loc.getWorld();
        if (world == null || !isChunkLoaded(loc)) {
            return false;
        }
        Material type = loc.getBlock().getType();
        return Tag.CLIMBABLE.isTagged(type) || type == Material.SCAFFOLDING;
    }

    /**
     * True when any block in the surrounding 3x3x3 region would legitimately displace a player —
     * liquids, climbables, and movement modifiers. Used to suppress movement checks near them.
     */
    public static boolean hasSpecialMovementBlockNearby(Location loc) {
        World world = loc.getWorld();
        if (world == null || !isChunkLoaded(loc)) {
            return true; // Err on the side of not flagging movement.
        }

        int baseX = loc.getBlockX();
        int baseY = loc.getBlockY();
        int baseZ = loc.getBlockZ();

        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int y = baseY + dy;
                    // getMaxHeight is exclusive and getMinHeight is inclusive. Rows outside the
                    // world are skipped, not counted as special.
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                        continue;
                    }
                    // A neighbour column can lie in a chunk that isChunkLoaded(loc) never covered.
                    // For example, baseX 15 plus dx 1 lands in chunk 1. An unloaded neighbour
                    // suppresses the check, the same as an unloaded center.
                    if (!world.isChunkLoaded((baseX + dx) >> 4, (baseZ + dz) >> 4)) {
                        return true;
                    }
                    if (isSpecial(world.getBlockAt(baseX + dx, y, baseZ + dz).getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Blocks that push, slow, bounce or lift a player, so movement near them cannot be judged by
     * the plain speed rules.
     */
    private static boolean isSpecial(Material type) {
        return type == Material.WATER
                || type == Material.LAVA
                || Tag.CLIMBABLE.isTagged(type)
                || type == Material.SCAFFOLDING
                || type == Material.COBWEB
                || type == Material.SWEET_BERRY_BUSH
                || type == Material.POWDER_SNOW
                || type == Material.SOUL_SAND
                || type == Material.HONEY_BLOCK
                || type == Material.BUBBLE_COLUMN
                || type == Material.BIG_DRIPLEAF
                || type == Material.SLIME_BLOCK;
    }

    /**
     * True when the player's bounding box intersects any solid block. Used by the phase check.
     *
     * <p>Iterates the block positions the player's box overlaps and tests the box against each
     * solid block's real collision shape, so blocks smaller than a full cube (fences, slabs, snow)
     * only count where their shape actually overlaps.</p>
     */
    public static boolean isInsideSolid(Player player, Location loc) {
        World world = loc.getWorld();
        if (world == null || !isChunkLoaded(loc)) {
            return false;
        }

        // The box is 0.6 wide and 1.8 tall, measured up from the feet.
        BoundingBox playerBox = BoundingBox.of(
                loc.toVector().add(new Vector(-0.3, 0.0, -0.3)),
                loc.toVector().add(new Vector(0.3, 1.8, 0.3)));

        int minX = (int) Math.floor(playerBox.getMinX());
        int maxX = (int) Math.floor(playerBox.getMaxX());
        int minY = (int) Math.floor(playerBox.getMinY());
        // The top edge counts too. At y = 64.5, maxY = floor(66.3) = 66, so rows 64 to 66 are
        // tested.
        int maxY = (int) Math.floor(playerBox.getMaxY());
        int minZ = (int) Math.floor(playerBox.getMinZ());
        int maxZ = (int) Math.floor(playerBox.getMaxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                        continue;
                    }
                    // The x and z range matches the footprint isChunkLoaded(loc) already verified,
                    // so these reads stay inside loaded chunks.
                    Block block = world.getBlockAt(x, y, z);
                    if (!block.getType().isSolid()) {
                        continue;
                    }
                    for (BoundingBox shape : block.getCollisionShape().getBoundingBoxes()) {
                        // Collision shapes are relative to the block's corner. They are shifted to
                        // world coordinates before they are compared with the player box.
                        if (shape.shift(block.getLocation().toVector()).overlaps(playerBox)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Approximate ground friction of the block the player stands on, for the speed check. */
    public static double frictionUnder(Location loc) {
        World world = loc.getWorld();
        if (world == null || !isChunkLoaded(loc)) {
            // 0.6 is the friction of ordinary blocks, used whenever the ground cannot be read.
            return 0.6d;
        }
        // Half a block below the feet finds the supporting block. Feet at 64.0 read block 63, and
        // feet on a slab top at 64.5 read block 64.
        Material under = world.getBlockAt(loc.getBlockX(), (int) Math.floor(loc.getY() - 0.5), loc.getBlockZ()).getType();
        return switch (under) {
            case ICE, PACKED_ICE -> 0.98d;
            case BLUE_ICE -> 0.989d;
            case SLIME_BLOCK -> 0.8d;
            case FROSTED_ICE -> 0.98d;
            default -> 0.6d;
        };
    }
}
