// Stand-in for Paper's io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver: records the repositories
// and dependencies a loader asks for; the host logs them (their jars are on the build's classpath).
package io.papermc.paper.plugin.loader.library.impl;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

public class MavenLibraryResolver implements ClassPathLibrary {
    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR = "https://maven-central.storage-download.googleapis.com/maven2";

    private final List<Dependency> dependencies = new ArrayList<>();
    private final List<RemoteRepository> repositories = new ArrayList<>();

    public void addDependency(Dependency dependency) { dependencies.add(dependency); }
    public void addRepository(RemoteRepository repository) { repositories.add(repository); }
    /** Host: what was asked for. */
    public List<Dependency> dependencies() { return dependencies; }
}
