package dev.dortetra.cloudready.runtime;

/**
 * Minimal, server-agnostic response view for a {@link SessionPolicy} to emit a
 * session cookie.
 */
public interface SessionResponse {
    /** Emit a session cookie with the given attributes. */
    void setCookie(String name, String value, CookieAttrs attrs);
}
