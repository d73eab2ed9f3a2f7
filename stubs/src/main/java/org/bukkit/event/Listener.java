// Stand-in for Bukkit's org.bukkit.event.Listener: marker for classes with @EventHandler methods.
package org.bukkit.event;

public interface Listener { }
