/*
 * Runs one session's customer application on a worker thread. It swaps in this runtime's class
 * loader as the context loader, then prepares the session: a temporary workspace published through
 * session properties, followed by a replay of recorded bundle activations. It then starts the
 * customer application with no arguments and finally restores the original loader. Session exits,
 * whether direct or wrapped, are rethrown; any other failure goes to the bound session, or is only
 * logged when none is bound.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the customer's application for the current session: allocates an isolated
 * workspace, replays the recorded bundle activations on the session-bound thread
 * and then launches the customer {@code IApplication}.
 */
final class OsgiSessionRunner implements Runnable {

    private static final Logger LOG = Logger.getLogger(OsgiSessionRunner.class.getName());

    @Override
    public void run() {
        Session session = SessionContext.current();
        String sid = session != null ? session.sessionId() : "<unbound>";
        ClassLoader previousTccl = Thread.currentThread().getContextClassLoader();
        // Use this runtime's own loader as the TCCL for the activation replay and the
        // application call below.
        Thread.currentThread().setContextClassLoader(OsgiSessionRunner.class.getClassLoader());
        try {
            // This runs inside the try, so a failed activation replay takes the same exception
            // path as a failed application start.
            Path workspaceDir = prepareCurrentSession();
            LOG.info("Launching customer IApplication.start for session " + sid
                    + (workspaceDir != null ? " workspace=" + workspaceDir : ""));
            // The returned exit object is only logged; a null result prints as exit=null.
            Object code = CustomerApplicationRunner.runForCurrentSession(new String[0]);
            LOG.info("Customer IApplication returned for session " + sid + " (exit=" + code + ")");
        } catch (SessionExitException sxe) {
            // A session exit is propagated unchanged to the caller.
            throw sxe;
        } catch (Throwable t) {
            // A session exit wrapped inside another throwable is unwrapped and rethrown.
            SessionExitException exit = SessionExitException.in(t);
            if (exit != null) {
                throw exit;
            }
            // Any other failure fails the session; without a bound session it is only logged.
            if (session == null) {
                LOG.log(Level.SEVERE, "Customer IApplication failed for session " + sid, t);
                return;
            }
            // The throwable is not rethrown, so run returns normally after recording the failure
            // on the session.
            session.fail(t);
        } finally {
            // Restore the worker's original TCCL so the next task isn't polluted.
            Thread.currentThread().setContextClassLoader(previousTccl);
        }
    }

    /** Allocates an isolated per-session workspace dir and replays the recorded
     * bundle activations on the current (session-bound) thread.
     *
     * <p>Returns the allocated workspace dir, or {@code null} if no session is
     * bound or the directory could not be created.
     */
    static Path prepareCurrentSession() {
        Session session = SessionContext.current();
        String sid = session != null ? session.sessionId() : "<unbound>";
        Path workspaceDir = allocateSessionWorkspace(session, sid);
        // The replay runs even when no workspace could be allocated, so a null workspace does not
        // skip activation.
        SessionActivatorReplay.replayForCurrentSession();
        return workspaceDir;
    }

    /** Allocates the per-session workspace dir and binds {@code osgi.instance.area}
     * and {@code osgi.instance.area.default} to it via {@link SessionContext#setProperty}. */
    private static Path allocateSessionWorkspace(Session session, String sid) {
        if (session == null) return null;
        try {
            // The session id is part of the directory prefix, and createTempDirectory adds a
            // unique suffix after the trailing dash, so repeated allocations for one id do not
            // collide.
            Path ws = Files.createTempDirectory("cloudready-rcp-ws-" + sid + "-");
            session.setWorkspaceDir(ws);
            // Both properties receive the directory's file URI form, not its plain path.
            SessionContext.setProperty("osgi.instance.area", ws.toUri().toString());
            SessionContext.setProperty("osgi.instance.area.default", ws.toUri().toString());
            return ws;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to allocate workspace for session " + sid, e);
            // Allocation failure is not fatal: the session continues without a workspace and the
            // caller sees null.
            return null;
        }
    }

}
