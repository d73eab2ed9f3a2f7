// Stand-in for Bukkit's org.bukkit.World: solid STONE below y=64, air from there up, every block settable, all
// chunks loaded unless the host says otherwise, and a block ray trace.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public static final int GROUND = 64;
    private final String name;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Set<Long> unloadedChunks = ConcurrentHashMap.newKeySet();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND, 0.5); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Material getType(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        return blocks.getOrDefault(key(x, y, z), y < GROUND ? Material.STONE : Material.AIR);
    }
    public void setType(int x, int y, int z, Material type) { blocks.put(key(x, y, z), type); }
    public boolean isChunkLoaded(int cx, int cz) { return !unloadedChunks.contains(key(cx, 0, cz)); }
    /** Host setter: mark a chunk (16x16 column) loaded or not. */
    public void setChunkLoaded(int cx, int cz, boolean loaded) {
        if (loaded) unloadedChunks.remove(key(cx, 0, cz)); else unloadedChunks.add(key(cx, 0, cz));
    }

    /** Steps through the blocks along the ray (grid traversal) and returns the first collision box it hits. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassableBlocks) {
        if (direction.lengthSquared() == 0 || maxDistance <= 0) return null;
        Vector s = start.toVector(), d = direction.clone().normalize();
        int[] pos = {start.getBlockX(), start.getBlockY(), start.getBlockZ()}, step = new int[3];
        double[] sv = {s.getX(), s.getY(), s.getZ()}, dv = {d.getX(), d.getY(), d.getZ()}, tMax = new double[3], tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = (int) Math.signum(dv[i]);
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dv[i]);
            tMax[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? pos[i] + 1 - sv[i] : sv[i] - pos[i]) * tDelta[i];
        }
        for (double t = 0; t <= maxDistance; ) {
            RayTraceResult hit = hitIn(getBlockAt(pos[0], pos[1], pos[2]), s, d, maxDistance, fluids, ignorePassableBlocks);
            if (hit != null) return hit;
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[a];
            pos[a] += step[a];
            tMax[a] += tDelta[a];
        }
        return null;
    }

    private RayTraceResult hitIn(Block block, Vector s, Vector d, double max, FluidCollisionMode fluids, boolean ignorePassable) {
        Material type = block.getType();
        // Collision boxes are traced even when passable blocks count, so a fence is hit up to 1.5
        // high, whereas the server traces outline shapes in that case.
        List<BoundingBox> boxes = new ArrayList<>(block.getCollisionShape().getBoundingBoxes());
        if (boxes.isEmpty()) { // liquids count unless NEVER; other passable blocks unless ignored
            // A passable block with no box is hit as a whole cube here, and SOURCE_ONLY matches
            // every liquid just as ALWAYS does, since liquids in this stub have no levels.
            if (type.isAir() || (type.isLiquidBlock() ? fluids == FluidCollisionMode.NEVER : ignorePassable)) return null;
            boxes.add(new BoundingBox(0, 0, 0, 1, 1, 1));
        }
        RayTraceResult best = null;
        for (BoundingBox box : boxes) {
            RayTraceResult r = box.shift(block.getX(), block.getY(), block.getZ()).rayTrace(s, d, max);
            if (r != null && (best == null || r.getHitPosition().distanceSquared(s) < best.getHitPosition().distanceSquared(s))) best = r;
        }
        return best == null ? null : new RayTraceResult(best.getHitPosition(), block, best.getHitBlockFace());
    }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }
    @Override public String toString() { return "World{" + name + "}"; }
}
