// Stand-in for the RenleZa runtime's module API: only what the cosmetics module calls.
package net.renleza.runtime;

/** A module that the runtime finds with ServiceLoader and installs before the game starts. */
public interface RenlezaModule {

    String id();

    void install(ModuleContext context);
}
