package com.torvetro.anticheat;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Resolves third-party dependencies before the plugin class loads.
 *
 * <p>The jars listed in {@link #classloader} are resolved from Maven Central
 * and appended to the plugin's classpath.
 */
public class LunarAntiCheatLoader implements PluginLoader {

    /**
     * Maven coordinates resolved at load time. Changing a version here changes what the server
     * downloads.
     */
    private static final String JDA = "net.dv8tion:JDA:5.6.1";
    private static final String SQLITE = "org.xerial:sqlite-jdbc:3.53.2.1";
    private static final String HIKARI = "com.zaxxer:HikariCP:7.1.0";

    @Override
    public void classloader(final PluginClasspathBuilder classpathBuilder) {
        final MavenLibraryResolver resolver = new MavenLibraryResolver();

        // Resolves from Maven Central through Paper's default mirror.
        resolver.addRepository(new RemoteRepository.Builder(
                "central",
                "default",
                MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR
        ).build());

        // Storage libraries are always needed.
        resolver.addDependency(new Dependency(new DefaultArtifact(SQLITE), null));
        resolver.addDependency(new Dependency(new DefaultArtifact(HIKARI), null));

        // JDA is only pulled down when the Discord bot is switched on.
        if (wantsDiscordBot(classpathBuilder.getContext().getDataDirectory())) {
            resolver.addDependency(new Dependency(new DefaultArtifact(JDA), null));
        }

        // Libraries are added before the plugin class loads, so classes in them can be referenced
        // from plugin code.
        classpathBuilder.addLibrary(resolver);
    }

    /**
     * Whether {@code discord.bot.enabled} is on. Reads the config file straight
     * off disk, since the plugin, and therefore {@code ConfigManager}, does not
     * exist yet at this point in startup. A missing config means {@code false}.
     */
    private boolean wantsDiscordBot(final Path dataDirectory) {
        // Read only at load. Turning the bot on later needs a restart before JDA is on the
        // classpath.
        final File config = dataDirectory.resolve("config.yml").toFile();
        if (!config.isFile()) {
            return false;
        }
        try {
            // If the file exists but cannot be read, JDA is fetched anyway rather than risk the
            // bot lacking it.
            return YamlConfiguration.loadConfiguration(config).getBoolean("discord.bot.enabled", false);
        } catch (final Exception ignored) {
            // An unreadable config: fetch JDA anyway rather than guess.
            return true;
        }
    }
}
