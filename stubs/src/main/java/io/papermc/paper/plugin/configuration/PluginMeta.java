// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta: a plugin's descriptor.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
    default String getDisplayName() { return getName() + " v" + getVersion(); }
}
