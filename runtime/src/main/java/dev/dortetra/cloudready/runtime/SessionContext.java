/*
 * Exposes the transform runtime's per-thread session binding to host code as Session, delegating
 * each call and casting handles back. runWith adds a scoped binding on top that restores whatever
 * was bound before, including no binding at all.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.transform.rt.SessionHandle;

import java.util.Map;

/**
 * Host-side facade over the transform runtime's session context
 * ({@code dev.dortetra.cloudready.transform.rt.SessionContext}), typed to {@link Session}.
 */
public final class SessionContext {
    private SessionContext() {}

    public static void setCurrent(Session s) { dev.dortetra.cloudready.transform.rt.SessionContext.setCurrent(s); }

    /** The session bound to the calling thread, or {@code null} if there is none. */
    public static Session current() {
        SessionHandle h = dev.dortetra.cloudready.transform.rt.SessionContext.current();
        // The cast throws ClassCastException if the bound handle is another SessionHandle
        // implementation; a null handle casts to null.
        return (Session) h;
    }

    public static void clear() { dev.dortetra.cloudready.transform.rt.SessionContext.clear(); }

    /**
     * Runs {@code body} with {@code session} bound to the calling thread, then restores the
     * previous binding.
     */
    public static void runWith(Session session, Runnable body) {
        Session previous = current();
        // Re-binding the same session is skipped, so nesting runWith for one session does no extra
        // binding.
        if (session == previous) { body.run(); return; }
        bind(session);
        try {
            body.run();
        } finally {
            // The finally restores the earlier binding even when body throws. A null previous
            // binding clears the thread rather than binding null.
            bind(previous);
        }
    }

    private static void bind(Session session) {
        // setCurrent is never called with null; clear() stands for "no session".
        if (session == null) clear();
        else setCurrent(session);
    }

    /** The session that owns {@code display}, or {@code null} if none does. */
    public static Session forDisplay(Object display) {
        // Looks the owner up through HostWiring from the display object, not from the calling
        // thread's binding.
        return HostWiring.sessionOf(display);
    }

    /** Binds {@code session} to the threads of {@code group}. */
    static void bindThreadGroup(ThreadGroup group, Session session) {
        dev.dortetra.cloudready.transform.rt.SessionContext.bindThreadGroup(group, session);
    }

    /** Undoes {@link #bindThreadGroup}. */
    static void unbindThreadGroup(ThreadGroup group) {
        dev.dortetra.cloudready.transform.rt.SessionContext.unbindThreadGroup(group);
    }

    /** The current session's SWT {@code Display} as an Object, as the transform runtime reports it. */
    public static Object getDisplay() {
        return dev.dortetra.cloudready.transform.rt.SessionContext.getDisplay();
    }

    // ── Session-scoped properties, delegated to the transform runtime ─────

    /** Reads the property {@code key} through the session-scoped properties. */
    public static String getProperty(String key) {
        return dev.dortetra.cloudready.transform.rt.SessionContext.getProperty(key);
    }

    /** Reads the property {@code key} through the session-scoped properties, with a default. */
    public static String getProperty(String key, String defaultValue) {
        return dev.dortetra.cloudready.transform.rt.SessionContext.getProperty(key, defaultValue);
    }

    /** Sets the property {@code key} through the session-scoped properties. */
    public static String setProperty(String key, String value) {
        return dev.dortetra.cloudready.transform.rt.SessionContext.setProperty(key, value);
    }

    /** This session's property bag. */
    public static Map<String, String> getSessionProperties() {
        return dev.dortetra.cloudready.transform.rt.SessionContext.getSessionProperties();
    }

}
