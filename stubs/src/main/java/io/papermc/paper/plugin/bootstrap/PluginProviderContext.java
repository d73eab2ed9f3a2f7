// Stand-in for Paper's io.papermc.paper.plugin.bootstrap.PluginProviderContext: what a loader knows of its plugin.
package io.papermc.paper.plugin.bootstrap;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.nio.file.Path;

public interface PluginProviderContext {
    PluginMeta getConfiguration();
    Path getDataDirectory();
}
