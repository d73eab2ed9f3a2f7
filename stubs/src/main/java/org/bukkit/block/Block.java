// Stand-in for Bukkit's org.bukkit.block.Block: a live handle on one position of a stand-in world.
package org.bukkit.block;

import java.util.List;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    public boolean isLiquid() { return getType().isLiquidBlock(); }
    public boolean isPreferredTool(ItemStack tool) { return getType().isPreferredTool(tool == null ? Material.AIR : tool.getType()); }

    /** Collision boxes relative to the block's corner: full cubes, with vanilla shapes for the partial blocks. */
    public VoxelShape getCollisionShape() {
        Material t = getType();
        BoundingBox box = switch (t) {
            case STONE_SLAB, OAK_SLAB -> new BoundingBox(0, 0, 0, 1, 0.5, 1);
            case OAK_FENCE -> new BoundingBox(0.375, 0, 0.375, 0.625, 1.5, 0.625);
            case SOUL_SAND -> new BoundingBox(0, 0, 0, 1, 0.875, 1);
            case HONEY_BLOCK -> new BoundingBox(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375);
            case CHEST -> new BoundingBox(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375);
            case FARMLAND -> new BoundingBox(0, 0, 0, 1, 0.9375, 1);
            case LADDER -> new BoundingBox(0, 0, 0.8125, 1, 1, 1);
            case LILY_PAD -> new BoundingBox(0.0625, 0, 0.0625, 0.9375, 0.09375, 0.9375);
            // Any solid type not listed is a full cube and any non-solid type has no box, whatever
            // its state; in vanilla, BIG_DRIPLEAF, for one, has a leaf box to stand on.
            default -> t.isSolid() ? new BoundingBox(0, 0, 0, 1, 1, 1) : null;
        };
        return new VoxelShape(box == null ? List.of() : List.of(box));
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world, x, y, z); }
    @Override public String toString() { return "Block{" + getType() + " at " + x + "," + y + "," + z + "}"; }
}
