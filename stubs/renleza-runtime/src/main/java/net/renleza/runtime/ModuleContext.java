// Stand-in for the RenleZa runtime's module API: only what the cosmetics module calls.
package net.renleza.runtime;

import java.lang.instrument.Instrumentation;
import java.util.function.Consumer;

import net.renleza.runtime.relay.Relay;

/** What the runtime hands a module when it installs it. */
public interface ModuleContext {

    Consumer<String> log();

    Relay relay();

    String clientVersion();

    String minecraftVersion();

    Instrumentation instrumentation();
}
