/*
 * Gives each session its own run of OSGi bundle activators, so statics that are scoped per session
 * get values for that session. replayForCurrentSession orders the active marked bundles
 * dependency-first and starts a fresh activator for each on the calling thread. Bundles wired
 * directly to the workbench are handled differently: their activator's slot fields are hooked, and
 * they replay on a session's first read. Static maps shared by all sessions hold the per-session
 * records, the hooked bundles and memoised woven checks. disposeSession removes a session's record
 * and stops its activators in reverse order.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.transform.rt.SessionScope;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Replays bundle activators once per session, so each session's session-scoped statics get
 * initialised by a fresh activator instance.
 *
 * <p>A bundle is replayed when it names its activator in the {@value #HEADER} manifest header,
 * or when its {@code Bundle-Activator} class carries the {@value #WOVEN_MARKER} field. Marked
 * ACTIVE bundles are ordered dependency-first and started for the session; bundles depending on
 * the workbench are instead replayed on the first read of one of their isolated statics.
 * The replayed activators are stopped when the session is disposed.
 */
final class SessionActivatorReplay {

    private static final Logger LOG = Logger.getLogger(SessionActivatorReplay.class.getName());

    /** Manifest header marking a bundle for per-session replay; its value names the activator class. */
    static final String HEADER = "CloudReady-SessionActivator";

    /** An activator replayed for a session, kept so {@link #disposeSession} can stop it. */
    private record Replayed(Bundle bundle, BundleActivator activator) {}

    /** sessionId → the activators replayed for that session (and which bundles were seeded). */
    private static final Map<String, SessionReplays> BY_SESSION = new ConcurrentHashMap<>();

    /**
     * A per-session record whose monitor guards both collections and serializes replay() with
     * disposeSession's copy. Callers compare BY_SESSION's entry or its Session by identity, so a
     * stale or replaced record is ignored.
     */
    private static final class SessionReplays {
        final Session session;
        // Replayed activators in start order, for the matching stop(); guarded by synchronized(this).
        final List<Replayed> activators = new ArrayList<>();
        // Bundle ids already replayed (or started by this session itself); guarded by synchronized(this).
        final Set<Long> seeded = new HashSet<>();

        SessionReplays(Session session) { this.session = session; }
    }

    /** Whether {@link #disposeSession} is already registered as a session dispose hook. */
    private static final AtomicBoolean HOOKED = new AtomicBoolean();

    /** Bundles that already have first-use replay armed (see {@code replayOnFirstUse}). */
    private static final Set<Long> ARMED = ConcurrentHashMap.newKeySet();

    /** Name prefix of the activator's isolated static int fields that hold a slot index. */
    private static final String SLOT_FIELD_PREFIX = "CloudReady_slot$";

    /** Bundles depending on one of these are replayed on first use rather than at session start. */
    private static final Set<String> WORKBENCH_BUNDLES = Set.of(
            "org.eclipse.ui",
            "org.eclipse.ui.workbench");

    /** Replays the marked bundle activators for the session bound to the calling thread, if any. */
    static void replayForCurrentSession() {
        // SessionContext.current() reads the thread's binding, so this must run on a thread
        // already bound to the session.
        Session session = SessionContext.current();
        if (session == null) return;        // no session bound — nothing to replay
        // Null when this class was not loaded from an OSGi bundle or its bundle has no context;
        // then nothing is replayed.
        BundleContext bc = frameworkContext();
        if (bc == null) return;
        // The listener is registered before replaying, so bundles that start during or after this
        // replay are still armed.
        listenForLateActivations(bc);
        // The ordering is passed as a supplier, so the bundle scan and sort run only for the call
        // that claims the session id.
        replayFor(session, () -> replayOrder(marked(bc), SessionActivatorReplay::requiredBundlesOf),
                SessionActivatorReplay::requiredBundlesOf);
    }

    /**
     * Replays {@code orderedBundles} for {@code session}, at most once per session id.
     * Bundles that depend on the workbench are armed for first-use replay instead.
     */
    static void replayFor(Session session, Supplier<List<Bundle>> orderedBundles,
            Function<Bundle, Collection<Bundle>> dependenciesOf) {
        SessionReplays replays = new SessionReplays(session);
        // putIfAbsent claims the session id atomically. A second call for the same id, even with a
        // different Session object, returns here without replaying.
        if (BY_SESSION.putIfAbsent(session.sessionId(), replays) != null) return;
        if (HOOKED.compareAndSet(false, true)) {
            // HOOKED makes this registration happen once, however many sessions replay.
            SessionScopedServices.addDisposeHook(SessionActivatorReplay::disposeSession);
        }
        int count = 0;
        for (Bundle b : orderedBundles.get()) {
            // Example: a bundle wired to org.eclipse.ui is not started here. Its slot fields are
            // hooked instead, and it is replayed by the first thread of a session that reads one
            // of them.
            if (needsWorkbench(b, dependenciesOf)) {
                replayOnFirstUse(b);
                continue;
            }
            // Counts only activators started by this call. Bundles already seeded, without a
            // context, or whose activator fails don't count.
            if (replay(replays, b)) count++;
        }
        if (count > 0)
            LOG.info("Replayed " + count + " bundle activator(s) for session " + session.sessionId());
    }

    /**
     * Handles a marked bundle that started late: arms its first-use replay. When the bundle was
     * started from within a session, that session already ran its activator, so it is marked as
     * seeded there and not replayed again.
     */
    static void bundleStarted(Bundle bundle) {
        // Bundles with neither the header nor a woven activator are ignored. A woven activator is
        // only found for an ACTIVE bundle, which this one is once STARTED is delivered.
        if (activatorOf(bundle) == null) return;
        Session current = SessionContext.current();
        SessionReplays own = current == null ? null : BY_SESSION.get(current.sessionId());
        // The identity check rejects a record that belongs to another Session object with the same
        // id.
        if (own != null && own.session == current) {
            // Marking the bundle seeded stops the first-read hook from running the activator a
            // second time in the session that started it.
            synchronized (own) { own.seeded.add(bundle.getBundleId()); }
        }
        replayOnFirstUse(bundle);
    }

    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    private static void listenForLateActivations(BundleContext bc) {
        if (LISTENING.compareAndSet(false, true)) {
            // A SynchronousBundleListener is called on the thread that started the bundle, so
            // SessionContext.current() inside bundleStarted sees that thread's session. LISTENING
            // keeps this to one listener.
            bc.addBundleListener((SynchronousBundleListener) event -> {
                if (event.getType() == BundleEvent.STARTED) bundleStarted(event.getBundle());
            });
        }
    }

    /** Whether {@code bundle} directly depends on one of the {@link #WORKBENCH_BUNDLES}. */
    static boolean needsWorkbench(Bundle bundle, Function<Bundle, Collection<Bundle>> dependenciesOf) {
        // Only direct wires count: a bundle that reaches org.eclipse.ui through an intermediate
        // bundle is replayed at session start.
        for (Bundle req : dependenciesOf.apply(bundle)) {
            if (WORKBENCH_BUNDLES.contains(req.getSymbolicName())) return true;
        }
        return false;
    }

    /**
     * Arms a first-read hook on each isolated static of the bundle's activator, so the first
     * read in a session replays the activator for that session. Armed once per bundle; a failure
     * disarms it again so a later call retries.
     */
    static void replayOnFirstUse(Bundle bundle) {
        String activatorClass = activatorOf(bundle);
        // ARMED.add returns false for an already armed bundle, so hooks are registered once per
        // bundle id across all sessions.
        if (activatorClass == null || !ARMED.add(bundle.getBundleId())) return;
        try {
            int armed = 0;
            // Only static int fields named with SLOT_FIELD_PREFIX count. getInt(null) reads the
            // slot index each one holds, and that index names the session-scoped slot to hook.
            for (Field f : bundle.loadClass(activatorClass).getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())
                        && f.getType() == int.class
                        && f.getName().startsWith(SLOT_FIELD_PREFIX)) {
                    f.setAccessible(true);
                    SessionScope.onFirstRead(
                            f.getInt(null), () -> replayForReadingSession(bundle));
                    armed++;
                }
            }
            // With no hooks the bundle stays in ARMED, so later calls don't retry it.
            if (armed == 0) {
                LOG.warning(activatorClass + " has no isolated static to hook — bundle "
                        + bundle.getSymbolicName() + " is not replayed on first use");
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Removing the id lets the next call retry; hooks registered before the failure stay
            // registered.
            ARMED.remove(bundle.getBundleId());
            LOG.log(Level.WARNING, "Could not arm the first-use replay of " + activatorClass
                    + " of bundle " + bundle.getSymbolicName(), e);
        }
    }

    /** First-read callback; runs on the reading thread and replays for that thread's session. */
    private static void replayForReadingSession(Bundle bundle) {
        // Runs on whichever thread reads the static first. A thread without a session, or whose
        // session was disposed or replaced, replays nothing.
        Session session = SessionContext.current();
        SessionReplays replays = session == null ? null : BY_SESSION.get(session.sessionId());
        if (replays != null && replays.session == session) replay(replays, bundle);
    }

    /**
     * Replays one bundle for one session: creates a fresh instance of its activator and calls
     * {@code start()} on the calling thread with the bundle's context. At most once per
     * {@code (session, bundle)} via {@link SessionReplays#seeded}. A failing activator is logged
     * and leaves that bundle's session-scoped statics unset.
     */
    private static boolean replay(SessionReplays replays, Bundle bundle) {
        String activatorClass = activatorOf(bundle);
        String sid = replays.session.sessionId();
        // The monitor is held across activator.start, which serializes replays per session. A
        // nested replay from inside start on the same thread re-enters the monitor, since Java
        // monitors are reentrant.
        synchronized (replays) {
            // Nothing to do without an activator, for a disposed session, or when already seeded.
            if (activatorClass == null || BY_SESSION.get(sid) != replays
                    || !replays.seeded.add(bundle.getBundleId())) {
            } else {
                // seeded.add already ran in the condition above, so a bundle whose activator
                // throws stays seeded and is not tried again in this session.
                try {
                    BundleContext target = bundle.getBundleContext();
                    if (target == null) return false;
                    // Each session gets a new instance through the public no-argument constructor,
                    // with the class loaded through the bundle.
                    BundleActivator activator = (BundleActivator) bundle.loadClass(activatorClass)
                            .getDeclaredConstructor().newInstance();
                    activator.start(target);
                    // The activator is recorded only after start() returns, so disposeSession
                    // stops only activators that started.
                    replays.activators.add(new Replayed(bundle, activator));
                    LOG.info("Replayed " + activatorClass + " for session " + sid);
                    return true;
                } catch (Throwable t) {
                    // Throwable, not just Exception: linkage errors in the activator must not fail the session.
                    LOG.log(Level.WARNING, "Could not replay " + activatorClass + " of bundle "
                            + bundle.getSymbolicName() + " for session " + sid
                            + " — its session-scoped statics stay unset", t);
                }
            }
        }
        return false;
    }

    /**
     * The activator class to replay for {@code bundle}: the {@value #HEADER} header's value,
     * otherwise a woven {@code Bundle-Activator}; null if neither applies.
     */
    private static String activatorOf(Bundle bundle) {
        // A non-blank header wins and is trimmed; a blank or missing header falls through to the
        // woven check.
        String marked = bundle.getHeaders().get(HEADER);
        if (marked != null && !marked.isBlank()) return marked.trim();
        return wovenSessionActivator(bundle);
    }

    /** Name of the field that marks a woven session activator. */
    static final String WOVEN_MARKER = "CloudReady_sessionActivator";
    /** bundle id → woven activator class name, or "" when the activator is not woven. */
    private static final Map<Long, String> WOVEN = new ConcurrentHashMap<>();

    private static String wovenSessionActivator(Bundle bundle) {
        String activator = bundle.getHeaders().get("Bundle-Activator");
        if (activator == null || activator.isBlank()) return null;
        // Only ACTIVE bundles are probed, so no result is memoised for a bundle that isn't active yet.
        if (bundle.getState() != Bundle.ACTIVE) return null;
        // Bundle-Activator may carry attributes after a semicolon, so only the class name before
        // the first one is used.
        String name = activator.split(";", 2)[0].trim();
        String marked = WOVEN.get(bundle.getBundleId());
        if (marked == null) {
            try {
                // Only the presence of the marker field matters; its value is never read.
                // LinkageError is caught so that a class that fails to link counts as not woven.
                bundle.loadClass(name).getDeclaredField(WOVEN_MARKER);
                marked = name;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                marked = "";
            }
            // putIfAbsent keeps the first stored result if two threads probe at once, while this
            // call still returns its own result.
            WOVEN.putIfAbsent(bundle.getBundleId(), marked);
        }
        return marked.isEmpty() ? null : marked;
    }

    /** The ACTIVE framework bundles that have an activator to replay. */
    private static List<Bundle> marked(BundleContext bc) {
        List<Bundle> result = new ArrayList<>();
        // getBundles lists every installed bundle. Only ACTIVE ones with an activator to replay
        // are kept, in the framework's order.
        for (Bundle b : bc.getBundles()) {
            if (b.getState() == Bundle.ACTIVE && activatorOf(b) != null) result.add(b);
        }
        return result;
    }

    /**
     * Orders the marked bundles dependency-first, so an activator is replayed before the
     * activators of bundles that depend on it. Dependencies are followed through unmarked
     * bundles to reach marked ones; cycles are broken.
     */
    static List<Bundle> replayOrder(List<Bundle> bundles,
            Function<Bundle, Collection<Bundle>> dependenciesOf) {
        // Identity sets and maps compare bundles by reference, not by equals().
        Set<Bundle> marked = identitySet();
        marked.addAll(bundles);
        Map<Bundle, List<Bundle>> dependencies = new IdentityHashMap<>();
        // Each marked bundle's edges point straight to the marked bundles it reaches, skipping the
        // unmarked bundles in between.
        for (Bundle b : bundles) dependencies.put(b, markedReachableFrom(b, marked, dependenciesOf));

        Set<Bundle> placed = identitySet();
        Set<Bundle> visiting = identitySet();
        List<Bundle> ordered = new ArrayList<>(bundles.size());
        // Bundles with no ordering constraint keep their input order. Example: input [A, B], where
        // A reaches marked B through unmarked X, gives [B, A]. If A and B reach each other,
        // place(A) meets A again while visiting and stops, which also gives [B, A].
        for (Bundle bundle : bundles) {
            place(bundle, dependencies, placed, visiting, ordered);
        }
        return ordered;
    }

    private static List<Bundle> markedReachableFrom(Bundle from, Set<Bundle> marked,
            Function<Bundle, Collection<Bundle>> dependenciesOf) {
        List<Bundle> found = new ArrayList<>();
        Set<Bundle> seen = identitySet();
        seen.add(from);
        // A breadth-first walk from the direct dependencies. It stops at each marked bundle, whose
        // own entry orders what lies beyond it. The seen set, seeded with from, ends cycles and
        // skips repeated providers.
        Deque<Bundle> pending = new ArrayDeque<>(dependenciesOf.apply(from));
        while (!pending.isEmpty()) {
            Bundle b = pending.poll();
            if (!seen.add(b)) continue;
            if (marked.contains(b)) {
                found.add(b);
            } else {
                pending.addAll(dependenciesOf.apply(b));
            }
        }
        return found;
    }

    private static void place(Bundle bundle, Map<Bundle, List<Bundle>> dependencies,
            Set<Bundle> placed, Set<Bundle> visiting, List<Bundle> ordered) {
        // visiting holds the current recursion path. Meeting a bundle already on it means a cycle,
        // which is cut by returning.
        if (placed.contains(bundle) || !visiting.add(bundle)) return;
        for (Bundle dependency : dependencies.getOrDefault(bundle, List.of())) {
            place(dependency, dependencies, placed, visiting, ordered);
        }
        visiting.remove(bundle);
        // Post-order: a bundle is appended only after all its dependencies.
        if (placed.add(bundle)) ordered.add(bundle);
    }

    private static Set<Bundle> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Collection<Bundle> requiredBundlesOf(Bundle bundle) {
        // An unresolved bundle has no wiring and so yields no dependencies.
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        if (wiring == null) return List.of();
        List<Bundle> providers = new ArrayList<>();
        // A null namespace returns the required wires of every namespace. Wires from the bundle to
        // itself are left out, and providers may repeat.
        for (BundleWire wire : wiring.getRequiredWires(null)) {
            BundleRevision provider = wire.getProvider();
            Bundle providerBundle = provider != null ? provider.getBundle() : null;
            if (providerBundle != null && providerBundle != bundle) providers.add(providerBundle);
        }
        return providers;
    }

    /**
     * Stops the session's replayed activators in reverse replay order. An activator whose
     * {@code stop()} throws is logged, and the rest are still stopped.
     */
    static void disposeSession(String sessionId) {
        // The record is removed first, so any later replay() for this session sees a different or
        // missing entry and does nothing.
        SessionReplays replays = BY_SESSION.remove(sessionId);
        if (replays == null) return;
        List<Replayed> replayed;
        synchronized (replays) {
            // The list is copied under the monitor, and stop() then runs without holding it.
            replayed = new ArrayList<>(replays.activators);
        }
        // Reverse order stops dependents before the activators they depend on, mirroring the
        // dependency-first start order.
        for (int i = replayed.size() - 1; i >= 0; i--) {
            Replayed r = replayed.get(i);
            try {
                BundleContext target = r.bundle().getBundleContext();
                // A bundle without a context at stop time is skipped without calling stop().
                if (target != null) r.activator().stop(target);
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Replayed activator of " + r.bundle().getSymbolicName()
                        + " threw on stop for session " + sessionId, t);
            }
        }
    }

    /** Resolves the framework bundle context through this class's own bundle. */
    private static BundleContext frameworkContext() {
        Bundle self = FrameworkUtil.getBundle(SessionActivatorReplay.class);
        return self != null ? self.getBundleContext() : null;
    }

    private SessionActivatorReplay() {}
}
