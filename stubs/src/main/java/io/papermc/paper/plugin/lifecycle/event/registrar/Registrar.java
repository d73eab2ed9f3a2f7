// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.registrar.Registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar { }
