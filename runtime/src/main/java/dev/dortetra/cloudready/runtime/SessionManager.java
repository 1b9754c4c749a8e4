/*
 * Tracks sessions in a concurrent map keyed by a random hex id. It creates sessions unless the
 * manager is draining or full, and removes them when they are stopped from outside, end by
 * themselves or time out. A daemon single-thread scheduler runs a reap cycle every 30 seconds. The
 * cycle ends SUSPENDED sessions idle past the grace period and RUNNING sessions no client joined
 * within the connect grace, then runs the registered hooks. Each lifecycle change passes through
 * emitEvent, which appends to a bounded event ring and, when capture is on, writes a structured
 * record. Failures also go into a bounded registry kept in insertion order, and both bounded
 * structures are guarded by synchronizing on themselves.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.capture.Capture;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
Tracks all active sessions, enforces lifecycle policies, and manages scheduled cleanup.
 Each session runs in its own {@link SessionThread}. The reaper scheduler periodically
 checks for sessions that exceed their timeout.
*/
public final class SessionManager {

    private static final Logger LOG = Logger.getLogger(SessionManager.class.getName());

    /** Maximum number of recent failures kept for observability. */
    private static final int MAX_FAILED = 50;

    /**
     * Entries leave this map through terminateSession, sessionEnded or a reap; sessionFailed alone
     * does not remove one.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    /** Sessions that ended in failure, newest last (bounded). */
    private final LinkedHashMap<String, FailedSession> failed = new LinkedHashMap<>();
    /**
     * Any value of 0 or below disables the cap, because createSession checks only when it is
     * positive.
     */
    private final int maxSessions;
    private final Duration gracePeriod;
    private final Duration connectGrace;
    /**
     * Copy-on-write lets onReap add hooks while the reaper thread is iterating, with no
     * ConcurrentModificationException.
     */
    private final List<Runnable> reapHooks = new CopyOnWriteArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService scheduler;
    /**
     * Only startDraining sets this and no method here clears it, so once it is set createSession
     * returns empty for good.
     */
    private final AtomicBoolean draining = new AtomicBoolean(false);

    private static final int MAX_EVENTS = 100;
    /**
     * ArrayDeque is not thread-safe, so every read and write synchronizes on the deque itself.
     */
    private final ArrayDeque<SessionEvent> eventLog = new ArrayDeque<>(MAX_EVENTS);

    /**
     * @param maxSessions maximum concurrent non-terminated sessions; 0 = unlimited
     * @param gracePeriod how long a SUSPENDED session survives before being reaped
     */
    public SessionManager(int maxSessions, Duration gracePeriod) {
        this(maxSessions, gracePeriod, Duration.ofSeconds(60));
    }

    /**
     * @param maxSessions  maximum concurrent non-terminated sessions; 0 = unlimited
     * @param gracePeriod  how long a SUSPENDED session survives before being reaped
     * @param connectGrace how long a RUNNING session may go without any client ever connecting
     */
    public SessionManager(int maxSessions, Duration gracePeriod, Duration connectGrace) {
        this.maxSessions = maxSessions;
        this.gracePeriod = gracePeriod;
        this.connectGrace = connectGrace;
        // A daemon thread, so the reaper never keeps the JVM alive on its own.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "cloudready-session-reaper");
            t.setDaemon(true);
            return t;
        });
        // The first cycle runs 30 seconds after construction. A session can therefore outlive its
        // cutoff by up to one period: with a 5-minute grace, a session suspended at T is reaped
        // somewhere between T+5:00 and T+5:30.
        this.scheduler.scheduleAtFixedRate(this::runReapCycle, 30, 30, TimeUnit.SECONDS);
    }

    /**
     Register a task to run on each periodic reap cycle, after expired
     sessions have been removed.
    */
    public void onReap(Runnable hook) {
        reapHooks.add(hook);
    }

    /** Run one reap cycle immediately, ignoring the scheduled delay. */
    void reapNow() {
        // This runs on the caller's thread, so it can overlap a scheduled cycle on the reaper
        // thread.
        runReapCycle();
    }

    private void runReapCycle() {
        // Expiry runs first, so hooks see the map after expired sessions have been removed.
        reapExpiredSessions();
        for (Runnable hook : reapHooks) {
            // Each hook's RuntimeException is logged and swallowed, so one bad hook neither skips
            // the later hooks nor escapes into the scheduled task.
            try { hook.run(); } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Session reap hook failed", e);
            }
        }
    }

    /**
     * Attempt to create a new session.
     * Returns empty if the runtime is draining or has reached capacity. Synchronized, so the
     * capacity check and the insert are one step for concurrent callers.
     */
    public synchronized Optional<Session> createSession() {
        if (draining.get()) {
            return Optional.empty();
        }
        // Capacity counts reattachable sessions, not merely alive ones. For example, with
        // maxSessions 2 and two reattachable sessions, this returns empty.
        if (maxSessions > 0 && nonTerminatedCount() >= maxSessions) {
            return Optional.empty();
        }
        String sessionId = generateSessionId();
        Session session = new Session(sessionId);
        // The session is in the map before the CREATED event, so the event's capture record counts
        // it.
        sessions.put(sessionId, session);
        emitEvent(SessionEvent.Type.CREATED, sessionId);
        return Optional.of(session);
    }

    public Optional<Session> getSession(String sessionId) {
        return Optional.ofNullable(sessions.get(sessionId));
    }

    /** Returns sessions that are still alive. */
    public List<Session> activeSessions() {
        // Builds a new list on each call, filtered by isAlive.
        return sessions.values().stream().filter(Session::isAlive).toList();
    }

    /** All tracked sessions, read-only. */
    public Collection<Session> allSessions() {
        // A read-only view over the live map, so it reflects sessions added or removed after the
        // call.
        return Collections.unmodifiableCollection(sessions.values());
    }

    public boolean terminateSession(String sessionId) {
        Session session = sessions.get(sessionId);
        // Nothing happens for an unknown id or when terminate() returns false, and the method then
        // reports false.
        if (session != null && session.terminate()) {
            // Stop the session's thread cleanly
            Thread thread = session.sessionThread();
            // A SessionThread is asked to stop itself. Any other thread is interrupted only if it
            // is still alive, and a null thread is skipped.
            if (thread instanceof SessionThread st) {
                st.stopSession();
            } else if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
            // The event is emitted before removal, so the capture record's session count still
            // includes this one.
            emitEvent(SessionEvent.Type.TERMINATED, sessionId, "stopped from outside", null);
            sessions.remove(sessionId);
            return true;
        }
        return false;
    }

    /**
     * The application for this session ended. The session is removed and
     * terminated, and a TERMINATED event records whether it ended normally or
     * after a failure.
     */
    void sessionEnded(String sessionId) {
        // Removing first means a repeated call for the same id finds nothing and emits no second
        // TERMINATED event.
        Session session = sessions.remove(sessionId);
        if (session != null) {
            session.terminate();
            emitEvent(SessionEvent.Type.TERMINATED, sessionId,
                    session.failure() == null ? "ended by the application" : "after its failure", null);
        }
    }

    /**
     * Record a session that ended in failure: log the cause and keep it
     * queryable in the failure registry. Called by {@link SessionThread} when
     * the session's lifecycle throws.
     *
     * <p>Emits the FAILED event with the real throwable, so the capture record
     * carries the structured description from {@link Capture#describe} rather
     * than only a one-line summary.</p>
     */
    void sessionFailed(Session session, Throwable cause) {
        String id = session.sessionId();
        String summary = Capture.oneLine(cause);
        // A non-null application URL counts as started; it changes the log wording and the started
        // flag of the record.
        boolean started = session.getApplicationUrl() != null;
        LOG.log(Level.SEVERE, "Session " + id + (started ? " failed" : " failed to start"), cause);
        synchronized (failed) {
            // Re-putting an existing id replaces the record but keeps its original insertion
            // position.
            failed.put(id, new FailedSession(id, Instant.now(), started, summary));
            // This evicts the eldest entries by insertion order: on the 51st distinct failure, the
            // first one recorded is dropped.
            while (failed.size() > MAX_FAILED) {
                failed.remove(failed.keySet().iterator().next());
            }
        }
        // The event is emitted outside the lock, so capture work never holds up readers of the
        // failure registry.
        emitEvent(SessionEvent.Type.FAILED, id, summary, cause);
    }

    /** The failure record for {@code sessionId}, if it ended in failure. */
    public Optional<FailedSession> failure(String sessionId) {
        synchronized (failed) {
            return Optional.ofNullable(failed.get(sessionId));
        }
    }

    /** Recent failures, newest first. */
    public List<FailedSession> failedSessions() {
        synchronized (failed) {
            // The values are copied under the lock and then reversed, giving callers an
            // independent list with the newest first.
            List<FailedSession> latest = new ArrayList<>(failed.values());
            Collections.reverse(latest);
            return latest;
        }
    }

    /** Mark a session as suspended. Returns false if the session cannot be suspended. */
    public boolean suspendSession(String sessionId) {
        Session session = sessions.get(sessionId);
        // When suspend() returns false, nothing is touched and no event is emitted.
        if (session != null && session.suspend()) {
            // Reset last activity so the full grace period starts from suspension
            session.touch();
            emitEvent(SessionEvent.Type.SUSPENDED, sessionId);
            return true;
        }
        return false;
    }

    /** Mark a session as resumed. Returns false if the session cannot be resumed. */
    public boolean resumeSession(String sessionId) {
        Session session = sessions.get(sessionId);
        if (session != null && session.resume()) {
            // Resuming also refreshes last activity, so the idle clock restarts from the resume.
            session.touch();
            emitEvent(SessionEvent.Type.RESUMED, sessionId);
            return true;
        }
        return false;
    }

    /** Number of sessions that are still alive. */
    public int activeSessionCount() {
        return (int) sessions.values().stream().filter(Session::isAlive).count();
    }

    /** Total number of tracked sessions. */
    public int totalSessionCount() {
        return sessions.size();
    }

    private long nonTerminatedCount() {
        // This uses isReattachable, unlike activeSessionCount which uses isAlive; only this count
        // feeds the capacity check.
        return sessions.values().stream().filter(Session::isReattachable).count();
    }

    public void startDraining() {
        draining.set(true);
    }

    public boolean isDraining() {
        return draining.get();
    }

    /** Blocks until all sessions terminate or the timeout expires. Returns true if drained cleanly. */
    public boolean awaitDrain(long timeoutMs) {
        // The deadline is wall-clock and the loop polls every 200 ms, so a 1000 ms timeout makes
        // about five checks plus the final one.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (activeSessionCount() == 0) {
                return true;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the method returns false at once without a
                // final check.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline counts sessions that ended during the final sleep as
        // drained.
        return activeSessionCount() == 0;
    }

    /**
     * Stop the reaper scheduler and terminate all live sessions.
     */
    public void shutdown() {
        // shutdown() stops future reap cycles but does not interrupt one already running.
        scheduler.shutdown();
        // Iterating the concurrent map while terminateSession removes entries is allowed, because
        // its iterators are weakly consistent.
        for (Session session : sessions.values()) {
            if (session.isAlive()) {
                terminateSession(session.sessionId());
            }
        }
    }

    /** Return recent events from the ring buffer (newest first). */
    public List<SessionEvent> recentEvents() {
        synchronized (eventLog) {
            List<SessionEvent> events = new ArrayList<>(eventLog);
            Collections.reverse(events);
            return events;
        }
    }

    /** Return the most recent {@code limit} events (newest first). */
    public List<SessionEvent> recentEvents(int limit) {
        List<SessionEvent> all = recentEvents();
        // Example: with 100 buffered events and limit 10, the newest 10 are returned; with 3
        // events, all 3. A negative limit makes subList throw.
        return all.subList(0, Math.min(limit, all.size()));
    }

    private void emitEvent(SessionEvent.Type type, String sessionId) {
        emitEvent(type, sessionId, null, null);
    }

    private void emitEvent(SessionEvent.Type type, String sessionId, String detail, Throwable cause) {
        SessionEvent event = SessionEvent.of(type, sessionId, detail);
        // Structured lifecycle capture enriched with a snapshot of session
        // state (sessions tracked, why a session ended).
        if (Capture.isOn()) {
            Map<String, Object> fields = new LinkedHashMap<>();
            // The record holds the enum name in lower case, such as "created" or "timed_out".
            fields.put("event", type.name().toLowerCase());
            fields.put("session", sessionId);
            // This is the map size at the moment of emission, so it depends on whether the caller
            // removed the session before or after emitting.
            fields.put("sessions", sessions.size());
            // A detail is recorded as a reason only when there is no cause; for failures, the
            // detail goes into the message argument instead.
            if (cause == null && detail != null) fields.put("reason", detail);
            // A failure carries its real throwable so the record holds a structured description.
            if (cause != null) fields.put("error", Capture.describe(cause));
            // The third argument is non-null only for failures.
            Capture.record("sessions", fields,
                    cause == null ? null : "FAILED session " + sessionId + ": " + detail);
        }
        synchronized (eventLog) {
            // When the buffer holds 100 events, the oldest is dropped before appending, keeping
            // exactly the last 100.
            if (eventLog.size() >= MAX_EVENTS) {
                eventLog.pollFirst();
            }
            eventLog.addLast(event);
        }
    }

    private void reapExpiredSessions() {
        // Both cutoffs come from one instant per cycle. For example, with a 5-minute grace, a
        // session last active at T-6min is before T-5min and is reaped.
        Instant now = Instant.now();
        Instant suspendedCutoff = now.minus(gracePeriod);
        Instant connectCutoff = now.minus(connectGrace);
        // reap removes entries during this loop, which the concurrent map's weakly consistent
        // iterator tolerates.
        for (Session session : sessions.values()) {
            boolean suspendedExpired = session.state() == Session.State.SUSPENDED
                    && session.lastActivity().isBefore(suspendedCutoff);
            // With the default 60 s connect grace, a RUNNING session created 90 s ago with no
            // client ever connected is reaped.
            boolean neverConnectedExpired = session.state() == Session.State.RUNNING
                    && !session.clientEverConnected()
                    && session.createdAt().isBefore(connectCutoff);
            if (suspendedExpired || neverConnectedExpired) {
                reap(session);
            }
        }
    }

    private void reap(Session session) {
        // Unlike terminateSession, the result of terminate() is ignored here; thread stop, event
        // and removal always follow.
        session.terminate();
        // Actually stop the session's thread
        Thread thread = session.sessionThread();
        if (thread instanceof SessionThread st) {
            st.stopSession();
        } else if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
        // TIMED_OUT is emitted before removal, so the capture record's session count still
        // includes the reaped session.
        emitEvent(SessionEvent.Type.TIMED_OUT, session.sessionId());
        sessions.remove(session.sessionId());
    }

    private String generateSessionId() {
        // Eight random bytes give 16 lowercase hex characters. Negative bytes format as two
        // unsigned digits: -1 becomes "ff".
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(16);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
