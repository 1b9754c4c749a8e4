/*
 * Intercepts a process exit request, passed in as an int status through accept, and turns it into
 * the end of whichever session is current on the calling thread. checkExit looks up that session
 * and walks the stack for a configured restart frame; on a match it flags a restart. It then asks
 * the session's UI to end and throws SessionExitException to unwind the caller. With no current
 * session it returns and the exit goes ahead as usual. The restart frame set is fixed when the
 * supervisor is constructed.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Arrays;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** Translates {@code System.exit(code)} into an end of <em>only the calling session</em>.
 *
 * <p>The calling session's {@link SessionUi#requestEnd()} is signalled and a
 * {@link SessionExitException} is thrown to unwind the session instead of the whole process. When
 * the exit was called from a frame listed in {@link #RESTART_FRAMES_PROPERTY}, the session is asked
 * to restart rather than terminate.
 *
 * <p>Outside a session {@link #checkExit} is a no-op, so the exit is left alone. */
final class SessionExitSupervisor implements IntConsumer {

    private static final Logger LOG = Logger.getLogger(SessionExitSupervisor.class.getName());

    /** Comma-separated {@code Class.method} entries, each matched exactly against a stack frame's
     * {@code fullyQualifiedClassName.method}; an exit called through a matching frame is a restart. */
    static final String RESTART_FRAMES_PROPERTY = "evolve.session.restartFrames";

    /**
     * Exact Class.method strings. An empty set skips the stack walk in isRestart, so every
     * in-session exit becomes a termination.
     */
    private final Set<String> restartFrames;

    SessionExitSupervisor() {
        this(restartFrames(Settings.property("session.restartFrames")));
    }

    SessionExitSupervisor(Set<String> restartFrames) {
        this.restartFrames = restartFrames;
    }

    /** Parses the comma-separated restart frames, ignoring blank entries; empty when unset. */
    static Set<String> restartFrames(String property) {
        if (property != null && !property.isBlank()) {
            // Example: " a.B.run , ,c.D.main" splits into three pieces, trims to "a.B.run", "" and
            // "c.D.main", and drops the empty one, leaving a two-entry set; repeated entries
            // collapse into one.
            return Arrays.stream(property.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                    .collect(Collectors.toUnmodifiableSet());
        }
        return Set.of();
    }

    /** Restart when any frame on the current stack is one of the configured restart frames. */
    private boolean isRestart() {
        // The emptiness check avoids a StackWalker pass altogether. Otherwise each frame is turned
        // into className.methodName, such as com.x.App.main, and the walk stops at the first
        // match.
        return !restartFrames.isEmpty()
                && StackWalker.getInstance().walk(frames -> frames
                        .anyMatch(f -> restartFrames.contains(f.getClassName() + "." + f.getMethodName())));
    }

    @Override
    public void accept(int status) {
        // Lets the supervisor be handed around as an IntConsumer exit hook. Inside a session it
        // always throws, so a caller never gets control back there.
        checkExit(status);
    }

    /** Routes {@code status} to the calling session: marks a restart when a restart frame is on the
     * stack, asks the session's UI to end, and throws a {@link SessionExitException} to unwind the
     * session. A no-op outside a session. */
    void checkExit(int status) {
        Session session = SessionContext.current();
        if (session == null) {
            return;
        }
        // The restart flag is set before requestEnd is called, so it is already on the session
        // when the UI is told to end.
        boolean restart = isRestart();
        if (restart) {
            session.requestRestart();
        }
        LOG.info("Intercepted System.exit(" + status + ") for session " + session.sessionId()
                + " — translating to graceful session " + (restart ? "restart" : "termination"));
        SessionUi ui = session.ui();
        // A session without a UI still gets the exception, so its thread unwinds even though
        // nothing is signalled.
        if (ui != null) {
            ui.requestEnd();
        }
        // Thrown for both restart and termination; the original status travels with the exception.
        throw new SessionExitException(status);
    }
}
