// Stand-in for Bukkit's org.bukkit.attribute.AttributeInstance: a base value (no modifiers).
package org.bukkit.attribute;

public class AttributeInstance {
    private volatile double base;

    public AttributeInstance(Attribute attribute) { this.base = attribute.base; }

    public double getBaseValue() { return base; }
    public void setBaseValue(double value) { base = value; }
    public double getValue() { return base; }
}
