/*
 * Works out which session the calling thread belongs to and carries that session into work run on
 * other threads. The thread's own value in CURRENT comes first; when it is absent, a bound
 * ThreadGroup on the thread's group chain decides, using the shared GROUPS map. The inSession
 * wrappers and sessionExecutor read the session once, when the wrapper is made. Each run sets that
 * session on whichever thread executes it, then restores that thread's earlier value. Property
 * reads and writes go through a separate per-thread map that shadows the System properties, and
 * clear resets both per-thread stores but leaves group bindings in place.
 */
package dev.dortetra.cloudready.transform.rt;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Session context of the calling thread, read by the transformed ThreadLocals to
 * resolve per-session values.
 *
 * <p>In addition to the caller-thread {@link ThreadLocal}, session identity can be
 * propagated by {@link ThreadGroup}: {@link #bindThreadGroup} registers a session
 * against a group, and {@link #current()} walks the calling thread's ancestor group
 * chain to resolve that group's owner when no caller-thread value is set.
 *
 * <p>When the ThreadGroup map is empty, {@link #current()} returns the caller-thread
 * value directly.
 */
public final class SessionContext {
    /**
     * Set by setCurrent and briefly by the wrappers, and removed by clear or restore; a null value
     * here lets current() fall back to group bindings.
     */
    private static final ThreadLocal<SessionHandle> CURRENT = new ThreadLocal<>();

    /** ThreadGroup → owning session, consulted when the caller-thread value is null. */
    private static final Map<ThreadGroup, SessionHandle> GROUPS = new ConcurrentHashMap<>();

    /**
     * Per-thread view of system properties. {@link #getProperty}/{@link #setProperty} check
     * it first and fall back to the process-wide {@link System} properties when no value is
     * recorded here.
     */
    private static final ThreadLocal<Map<String, String>> SESSION_PROPERTIES =
            ThreadLocal.withInitial(ConcurrentHashMap::new);

    private SessionContext() {}

    /**
     * Passing null leaves no thread value, so current() then looks at group bindings.
     */
    public static void setCurrent(SessionHandle session) {
        CURRENT.set(session);
    }

    /** Returns the current session: the caller-thread value if set, otherwise (only when a
     *  thread group has been bound) the owner bound to an ancestor ThreadGroup of the
     *  calling thread; otherwise {@code null}. */
    public static SessionHandle current() {
        SessionHandle s = CURRENT.get();
        // The group walk runs only when there is no thread value and at least one group is bound,
        // so the common case costs one ThreadLocal read.
        if (s == null && !GROUPS.isEmpty()) {
            // The walk goes from the thread's own group up through its parents, and the nearest
            // bound group wins; e.g. a thread in group C whose parent B is bound to S1, under root
            // A bound to S2, resolves to S1.
            for (ThreadGroup g = Thread.currentThread().getThreadGroup();
                    g != null; g = g.getParent()) {
                SessionHandle owned = GROUPS.get(g);
                if (owned != null) {
                    return owned;
                }
            }
            // No group on the chain is bound, so the caller gets the same null it would have had
            // without groups.
            return null;
        }
        return s;
    }

    /** Binds {@code session} to {@code group} so threads in that group (or its
     *  descendant groups) without a caller-thread value resolve to it. */
    public static void bindThreadGroup(ThreadGroup group, SessionHandle session) {
        // ConcurrentHashMap rejects null keys and values, so a null group or session throws
        // NullPointerException; binding a group again replaces its earlier owner.
        GROUPS.put(group, session);
    }

    public static void unbindThreadGroup(ThreadGroup group) {
        // Threads in this group that have no thread value then resolve through a bound ancestor
        // group, or to null.
        GROUPS.remove(group);
    }

    /**
     * Group bindings are untouched, so a thread in a bound group still resolves to that group's
     * session after clear.
     */
    public static void clear() {
        CURRENT.remove();
        SESSION_PROPERTIES.remove();
    }

    /**
     * Binds the current thread's session to {@code task} so it runs with that session in
     * scope, restoring the prior value afterwards.
     *
     * <p>When called with no session bound, or when {@code task} is {@code null}, the
     * task is returned unchanged.
     */
    public static Runnable inSession(Runnable task) {
        // The session comes from current() at wrap time, group-resolved ones included, so the task
        // later runs under the wrapping thread's session on whatever thread executes it.
        final SessionHandle captured = current();
        if (task == null || captured == null) {
            return task;
        }
        return () -> runUnder(captured, task);
    }

    /**
     * Runs {@code task} with {@code session} in scope, restoring the prior value
     * afterwards. Used by {@link #inSession(Runnable)} and {@link #sessionExecutor()}.
     */
    private static void runUnder(SessionHandle session, Runnable task) {
        // prev is read from CURRENT directly rather than through current(), so a session that came
        // from a group is not copied into the thread value when it is restored.
        final SessionHandle prev = CURRENT.get();
        CURRENT.set(session);
        try {
            task.run();
        } finally {
            // This runs in finally so the executing thread gets its own value back even when the
            // task throws.
            restore(prev);
        }
    }

    /**
     * Callable counterpart of {@link #inSession(Runnable)}: returns a {@code Callable} that
     * runs {@code task} with the currently bound session in scope.
     *
     * <p>Returns {@code task} unchanged when no session is bound or it is {@code null}.
     * Exceptions from {@code call()} propagate unchanged.
     */
    public static <T> Callable<T> inSession(Callable<T> task) {
        final SessionHandle captured = current();
        if (task == null || captured == null) {
            return task;
        }
        // This has the same set-and-restore steps as runUnder, written inline because a Callable
        // returns a value and may throw checked exceptions.
        return () -> {
            final SessionHandle prev = CURRENT.get();
            CURRENT.set(captured);
            try {
                return task.call();
            } finally {
                restore(prev);
            }
        };
    }

    /**
     * {@link Supplier} counterpart of {@link #inSession(Callable)}; same no-session
     * passthrough and exception propagation.
     */
    public static <T> Supplier<T> inSession(Supplier<T> task) {
        final SessionHandle captured = current();
        if (task == null || captured == null) {
            return task;
        }
        return () -> {
            final SessionHandle prev = CURRENT.get();
            CURRENT.set(captured);
            try {
                return task.get();
            } finally {
                restore(prev);
            }
        };
    }

    /**
     * Returns an {@link Executor} that runs each {@code execute}'d {@code Runnable}
     * synchronously under the session bound on the calling thread (via
     * {@link #runUnder}), or {@code null} when no session is bound.
     */
    public static Executor sessionExecutor() {
        // Callers must handle a null result; the executor it returns runs each task inline on the
        // thread that calls execute, not asynchronously.
        final SessionHandle captured = current();
        if (captured == null) {
            return null;
        }
        return task -> runUnder(captured, task);
    }

    private static void restore(SessionHandle prev) {
        // Removing the entry, rather than setting null, leaves the thread as it was before the
        // wrapper ran when it started with no value.
        if (prev == null) CURRENT.remove(); else CURRENT.set(prev);
    }

    /** Returns the current session's display, or {@code null} outside a session. */
    public static Object getDisplay() {
        final SessionHandle s = current();
        return s != null ? s.display() : null;
    }

    /**
     * Session-aware {@code System.getProperty(String)}. Returns the value recorded via
     * {@link #setProperty} when there is one, else the process-wide value.
     */
    public static String getProperty(String key) {
        // Recorded values belong to the calling thread, not to the session, so another thread of
        // the same session does not see them.
        final String v = SESSION_PROPERTIES.get().get(key);
        return v != null ? v : System.getProperty(key);
    }

    /** Session-aware {@code System.getProperty(String, String)} (see {@link #getProperty(String)}). */
    public static String getProperty(String key, String def) {
        final String v = SESSION_PROPERTIES.get().get(key);
        // A recorded value wins even over def; def applies only when neither a recorded value nor
        // a System property exists.
        if (v != null) return v;
        return System.getProperty(key, def);
    }

    /**
     * Session-aware {@code System.setProperty}: records the value in this thread's own
     * view without touching the process-wide properties. Returns the previously recorded
     * value, or the process-wide value when none was recorded.
     */
    public static String setProperty(String key, String value) {
        final Map<String, String> props = SESSION_PROPERTIES.get();
        // ConcurrentHashMap rejects a null value, so setProperty(key, null) throws
        // NullPointerException instead of recording a removal.
        final String prev = props.put(key, value);
        // For example, with nothing recorded and System value "a", setProperty(key, "b") returns
        // "a" while the System value stays "a"; a second call returns "b".
        return prev != null ? prev : System.getProperty(key);
    }

    /**
     * Unmodifiable view of the calling thread's recorded properties; empty when none
     * have been set.
     */
    public static Map<String, String> getSessionProperties() {
        // The view is live, so later setProperty calls on this thread show through it.
        return Collections.unmodifiableMap(SESSION_PROPERTIES.get());
    }
}
