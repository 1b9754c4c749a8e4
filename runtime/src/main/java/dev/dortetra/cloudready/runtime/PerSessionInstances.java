/*
 * Keeps one lazily built instance per session id in a concurrent map. The current method takes its
 * key from the thread's bound session and builds through the factory on first use. The dispose
 * method removes an entry and hands it to the disposer.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Lazily creates one instance of {@code T} per session, keyed by the bound
 * {@link SessionContext}, and disposes it when asked to.
 */
final class PerSessionInstances<T> {

    static final String NO_SESSION = "";

    private final Map<String, T> instances = new ConcurrentHashMap<>();
    private final Supplier<T> factory;
    private final Consumer<T> disposer;

    PerSessionInstances(Supplier<T> factory, Consumer<T> disposer) {
        this.factory = factory;
        this.disposer = disposer;
    }

    /** Returns the current session's instance, creating it on first use. Calls
     * outside any session share the {@link #NO_SESSION} instance. */
    T current() {
        Session session = SessionContext.current();
        String key = session != null ? session.sessionId() : NO_SESSION;
        // computeIfAbsent is atomic per key, so concurrent first calls for one session share a
        // single factory-made instance.
        return instances.computeIfAbsent(key, id -> factory.get());
    }

    /** Disposes the instance bound to {@code sessionId}, if any. No-op otherwise. */
    void dispose(String sessionId) {
        // Removing before disposing means a later current() for the same id builds a fresh
        // instance instead of returning the disposed one.
        T instance = sessionId != null ? instances.remove(sessionId) : null;
        if (instance != null) {
            disposer.accept(instance);
        }
    }
}
