/*
 * Gives the runtime what it needs from a hosting session: a settable slot array, which
 * SessionScope reads, grows and clears, and a display object returned through
 * SessionContext.getDisplay.
 */
package dev.dortetra.cloudready.transform.rt;

/**
 * Minimal contract the runtime uses to access a hosting session's state: the
 * per-session slot array used by {@link SessionScope} and the session's display.
 */
public interface SessionHandle {

    /** The per-session slot array, or {@code null} if unset. Owned by
     *  {@link SessionScope}, which grows it lazily and stores it back via
     *  {@link #cloudReadySlots(Object[])}. */
    Object[] cloudReadySlots();

    /**
     * SessionScope calls this with a larger array while holding the handle's monitor, and with
     * null to drop every stored value.
     */
    void cloudReadySlots(Object[] slots);

    /**
     * The session's display, or null outside a session. Used by
     * {@link SessionContext#getDisplay}.
     */
    Object display();
}
