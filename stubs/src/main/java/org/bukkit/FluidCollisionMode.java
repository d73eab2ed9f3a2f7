// Stand-in for Bukkit's org.bukkit.FluidCollisionMode: whether a ray trace stops at liquids.
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
