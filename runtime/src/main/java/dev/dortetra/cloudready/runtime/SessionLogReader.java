/*
 * Wraps a stock log reader so that listeners added from within a session are filtered and notified
 * per session. A listener either receives only entries for which the same session is current when
 * the stock service consults the filter, or it is registered unchanged. addLogListener picks
 * between these, registers the result with the stock service, and records the pair in registered.
 * removeLogListener, the session termination hook and shutdown all unregister by way of that pair.
 * The methods that change registrations are synchronized on the reader, so the map and the stock
 * service change together, while getLog is passed straight through.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.equinox.log.ExtendedLogReaderService;
import org.eclipse.equinox.log.LogFilter;
import org.eclipse.equinox.log.SynchronousLogListener;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

/** Adapts a stock {@link ExtendedLogReaderService} so that log listeners registered from within a
 * session receive only entries logged by that same session and are notified under that session.
 *
 * <p>A listener registered while a session is current is wrapped in a {@link SessionBoundListener}
 * and {@link Session#onTerminate(Runnable) removed} when that session terminates. A listener
 * registered under no session, or through a reader that does not tag sessions, is registered as-is.
 *
 * <p>Every registration is remembered in {@link #registered}, so removal drops the exact object
 * registered with the stock service and {@link #shutdown} can remove all of them. */
final class SessionLogReader implements ExtendedLogReaderService {

    private final ExtendedLogReaderService stock;
    /** Whether listeners added through this reader are bound to the registering thread's session. */
    private final boolean tagsSessions;
    /** Registered listener → what was registered with the stock service (the same object for
     * process-wide listeners, the session binding otherwise), so removal drops the exact registration. */
    private final Map<LogListener, LogListener> registered = new ConcurrentHashMap<>();

    SessionLogReader(ExtendedLogReaderService stock, boolean tagsSessions) {
        this.stock = stock;
        this.tagsSessions = tagsSessions;
    }

    @Override
    public void addLogListener(LogListener listener) {
        // The one-argument form goes through the same path with no filter, so the same binding
        // rules apply.
        addLogListener(listener, null);
    }

    /** Binds a listener registered during a session to that session: it only receives entries for
     * which {@link SessionBoundListener#loggedBySameSession} holds (and the given {@code filter}, if
     * any, accepts) and is removed when the session terminates. A listener already bound keeps its
     * binding. */
    @Override
    public synchronized void addLogListener(LogListener listener, LogFilter filter) {
        if (listener == null) {
            throw new IllegalArgumentException("LogListener must not be null");
        }
        // existing is whatever was previously registered for this listener. It decides whether the
        // code keeps a binding, creates one, or registers the listener unchanged.
        LogListener existing = registered.get(listener);
        boolean isNew = existing == null;
        // Cases: an already bound listener reuses its binding. A new listener on a tagging reader
        // is bound to the current session, which gives null outside any session. Anything else
        // gets null, so a re-added unbound listener, or one on a non-tagging reader, stays
        // unbound.
        SessionBoundListener bound = existing instanceof SessionBoundListener s ? s
                : isNew && tagsSessions ? SessionBoundListener.forCurrentSession(listener) : null;
        // The composed filter checks loggedBySameSession first, so the caller's filter is
        // consulted only for same-session entries.
        if (bound != null) {
            // Re-registration keeps the existing session binding and only replaces the filter.
            add(listener, bound, (b, name, level) -> bound.loggedBySameSession()
                    && (filter == null || filter.isLoggable(b, name, level)));
            // Only a first registration installs a termination hook, so repeated adds of the same
            // listener do not stack hooks. A session already collected gets no hook at all.
            Session session = bound.session.get();
            if (isNew && session != null) {
                session.onTerminate(() -> sessionEnded(listener, bound));
            }
            return;
        }
        // Unbound path: the listener is its own registration, and the caller's filter is passed
        // through unchanged.
        add(listener, listener, filter);
    }

    /** Drops a bound listener's registration. Guarded, so a later registration of the same listener
     * survives an earlier registration's {@link Session#onTerminate termination hook}. */
    private synchronized void sessionEnded(LogListener listener, LogListener asRegistered) {
        // The two-argument remove succeeds only while listener still maps to this exact binding. A
        // re-add reuses the binding, so the hook still applies afterwards; after a remove and a
        // fresh add, the new binding differs and the old hook does nothing.
        if (registered.remove(listener, asRegistered)) {
            stock.removeLogListener(asRegistered);
        }
    }

    /**
     * The listener goes to the stock service before the map is updated, so an exception from the
     * stock service leaves no map entry.
     */
    private void add(LogListener listener, LogListener asRegistered, LogFilter filter) {
        if (filter == null) {
            stock.addLogListener(asRegistered);
        } else {
            stock.addLogListener(asRegistered, filter);
        }
        registered.put(listener, asRegistered);
    }

    @Override
    public synchronized void removeLogListener(LogListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("LogListener must not be null");
        }
        // A listener never recorded here is still passed to the stock service as itself.
        LogListener asRegistered = registered.remove(listener);
        stock.removeLogListener(asRegistered != null ? asRegistered : listener);
    }

    @Override
    public Enumeration<LogEntry> getLog() {
        // Entries are returned without any session filtering.
        return stock.getLog();
    }

    /** Removes every registration made through this reader from the stock service. */
    synchronized void shutdown() {
        // Termination hooks of bound listeners may still fire later, but with the map emptied
        // sessionEnded removes nothing.
        registered.values().forEach(stock::removeLogListener);
        registered.clear();
    }

    /** Routes a listener's notifications through the session that registered it, held weakly so the
     * binding does not keep the session alive. */
    private static class SessionBoundListener implements LogListener {

        private final LogListener delegate;
        /** Session id snapshotted at construction. */
        private final String sessionId;
        /**
         * Read only through get(). Once the session is collected, the binding stops matching
         * entries and stops delivering them.
         */
        private final WeakReference<Session> session;

        SessionBoundListener(LogListener delegate, Session session) {
            this.delegate = delegate;
            // The id is kept as a plain string to compare against the logging thread's session.
            this.sessionId = session.sessionId();
            this.session = new WeakReference<>(session);
        }

        /** Bound to the calling thread's session, or {@code null} when there is none to bind to. A
         * {@link SynchronousLogListener} gets the synchronous variant so it stays synchronous. */
        static SessionBoundListener forCurrentSession(LogListener delegate) {
            Session session = SessionContext.current();
            if (session == null) {
                return null;
            }
            return delegate instanceof SynchronousLogListener
                    ? new SynchronousSessionBoundListener(delegate, session)
                    : new SessionBoundListener(delegate, session);
        }

        /** Whether the current thread belongs to this listener's session, while that session is
         * still reachable. */
        boolean loggedBySameSession() {
            Session sender = SessionContext.current();
            // Example: for a listener registered under s1, a log call on a thread where s1 is
            // current passes. One under s2 or under no session fails, and once s1 is collected
            // every entry fails.
            return session.get() != null && sender != null && sessionId.equals(sender.sessionId());
        }

        /** Delivers the entry under the listener's own session; dropped once that session is gone. */
        @Override
        public void logged(LogEntry entry) {
            Session own = session.get();
            if (own != null) {
                // The delegate runs with its own session current, whichever thread the stock
                // service notifies on.
                SessionContext.runWith(own, () -> delegate.logged(entry));
            }
        }
    }

    /** Preserves {@link SynchronousLogListener}-ness of the wrapped listener for the stock service. */
    private static final class SynchronousSessionBoundListener extends SessionBoundListener implements SynchronousLogListener {
        /**
         * Adds nothing except the SynchronousLogListener marker type.
         */
        SynchronousSessionBoundListener(LogListener delegate, Session session) {
            super(delegate, session);
        }
    }
}
