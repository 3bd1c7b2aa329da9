// Stand-in for the RenleZa runtime's launcher: a Java agent that installs every module before the game starts.
package net.renleza.runtime;

import java.lang.instrument.Instrumentation;
import java.util.ServiceLoader;
import java.util.function.Consumer;

import net.renleza.runtime.relay.LocalRelay;
import net.renleza.runtime.relay.Relay;

/** Finds every {@link RenlezaModule} on the class path and installs it; loads no Minecraft class. */
public final class Agent {

    private record Context(Consumer<String> log, Relay relay, String clientVersion, String minecraftVersion,
            Instrumentation instrumentation) implements ModuleContext {}

    private Agent() {}

    public static void premain(String args, Instrumentation instrumentation) {
        Consumer<String> log = line -> System.out.println("[renleza] " + line);
        ModuleContext context = new Context(log, LocalRelay.get(), "stand-in",
                System.getProperty("mc.version", "1.21.11"), instrumentation);
        for (RenlezaModule module : ServiceLoader.load(RenlezaModule.class, ClassLoader.getSystemClassLoader())) {
            try {
                log.accept("installing module " + module.id());
                module.install(context);
            } catch (Throwable t) {
                log.accept("module " + module.getClass().getName() + " failed to install: " + t);
                t.printStackTrace();
            }
        }
    }
}
