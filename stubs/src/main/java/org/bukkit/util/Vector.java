// Stand-in for Bukkit's org.bukkit.util.Vector: mutable 3D vector; operations change this vector and return it.
package org.bukkit.util;

/**
 * Has no equals or hashCode, so vectors compare by identity; Bukkit's Vector compares components
 * within a small epsilon.
 */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() { }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector add(Vector o) { x += o.x; y += o.y; z += o.z; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }
    public double lengthSquared() { return dot(this); }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distanceSquared(Vector o) { return clone().subtract(o).lengthSquared(); }
    /** Angle to another vector, in radians. */
    public float angle(Vector o) { return (float) Math.acos(Math.max(-1.0, Math.min(1.0, dot(o) / (length() * o.length())))); }

    @Override public Vector clone() { return new Vector(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
