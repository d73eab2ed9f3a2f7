// Stand-in for Bukkit's org.bukkit.util.BoundingBox: mutable axis-aligned box.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

public class BoundingBox implements Cloneable {
    private final double[] min = new double[3], max = new double[3];

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        double[] a = {x1, y1, z1}, b = {x2, y2, z2};
        for (int i = 0; i < 3; i++) { min[i] = Math.min(a[i], b[i]); max[i] = Math.max(a[i], b[i]); }
    }

    public static BoundingBox of(Vector a, Vector b) { return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }

    public double getMinX() { return min[0]; }
    public double getMinY() { return min[1]; }
    public double getMinZ() { return min[2]; }
    public double getMaxX() { return max[0]; }
    public double getMaxY() { return max[1]; }
    public double getMaxZ() { return max[2]; }
    public double getWidthX() { return max[0] - min[0]; }
    public double getWidthZ() { return max[2] - min[2]; }
    public double getHeight() { return max[1] - min[1]; }
    public Vector getCenter() { return new Vector((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2); }
    public BoundingBox shift(Vector v) { return shift(v.getX(), v.getY(), v.getZ()); }
    public BoundingBox shift(double x, double y, double z) {
        double[] d = {x, y, z};
        for (int i = 0; i < 3; i++) { min[i] += d[i]; max[i] += d[i]; }
        return this;
    }
    public boolean overlaps(BoundingBox o) {
        for (int i = 0; i < 3; i++) if (min[i] >= o.max[i] || max[i] <= o.min[i]) return false;
        return true;
    }

    /** Slab-method ray intersection; null when the ray misses within maxDistance. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        double[] s = {start.getX(), start.getY(), start.getZ()}, d = {direction.getX(), direction.getY(), direction.getZ()};
        double tMin = 0, tMax = maxDistance;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            // A zero direction is accepted here; Bukkit throws IllegalArgumentException for it.
            if (Math.abs(d[i]) < 1e-12) {
                if (s[i] < min[i] || s[i] > max[i]) return null;
                continue;
            }
            double t1 = (min[i] - s[i]) / d[i], t2 = (max[i] - s[i]) / d[i];
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
            if (t1 > tMin) { tMin = t1; axis = i; }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }
        BlockFace face = switch (axis) {
            case 0 -> d[0] > 0 ? BlockFace.WEST : BlockFace.EAST;
            case 1 -> d[1] > 0 ? BlockFace.DOWN : BlockFace.UP;
            case 2 -> d[2] > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            default -> null; // the ray starts inside
        };
        return new RayTraceResult(start.clone().add(direction.clone().multiply(tMin)), null, face);
    }

    @Override public BoundingBox clone() { return new BoundingBox(min[0], min[1], min[2], max[0], max[1], max[2]); }
    @Override public String toString() { return "BoundingBox[" + getMinX() + "," + getMinY() + "," + getMinZ() + " -> " + getMaxX() + "," + getMaxY() + "," + getMaxZ() + "]"; }
}
