// Stand-in for Bukkit's org.bukkit.attribute.Attribute: player attributes with their vanilla base values.
package org.bukkit.attribute;

public enum Attribute {
    ATTACK_SPEED(4.0), MOVEMENT_SPEED(0.1), MAX_HEALTH(20.0);

    final double base;

    Attribute(double base) { this.base = base; }
}
