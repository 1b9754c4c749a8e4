/*
 * An immutable record of one session lifecycle transition. The of factories stamp it with the
 * current time and leave detail null when none is given.
 */
package dev.dortetra.cloudready.runtime;

import java.time.Instant;

/**
 * Immutable value describing a session lifecycle transition.
 *
 * @param type the lifecycle event that fired
 * @param sessionId the cloudready session id this event is about (matches {@code Session.sessionId()})
 * @param timestamp when the event occurred
 * @param detail optional context, {@code null} when not applicable
 */
public record SessionEvent(
    SessionEvent.Type type,
    String sessionId,
    Instant timestamp,
    String detail
) {
    /** Lifecycle events of a session. */
    public enum Type {
        CREATED,
        SUSPENDED,
        RESUMED,
        TERMINATED,
        TIMED_OUT,
        FAILED
    }

    /** Convenience for the common no-detail case. */
    public static SessionEvent of(Type type, String sessionId) {
        return new SessionEvent(type, sessionId, Instant.now(), null);
    }

    /** Convenience for events that carry detail. */
    public static SessionEvent of(Type type, String sessionId, String detail) {
        // The timestamp is taken when the event object is built.
        return new SessionEvent(type, sessionId, Instant.now(), detail);
    }
}
