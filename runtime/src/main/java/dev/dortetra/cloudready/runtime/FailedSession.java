package dev.dortetra.cloudready.runtime;

import java.time.Instant;

/** A failed session: when it failed, whether it had started, and why. */
public record FailedSession(String sessionId, Instant failedAt, boolean started, String cause) { }
