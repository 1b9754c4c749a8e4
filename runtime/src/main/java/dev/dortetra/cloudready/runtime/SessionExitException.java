/*
 * Thrown on a session thread in place of a process exit, carrying the status the app asked for, so
 * that the session unwinds and ends while the JVM goes on.
 */
package dev.dortetra.cloudready.runtime;

/** An app's {@code System.exit(status)}, turned into the end of its session only. */
public final class SessionExitException extends RuntimeException {

    private final int status;

    public SessionExitException(int status) {
        super("System.exit(" + status + ") ends this session only");
        this.status = status;
    }

    public int requestedExitCode() {
        return status;
    }

    /** The exit request in {@code failure} or its chain of causes, or {@code null} when there is none. */
    public static SessionExitException in(Throwable failure) {
        for (Throwable t = failure; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof SessionExitException exit) return exit;
        }
        return null;
    }
}
