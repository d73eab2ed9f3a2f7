// Stand-in for Paper's io.papermc.paper.plugin.loader.PluginLoader: the paper-plugin.yml `loader`.
package io.papermc.paper.plugin.loader;

public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
