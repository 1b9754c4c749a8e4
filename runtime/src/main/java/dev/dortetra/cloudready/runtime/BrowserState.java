/*
 * Mutable per-browser record shared across threads: the token is fixed, lastUser and lastSeen are
 * volatile single-field updates, and the session-id set is touched only inside synchronized
 * methods. Because LinkedHashSet keeps first-insertion order, adding an id that is already present
 * neither duplicates it nor moves it to the end.
 */
package dev.dortetra.cloudready.runtime;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-browser (per-cookie) state: the last user and the ids of the sessions this browser has
 * launched. {@code sessionIds} keeps launch order and is guarded by this object's own monitor.
 */
final class BrowserState {

    private final String token;
    private volatile String lastUser;
    private final Set<String> sessionIds = new LinkedHashSet<>();
    private volatile Instant lastSeen;

    BrowserState(String token, String lastUser, Instant lastSeen) {
        this.token = token;
        this.lastUser = lastUser;
        this.lastSeen = lastSeen;
    }

    String token() {
        return token;
    }

    String lastUser() {
        return lastUser;
    }

    void lastUser(String user) {
        this.lastUser = user;
    }

    Instant lastSeen() {
        return lastSeen;
    }

    void touch(Instant now) {
        // Not synchronized: a plain volatile write, so the latest call wins without taking the
        // set's lock.
        this.lastSeen = now;
    }

    synchronized void addSession(String sessionId) {
        sessionIds.add(sessionId);
    }

    /** Launch-ordered snapshot, safe to iterate while the live set changes. */
    synchronized List<String> sessionIdsSnapshot() {
        return new ArrayList<>(sessionIds);
    }

    synchronized void clearSessions() {
        sessionIds.clear();
    }

    synchronized boolean ownsSession(String sessionId) {
        return sessionIds.contains(sessionId);
    }
}
