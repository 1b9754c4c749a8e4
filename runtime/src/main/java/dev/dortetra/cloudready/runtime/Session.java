/*
 * Holds the state of one session: a lifecycle enum moved only by compare-and-set or getAndSet,
 * ownership and transport values, typed module attachments, counters and a restart latch.
 * Transitions and hook registration can race across threads. Termination hooks are therefore
 * removed from their list before they run, so each fires once per registration. Display hooks
 * instead run every time an SWT UI is bound through setUi. A restart needs requestRestart, then
 * takeRestartRequest, then finishRestartIfReady once a new connected UI is published.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.transform.rt.SessionHandle;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * The host's view of one cloudready session.
 *
 * <p>Lifecycle: {@link State#STARTING} → {@link State#RUNNING} → optionally
 * {@link State#SUSPENDED} ↔ {@link State#RUNNING} → {@link State#TERMINATED}. Termination is
 * final — once reached, the session never leaves it.
 */
public final class Session implements SessionHandle {

    public enum State { STARTING, RUNNING, SUSPENDED, TERMINATED }

    private static final Logger LOG = Logger.getLogger(Session.class.getName());

    private final String sessionId;
    /**
     * This reference is the single record of the lifecycle. Start, suspend and resume only succeed
     * from their one expected predecessor, so a call from any other state returns false and
     * changes nothing.
     */
    private final AtomicReference<State> state;
    /** Hooks run exactly once when the session reaches {@link State#TERMINATED}. */
    private final List<Runnable> terminationHooks = new CopyOnWriteArrayList<>();
    /** Hooks run with the session's SWT {@link Display} whenever a UI is bound. */
    private final List<Consumer<Display>> displayHooks =
            new CopyOnWriteArrayList<>();
    /** Typed, session-scoped state of modules. */
    private final Map<Class<?>, Object> attachments = new ConcurrentHashMap<>();

    private final Instant createdAt;
    // Written by touch() and read without locking — volatile publishes the new Instant.
    private volatile Instant lastActivity;

    // The runner thread; end() stops it through the SessionThread contract.
    private volatile Thread sessionThread;

    // The session's presentation surface, which holds its Display. Null until bound.
    private volatile SessionUi ui;
    /**
     * The web socket and web server are typed Object, so callers cast them to their concrete
     * transport types themselves.
     */
    private volatile Object webSocket;
    private volatile Object webServer;
    private volatile String applicationUrl;

    // Per-session workspace directory; null until set.
    private volatile Path workspaceDir;

    // Ownership, taken from the identity this session was created for.
    private volatile String ownerSubject;
    private volatile String externalSessionId;
    /**
     * Starts as an empty immutable map, so getIdentityClaims returns an empty map rather than null
     * until setOwnerIdentity runs.
     */
    private volatile Map<String, String> identityClaims = Map.of();

    // Set once a client connected to this session.
    private volatile boolean clientEverConnected;

    // The first failure that ended the session; see fail().
    private final AtomicReference<Throwable> failure = new AtomicReference<>();

    // Browser-refresh restart latch. The UI in place when the restart is requested is kept as
    // a baseline; the restart completes once a different, connected UI has been published.
    private final AtomicBoolean restartRequested = new AtomicBoolean();
    /** True while a restart is in progress — from request until a fresh UI is published. */
    private volatile boolean restarting;
    /**
     * The baseline UI captured by requestRestart. finishRestartIfReady compares the current UI to
     * it by identity and clears it when the restart completes.
     */
    private volatile SessionUi uiBeforeRestart;

    // Monotonic write-stream version.
    private final AtomicLong wsVersion = new AtomicLong(0);

    // Synthetic memory counter, increased through addMemory().
    private final AtomicLong memoryCounter = new AtomicLong(0);

    // The start path and query this session serves; "/" by default.
    private volatile StartRequest startRequest = StartRequest.of("/", null);

    // Backing array for the transform runtime's session-scoped slots.
    private volatile Object[] cloudReadySlots;

    /**
     * Both the getter and the setter hand over the array reference as is, with no copy, so writes
     * to its elements are seen by every holder of that array.
     */
    @Override public Object[]   cloudReadySlots()              { return cloudReadySlots; }
    @Override public void       cloudReadySlots(Object[] slots) { this.cloudReadySlots = slots; }

    /**
     * Satisfies SessionHandle by returning the SWT Display as an Object; this is null while no SWT
     * UI is bound.
     */
    @Override public Object display() { return getDisplay(); }

    public Session(String sessionId) {
        this.sessionId = sessionId;
        this.state = new AtomicReference<>(State.STARTING);
        this.createdAt = Instant.now();
        // createdAt and lastActivity come from separate Instant.now() calls and so can differ
        // slightly. Afterwards only touch() moves lastActivity, and createdAt never changes.
        this.lastActivity = Instant.now();
    }

    public String sessionId() { return sessionId; }

    // ── Typed per-session module state ─────────────────────────────────
    /** Attaches {@code value} as this session's {@code type}-scoped state (replaces any previous one). */
    public <T> void attach(Class<T> type, T value) { attachments.put(type, type.cast(value)); }
    /** Returns this session's {@code type}-scoped state, attaching {@code value} first if absent. */
    public <T> T attachIfAbsent(Class<T> type, Supplier<T> value) {
        // computeIfAbsent runs the supplier at most once per absent key, so concurrent callers get
        // the same instance. If the supplier returns null, nothing is stored and null is returned.
        // The inner cast rejects a wrongly typed supplier result before it is stored.
        return type.cast(attachments.computeIfAbsent(type, k -> type.cast(value.get())));
    }
    /** This session's {@code type}-scoped state, or {@code null} if none is attached. */
    public <T> T attachment(Class<T> type) { return type.cast(attachments.get(type)); }

    /** The start path this session serves; "/" by default. */
    public String startPath() { return startRequest.path(); }

    /** The query string the client arrived with, or null if there wasn't one. */
    public String startQuery() { return startRequest.query(); }

    /** The start path and query the client arrived with. */
    public StartRequest startRequest() { return startRequest; }

    /**
     * Package-private, so only runtime code sets the start request; until then the path is "/"
     * with no query.
     */
    void setStart(StartRequest r) { this.startRequest = r; }

    /**
     * Ends the session from application code by asking its runner thread to stop.
     * No-op when the runner is not a {@link SessionThread}.
     */
    public void end() {
        // Only signals the runner. It does not change the state; the session stays where it is
        // until terminate() is called.
        if (sessionThread instanceof SessionThread st) st.stopSession();
    }

    public State state() { return state.get(); }
    public Instant createdAt() { return createdAt; }
    public Instant lastActivity() { return lastActivity; }
    /** The runner thread, or null if none was set. */
    public Thread sessionThread() { return sessionThread; }

    // Transport / workbench accessors.
    /** The SWT Display of the bound UI; null when no SWT UI is bound. */
    public Display getDisplay() {
        // Any other SessionUi implementation, or no UI at all, yields null, so callers need a null
        // check even on a running session.
        return ui instanceof SwtSessionUi swt ? swt.display() : null;
    }
    /** This session's presentation surface, or null when none is bound. */
    SessionUi ui() { return ui; }
    public Object getWebSocket() { return webSocket; }
    public Object getWebServer() { return webServer; }
    public void setWebServer(Object s) { this.webServer = s; }
    public String getApplicationUrl() { return applicationUrl; }
    public void setApplicationUrl(String url) { this.applicationUrl = url; }

    // ── Per-session workspace directory ───────────────────────────────
    /** Per-session directory reserved for this session's use; null until set. */
    public Path getWorkspaceDir() { return workspaceDir; }
    public void setWorkspaceDir(Path dir) { this.workspaceDir = dir; }

    // ── Identity-derived ownership ─────────────────────────────────
    public String getOwnerSubject() { return ownerSubject; }
    public String getExternalSessionId() { return externalSessionId; }
    public Map<String, String> getIdentityClaims() { return identityClaims; }

    /**
     * The three fields are written one after another without a lock, so a concurrent reader can
     * see a mix of old and new values while this runs.
     */
    void setOwnerIdentity(Identity id) {
        this.ownerSubject = id.subject();
        this.externalSessionId = id.externalSessionId();
        this.identityClaims = id.claims();
    }

    // ── Write stream version ─────────────────────────────────────────
    /** Bumps and returns the write-stream version. */
    public long nextWsVersion() { return wsVersion.incrementAndGet(); }
    /**
     * Reads the version without bumping it. The counter starts at 0, so the first nextWsVersion()
     * returns 1 and wsVersion() then reads 1.
     */
    public long wsVersion() { return wsVersion.get(); }

    // ── Synthetic memory counter ─────────────────────────────────────
    /** The synthetic memory counter; {@link #addMemory(long)} increases it. */
    public long memoryCounter() { return memoryCounter.get(); }
    /**
     * A negative value lowers the counter, and addAndGet wraps on long overflow rather than
     * failing.
     */
    public void addMemory(long bytes) { memoryCounter.addAndGet(bytes); }

    // ── State transitions ────────────────────────────────────────────
    public boolean start() { return state.compareAndSet(State.STARTING, State.RUNNING); }
    /**
     * Example: suspend() on a STARTING session fails, as does resume() on a RUNNING one; both
     * return false and leave the state unchanged.
     */
    public boolean suspend() { return state.compareAndSet(State.RUNNING, State.SUSPENDED); }
    public boolean resume() { return state.compareAndSet(State.SUSPENDED, State.RUNNING); }

    /** Moves to TERMINATED from any non-terminal state. Returns true if this call did the move. */
    public boolean terminate() {
        // getAndSet makes the move atomic, so exactly one caller sees a non-terminal previous
        // state and runs the hooks; every other call returns false.
        State prev = state.getAndSet(State.TERMINATED);
        if (prev == State.TERMINATED) return false;
        // Iterates a CopyOnWriteArrayList snapshot, so removals by runOnce and concurrent
        // additions don't disturb the loop. Hooks run on this caller's thread in registration
        // order.
        for (Runnable hook : terminationHooks) runOnce(hook);
        return true;
    }

    /**
     * Registers {@code hook} to run exactly once when the session terminates.
     * If the session is already terminated, runs {@code hook} immediately.
     * A hook that throws is logged and does not stop the others.
     */
    public void onTerminate(Runnable hook) {
        // The hook is added before the state check, so a terminate() running between these two
        // lines still sees it, and runOnce's removal lets only one of them run it. A Runnable
        // registered twice is held twice and runs twice.
        terminationHooks.add(hook);
        if (state.get() == State.TERMINATED) runOnce(hook);
    }

    private void runOnce(Runnable hook) {
        // remove-then-run makes each hook fire exactly once even if terminate() and
        // a late onTerminate() both see the TERMINATED state.
        if (!terminationHooks.remove(hook)) return;
        try {
            hook.run();
        } catch (RuntimeException e) {
            // Only RuntimeException is caught. An Error from a hook propagates to the caller of
            // terminate or onTerminate and skips the remaining hooks of that loop.
            LOG.log(Level.WARNING, "Termination hook of session " + sessionId + " failed", e);
        }
    }

    // ── Failure latch ──────────────────────────────────────────────────
    /**
     * Records the failure that ended this session. First failure wins — a later
     * failure doesn't overwrite it. A {@link SessionExitException} is a normal stop,
     * not a failure, so it's ignored.
     */
    public void fail(Throwable cause) {
        // A null cause is ignored, and so is a cause for which SessionExitException.in(cause)
        // returns non-null, which counts as a normal stop.
        if (cause != null && SessionExitException.in(cause) == null) {
            // compareAndSet from null keeps the first recorded failure; every later call leaves it
            // unchanged.
            failure.compareAndSet(null, cause);
        }
    }

    /** The recorded failure, or null if the session didn't fail. */
    public Throwable failure() { return failure.get(); }

    // ── State predicates ────────────────────────────────────────────
    /** True while the session is RUNNING or SUSPENDED. */
    public boolean isAlive() {
        State s = state.get();
        // STARTING is the one state that is not alive yet still reattachable, so isAlive and
        // isReattachable differ only there.
        return s == State.RUNNING || s == State.SUSPENDED;
    }

    /** True when the session can still be reattached to (anything except TERMINATED). */
    public boolean isReattachable() { return state.get() != State.TERMINATED; }

    // ── Browser-refresh restart ────────────────────────────────────────
    /** Marks this session to be restarted, keeping the current UI as the baseline. */
    public void requestRestart() {
        // The baseline is written before the flags. A thread that reads restartRequested as true
        // therefore also sees this baseline. With no UI bound the baseline is null, and any later
        // non-null UI counts as new.
        uiBeforeRestart = ui;
        restarting = true;
        restartRequested.set(true);
    }

    /** Consumes a pending restart request (returns whether one was pending). */
    boolean takeRestartRequest() { return restartRequested.getAndSet(false); }

    /** True while a restart is in progress. */
    boolean restarting() { return restarting; }

    /** Completes a restart once no new request is pending and a UI other than the baseline,
     *  with a comm port, has been published. Returns whether it completed. */
    boolean finishRestartIfReady() {
        // The UI is read once into current, so every check below uses the same value even if setUi
        // runs concurrently.
        SessionUi current = ui;
        // Example: requestRestart runs with UI A bound, and takeRestartRequest clears the pending
        // flag. Then setUi(B) with commPort() 0 gives false; once B reports a positive port this
        // returns true and clears restarting. A new requestRestart keeps this false until its
        // request is taken.
        if (restarting && !restartRequested.get()
                && current != null && current != uiBeforeRestart && current.commPort() > 0) {
            uiBeforeRestart = null;
            restarting = false;
            return true;
        }
        return false;
    }

    // ── Reattach support ──────────────────────────────────────────────
    /** True once a client connected to this session. */
    public boolean clientEverConnected() { return clientEverConnected; }

    /**
     * A one-way flag: nothing in this class clears it.
     */
    void markClientConnected() { this.clientEverConnected = true; }

    void setSessionThread(Thread t) { this.sessionThread = t; }

    /**
     * Hooks and requestEnd run on the thread calling setUi. A null u only unbinds the UI, with no
     * hooks and no requestEnd.
     */
    void setUi(SessionUi u) {
        this.ui = u;
        // The session already terminated — ask the newly bound UI to end right away.
        if (u != null && state.get() == State.TERMINATED) u.requestEnd();
        // Notify every display hook with the newly bound SWT Display.
        if (u instanceof SwtSessionUi swt) {
            for (Consumer<Display> hook : displayHooks) {
                try {
                    // Every hook gets the same Display. A hook that throws a RuntimeException is
                    // logged, and the rest still run.
                    hook.accept(swt.display());
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Display hook of session " + sessionId + " failed", e);
                }
            }
        }
    }

    /**
     * Registers {@code hook} to run with this session's SWT {@link Display} each time an SWT UI
     * is bound. If a Display already exists, the hook also runs immediately on the caller's thread.
     */
    public void whenDisplayCreated(Consumer<Display> hook) {
        // The hook is added before the check, so an SWT UI bound concurrently still reaches it,
        // possibly in addition to the immediate call below.
        displayHooks.add(hook);
        Display d = getDisplay();
        if (d != null) hook.accept(d);
    }

    void setWebSocket(Object webSocket) {
        this.webSocket = webSocket;
    }

    void touch() {
        this.lastActivity = Instant.now();
    }

    @Override
    public String toString() {
        // Shows only the id and the state, read at call time.
        return "Session{id=" + sessionId + ", state=" + state.get() + "}";
    }
}
