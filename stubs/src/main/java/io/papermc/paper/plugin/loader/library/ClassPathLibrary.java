// Stand-in for Paper's io.papermc.paper.plugin.loader.library.ClassPathLibrary: a source of library jars.
package io.papermc.paper.plugin.loader.library;

public interface ClassPathLibrary { }
