/*
 * Stands in for the platform event bus with its own index of EventHandler services and a
 * per-session filter on every delivery. registerOn keeps the index current through a service
 * listener, seeds it from handlers already registered, and then publishes the admin. sendEvent
 * dispatches on the calling thread, while postEvent captures the caller's session and queues the
 * dispatch on one daemon thread. dispatch asks SessionEventFilter about each indexed handler; for
 * each one that matches, it fetches the handler service, calls it inside SessionContext.runWith,
 * and releases it. The handler map is the state shared between the listener callbacks and the
 * emitting threads.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/** Per-session {@link EventAdmin}: dispatches events itself to the registered {@link EventHandler}s,
 * letting {@link SessionEventFilter} decide per handler whether an event from the sending session
 * is delivered.
 *
 * <p>Delivery runs as the handler's owning session ({@link SessionContext#runWith}), or as the
 * sending session when the owner is gone, so events published from inside a handler are attributed
 * to the right session.
 *
 * <p>Handler-service add/remove are tracked incrementally, so the per-emit work is just a match over
 * a handler index (no {@code getServiceReferences} scan per emit). Registered at max
 * {@code service.ranking} so it shadows any other {@code EventAdmin}. */
final class SessionFilteringEventAdmin implements EventAdmin {

    private static final Logger LOG = Logger.getLogger(SessionFilteringEventAdmin.class.getName());

    /** An indexed {@link EventHandler}: the topics it subscribes to, its {@code event.filter}, and the
     * session that owned the registering thread. {@link WeakReference} keeps a lingering handler from
     * pinning a torn-down {@link Session}. That reference, not the snapshot, is what the handler is
     * <em>delivered</em> in (see {@link #dispatch}); the snapshot survives a torn-down session. */
    private record HandlerInfo(String[] topics, Filter filter, String sessionId, WeakReference<Session> session) {
    }

    /**
     * Used both to resolve handler services at delivery and to compile event.filter strings.
     */
    private final BundleContext bc;
    /** Incrementally-maintained handler index keyed by service reference — delivery looks up the
     * resolved handler per match. Updated only from registration tracking, never the emit path. */
    private final Map<ServiceReference<?>, HandlerInfo> handlers = new ConcurrentHashMap<>();
    /** Single async dispatch thread for {@code postEvent}, so posted events are delivered in order. */
    private final ExecutorService postExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cloudready-eventadmin-post");
        // Daemon, so a pending post queue does not keep the JVM from exiting.
        t.setDaemon(true);
        return t;
    });

    /**
     * Only reached through registerOn, which indexes handlers, wires the listener and publishes
     * the service.
     */
    private SessionFilteringEventAdmin(BundleContext bc) {
        this.bc = bc;
    }

    /** Indexes existing and future {@link EventHandler}s and registers this {@code EventAdmin} at
     * maximal ranking. Never throws: an install failure must not take the runtime down. */
    static void registerOn(BundleContext bc) {
        try {
            SessionFilteringEventAdmin admin = new SessionFilteringEventAdmin(bc);
            // The objectClass filter limits callbacks to EventHandler registrations, so
            // onHandlerServiceEvent sees no other service changes.
            bc.addServiceListener(admin::onHandlerServiceEvent,
                    "(objectClass=" + EventHandler.class.getName() + ")");
            // Handlers registered before this admin existed produce no REGISTERED event for the
            // listener, so they are indexed here, after the listener is in place: one registered
            // in between is indexed by both, never by neither.
            admin.trackExisting();
            Dictionary<String, Object> props = new Hashtable<>();
            // Integer.MAX_VALUE ranking makes a plain EventAdmin lookup pick this service over any
            // lower-ranked one.
            props.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
            bc.registerService(EventAdmin.class, admin, props);
            LOG.info("Registered SessionFilteringEventAdmin (ranking=MAX) — per-session UI event isolation");
        } catch (Throwable t) {
            LOG.log(Level.SEVERE,
                    "Failed to install SessionFilteringEventAdmin — sessions may deadlock or corrupt each other's " +
                            "UI state on e4 model events", t);
        }
    }

    @Override
    public void sendEvent(Event event) {
        // Synchronous: returns once every matching handler has been called on this thread. The
        // event is attributed to the caller's current session, or to none outside a session.
        dispatch(event, SessionContext.current());
    }

    @Override
    public void postEvent(Event event) {
        // Capture the poster on the caller's thread; the async dispatch runs under no session, so route
        // by the capture to keep the event on the right session.
        Session sender = SessionContext.current();
        postExecutor.execute(() -> dispatch(event, sender));
    }

    /** Delivers {@code event} (sent from {@code sender}: the emitting session, or null for none) to
     * each matching indexed handler. Runs under the handler's owning session, or failing that the
     * {@code sender} — so re-publication inside a handler, and the post-executor's async delivery,
     * stay in the right session. Matching is on the indexed snapshot (registration time); the
     * delivered context is the handler's <em>live</em> owner. */
    private void dispatch(Event event, Session sender) {
        // A null sender gives a null id, which SessionEventFilter receives unchanged for
        // sessionless events.
        String senderSessionId = sender != null ? sender.sessionId() : null;
        // Iterates the live ConcurrentHashMap, so a handler added or removed during a dispatch may
        // or may not be seen, and no ConcurrentModificationException is thrown.
        for (Map.Entry<ServiceReference<?>, HandlerInfo> e : handlers.entrySet()) {
            HandlerInfo info = e.getValue();
            if (!SessionEventFilter.shouldDeliver(info.topics(), info.filter(), info.sessionId(), event, senderSessionId)) {
                continue;
            }
            ServiceReference<?> ref = e.getKey();
            // runWith is entered separately for each handler, so consecutive handlers can run
            // under different sessions.
            SessionContext.runWith(sessionFor(info, sender), () -> deliver(ref, event));
        }
    }

    private void deliver(ServiceReference<?> ref, Event event) {
        Object service;
        try {
            // The service object is fetched on every delivery; the index keeps only references.
            service = bc.getService(ref);
        } catch (Throwable t) {
            // The handler was unregistered/released between indexing and this delivery — skip it.
            LOG.log(Level.WARNING, "Could not resolve an EventHandler for topic " + event.getTopic(), t);
            return;
        }
        // A null result, as OSGi returns for a service that is already gone, fails the instanceof
        // and is skipped.
        if (service instanceof EventHandler handler) {
            try {
                handler.handleEvent(event);
            } catch (Throwable t) {
                // One handler's failure must not abort delivery to the others.
                LOG.log(Level.WARNING, "EventHandler threw handling topic " + event.getTopic(), t);
            } finally {
                // Releases the use count taken by getService whether the handler returned or
                // threw.
                bc.ungetService(ref);
            }
        }
    }

    /** The session a handler must be delivered <em>in</em>: its own registering session while it is
     * still reachable, else the emitting {@code sender}. */
    private static Session sessionFor(HandlerInfo info, Session sender) {
        // A handler indexed outside any session has no reference at all, and one whose session has
        // been collected gets null from get(). Both fall back to sender, which may itself be null.
        Session own = info.session() != null ? info.session().get() : null;
        return own != null ? own : sender;
    }

    private void trackExisting() throws InvalidSyntaxException {
        // A null filter lists every EventHandler service. OSGi returns null rather than an empty
        // array when there are none, hence the check.
        ServiceReference<?>[] refs = bc.getServiceReferences(EventHandler.class.getName(), null);
        if (refs != null) {
            for (ServiceReference<?> ref : refs) {
                track(ref);
            }
        }
    }

    /** Keeps the index in step with EventHandler registrations — a MODIFIED re-reads the registration
     * so its topics and {@code event.filter} stay current. Runs outside the emit path. */
    private void onHandlerServiceEvent(ServiceEvent event) {
        ServiceReference<?> ref = event.getServiceReference();
        switch (event.getType()) {
            // REGISTERED and MODIFIED both rebuild the entry; put replaces any earlier HandlerInfo
            // for the same reference.
            case ServiceEvent.REGISTERED -> track(ref);
            case ServiceEvent.MODIFIED -> track(ref);
            // The entry is dropped while the service is still unregistering, so later emits stop
            // matching it.
            case ServiceEvent.UNREGISTERING -> handlers.remove(ref);
            default -> { }
        }
    }

    private void track(ServiceReference<?> ref) {
        String[] topics = topicsOf(ref);
        // A registration without an event.topics property is not indexed (or, once modified to
        // drop it, no longer), so it never receives events through this admin.
        if (topics == null) {
            handlers.remove(ref);
            return;
        }
        // For handlers found by trackExisting, this is the session of the thread calling
        // registerOn. For later handlers it is the thread delivering the service event, which for
        // a ServiceListener is the thread that registered or modified the service.
        Session session = SessionContext.current();
        handlers.put(ref, new HandlerInfo(topics, filterOf(ref), session != null ? session.sessionId() : null,
                session != null ? new WeakReference<>(session) : null));
    }

    private static String[] topicsOf(ServiceReference<?> ref) {
        Object o = ref.getProperty(EventConstants.EVENT_TOPIC);
        if (o instanceof String s) {
            return new String[] { s };
        }
        if (o instanceof String[] arr) {
            return arr;
        }
        if (o instanceof Collection<?> c) {
            return c.stream().map(String::valueOf).toArray(String[]::new);
        }
        // Any other type, including a missing property, gives null, which track treats as "do not
        // index".
        return null;
    }

    /** Compiles a handler's {@code event.filter} into a reusable {@link Filter}, or {@code null} when
     * absent or invalid. */
    private Filter filterOf(ServiceReference<?> ref) {
        Object o = ref.getProperty(EventConstants.EVENT_FILTER);
        // Only a String value is compiled; any other value is treated as if no filter were set.
        if (o instanceof String s) {
            try {
                return bc.createFilter(s);
            } catch (InvalidSyntaxException e) {
                LOG.log(Level.WARNING, "Invalid EVENT_FILTER on EventHandler registration: " + s, e);
                // An unparsable filter leaves the handler indexed with a null filter rather than
                // dropping it.
                return null;
            }
        }
        return null;
    }
}
