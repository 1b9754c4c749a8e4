/*
 * Records which session registered each listener and answers whether a listener may receive an
 * event dispatched by a given session. register reads SessionContext.current() once and stores the
 * owner weakly in a synchronized WeakHashMap, so neither the listener nor the session is kept
 * alive by the entry. accepts is the dispatch-time check, and unregister drops the record.
 */
package dev.dortetra.cloudready.transform.rt;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-session ownership for shared listeners, so one session's event is not delivered
 * to a sibling session's listener.
 *
 * <p>Each predicate is total and non-throwing:
 * <ul>
 *   <li>A listener with no captured owner (registered when no session was current) is
 *       always accepted.</li>
 *   <li>An event dispatched outside any session ({@code eventSession == null}) is
 *       accepted.</li>
 *   <li>A listener whose owner session has been garbage-collected is treated as
 *       ownerless and accepted.</li>
 * </ul>
 * Only a listener owned by one live session and fed an event dispatched by a
 * <em>different</em> session is suppressed.
 *
 * <p>Keyed by listener identity in a weak-keyed map, so a collected listener's entry
 * goes with it.
 */
public final class SessionListeners {

    /** Weak keys so a collected listener takes its owner entry with it; weak values too so
     *  the entry does not pin the session either. */
    private static final Map<Object, WeakReference<SessionHandle>> OWNERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SessionListeners() {}

    /**
     * Registers {@code listener} as owned by the current session. No-op when no session
     * is current: with no owner the listener stays accepted for all events.
     */
    public static void register(Object listener) {
        final SessionHandle session = SessionContext.current();
        if (listener != null && session != null) {
            // Registering the same listener again replaces its owner with the session current now.
            OWNERS.put(listener, new WeakReference<>(session));
        }
    }

    /** Removes {@code listener}'s ownership. */
    public static void unregister(Object listener) {
        if (listener != null) {
            // A listener removed here is ownerless afterwards, so accepts returns true for it with
            // any event session.
            OWNERS.remove(listener);
        }
    }

    /**
     * Returns {@code true} when {@code listener} should receive an event dispatched by
     * {@code eventSession}: when the event has no dispatch session, when the listener has
     * no owner, when the owner has been collected, or when the owner is the dispatching
     * session.
     */
    public static boolean accepts(Object listener, Object eventSession) {
        if (eventSession == null) {
            return true;
        }
        // A listener never registered, or registered with no session current, has no entry and is
        // accepted.
        final WeakReference<SessionHandle> ref = OWNERS.get(listener);
        if (ref == null) {
            return true;
        }
        final Object owner = ref.get();
        // Owners are compared by reference; e.g. a listener registered under S1 gets true for an
        // event from S1, false for one from S2, and true again once S1 is collected.
        return owner == null || owner == eventSession;
    }
}
