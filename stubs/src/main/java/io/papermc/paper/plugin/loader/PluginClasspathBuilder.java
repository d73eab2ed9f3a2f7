// Stand-in for Paper's io.papermc.paper.plugin.loader.PluginClasspathBuilder: collects the loader's libraries.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.bootstrap.PluginProviderContext;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(ClassPathLibrary library);
    PluginProviderContext getContext();
}
