/*
 * Tracks browser states by token and ties their lifetime to sessions. create and addSession stamp
 * lastSeen from the injected clock. resolveNewestReattachable walks a state's session ids newest
 * first, and invalidate tears a state down by terminating each of its sessions through the
 * SessionManager. The reap callback registered in the constructor invalidates every state whose
 * lastSeen is older than the TTL.
 */
package dev.dortetra.cloudready.runtime;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Registry of {@link BrowserState} keyed on the browser token. Registers a reap listener with the
 * {@link SessionManager} at construction, so expired entries are cleaned up on each reap.
 */
final class BrowserStateRegistry {

    private final ConcurrentHashMap<String, BrowserState> states = new ConcurrentHashMap<>();
    private final SessionManager sessionManager;
    private final Duration ttl;
    private final Supplier<Instant> clock;

    BrowserStateRegistry(SessionManager sessionManager, Duration ttl, Supplier<Instant> clock) {
        this.sessionManager = sessionManager;
        this.ttl = ttl;
        this.clock = clock;
        // Registered last, after every field is assigned, so a callback run from within onReap
        // would already see a complete registry.
        sessionManager.onReap(this::reapExpired);
    }

    Optional<BrowserState> get(String token) {
        // The null check comes first because ConcurrentHashMap.get throws on a null key.
        if (token == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(states.get(token));
    }

    /** The first state found that owns the session, if any. */
    Optional<BrowserState> findBySession(String sessionId) {
        // A linear scan over all states, each checked under its own lock; if two states hold the
        // same id, map iteration order decides which one is returned.
        for (BrowserState bs : states.values()) {
            if (bs.ownsSession(sessionId)) {
                return Optional.of(bs);
            }
        }
        return Optional.empty();
    }

    BrowserState create(String token, String user) {
        BrowserState bs = new BrowserState(token, user, clock.get());
        // put replaces any state already stored under the token without invalidating it or
        // terminating its sessions.
        states.put(token, bs);
        return bs;
    }

    void addSession(BrowserState bs, String sessionId) {
        bs.addSession(sessionId);
        bs.touch(clock.get());
    }

    /**
     * The most recently launched session of the state that is still reattachable, judged by
     * {@link Session#isReattachable}; also touches the state.
     */
    Optional<Session> resolveNewestReattachable(BrowserState bs) {
        bs.touch(clock.get());
        List<String> ids = bs.sessionIdsSnapshot();
        // Walks backwards so the last launched id wins: for ids [a, b, c] with c gone and b
        // reattachable, b is returned. Ids whose session no longer exists stay in the set.
        for (int i = ids.size() - 1; i >= 0; i--) {
            Session s = sessionManager.getSession(ids.get(i)).orElse(null);
            if (s != null && s.isReattachable()) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }

    /**
     * Snapshots and clears the session ids under the state's own monitor, removes the registry entry,
     * then terminates each session outside that monitor.
     */
    void invalidate(BrowserState bs) {
        List<String> ids;
        // The BrowserState methods lock on bs as well, and the monitor is reentrant, so holding it
        // here makes snapshot and clear one atomic step.
        synchronized (bs) {
            ids = bs.sessionIdsSnapshot();
            bs.clearSessions();
        }
        // The two-argument remove drops the entry only if it still maps to this state, so a newer
        // state created under the same token survives.
        states.remove(bs.token(), bs);
        for (String id : ids) {
            // Runs after the monitor is released, so no session is terminated while bs is locked.
            sessionManager.terminateSession(id);
        }
    }

    /**
     * Invalidates every state not seen within {@link #ttl}; a state idle for exactly the TTL survives.
     * Registered as the {@link SessionManager}'s reap callback at construction.
     */
    void reapExpired() {
        Instant cutoff = clock.get().minus(ttl);
        for (BrowserState bs : states.values()) {
            // Example: a ttl of 30 minutes read at 12:00 gives a cutoff of 11:30; a lastSeen of
            // 11:29 is reaped and one of 11:30 is kept.
            if (bs.lastSeen().isBefore(cutoff)) {
                invalidate(bs);
            }
        }
    }

    int size() {
        return states.size();
    }
}
