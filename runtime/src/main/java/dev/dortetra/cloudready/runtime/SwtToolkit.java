/*
 * Runs a pure SWT app. install checks that SWT's Display class can be loaded and then installs the
 * host hooks. runner invokes the app's static main reflectively on the current thread. Any failure
 * goes to the bound session, or is logged when no session is bound; a SessionExitException found
 * in the failure propagates instead.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pure-SWT {@link Toolkit} over the swt-evolve web backend.
 */
final class SwtToolkit implements Toolkit {

    private static final Logger LOG = Logger.getLogger(SwtToolkit.class.getName());

    @Override
    public void install() {
        /*
         * Fail fast and clearly if the SWT web backend jar isn't on the
         * classpath.
         */
        try {
            Class.forName("org.eclipse.swt.widgets.Display");
        } catch (ClassNotFoundException e) {
            // The second argument is the process exit code that ToolkitException carries to its
            // handler.
            throw new ToolkitException(
                    "Cloud Ready: swt-evolve web jar not found on classpath. "
                  + "Append swt_evolve-web-<os>-<arch>.jar to -cp.", 6);
        }

        HostWiring.installHostHooks();
    }

    private static void reportFailure(Session session, String message, Throwable failure) {
        /*
         * A SessionExitException propagates instead of being recorded as a
         * fault.
         */
        SessionExitException exit = SessionExitException.in(failure);
        if (exit != null) throw exit;

        if (session == null) {
            LOG.log(Level.SEVERE, message, failure);
        } else {
            session.fail(failure);
        }
    }

    @Override
    public Runnable runner(Method appMain, String[] appArgs) {
        return () -> {
            Session session = SessionContext.current();
            String sid = session != null ? session.sessionId() : "<unbound>";
            try {
                // The cast passes the array as the single String[] argument instead of spreading
                // it as the varargs array.
                appMain.invoke(null, (Object) appArgs);
                LOG.info("App main returned normally for session " + sid);
            } catch (InvocationTargetException e) {
                // getCause unwraps the reflective wrapper so the app's own exception is the one
                // reported or rethrown.
                reportFailure(session, "App main threw for session " + sid, e.getCause());
            } catch (Throwable t) {
                reportFailure(session, "Failed to invoke app main for session " + sid, t);
            }
        };
    }
}
