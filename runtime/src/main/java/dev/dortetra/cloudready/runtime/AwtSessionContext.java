/*
 * Sets up and tears down the per-session AWT state. The constructor creates a thread group named
 * after the session id and binds it to the session in SessionContext. launch then starts a daemon
 * thread in that group, creates the AppContext on it, and blocks until that attempt has finished.
 * startEngine is a separate step that reflectively starts the swing-evolve engine and stores its
 * comm port. dispose stops the engine, disposes the AppContext and unbinds the group in a finally
 * block, so the binding is released even when the earlier steps throw.
 */
package dev.dortetra.cloudready.runtime;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

/**
 * Gives one session of the shared AWT runtime its own thread group and {@code AppContext}, and, when
 * swing-evolve is present, its own engine and comm port.
 */
final class AwtSessionContext {

    private static final Logger LOG = Logger.getLogger(AwtSessionContext.class.getName());
    /**
     * Both classes are named as strings and reached only by reflection, so this class compiles and
     * loads without swing-evolve present.
     */
    private static final String ENGINE = "dev.dortetra.swing.engine.Engine";
    private static final String COMM_SERVICE = "dev.dortetra.swing.bridge.comm.CommService";

    private final Session session;

    /**
     * Every thread the session creates inherits this group; it is bound to the session in
     * {@link SessionContext} and unbound explicitly on {@link #dispose}.
     */
    private final ThreadGroup group;

    private volatile AppContext appContext;
    private volatile Object engine;
    private volatile int commPort;

    AwtSessionContext(Session session) {
        this.session = session;
        this.group = new ThreadGroup("cloudready-session-" + session.sessionId());
        SessionContext.bindThreadGroup(this.group, session);
    }

    /** Whether the swing-evolve engine is on the classpath. */
    static boolean hasEngine() {
        try {
            // With initialize set to false this only checks presence, without running static
            // initializers; a LinkageError counts as absent too, so a class that is present but
            // cannot be linked reads as missing.
            Class.forName(ENGINE, false, AwtSessionContext.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Creates the session's {@code AppContext} on a new daemon thread in the session's group and then
     * runs {@code body} on that thread; returns once the context exists.
     */
    Thread launch(String threadName, Runnable body) {
        CountDownLatch contextReady = new CountDownLatch(1);
        Thread main =
                new Thread(
                        group,
                        () -> {
                            // countDown sits in finally so the launching thread is released even
                            // when createNewAppContext throws; in that case the exception escapes
                            // before body.run, so body never runs.
                            try {
                                appContext = SunToolkit.createNewAppContext();
                            } finally {
                                contextReady.countDown();
                            }
                            body.run();
                        },
                        threadName);
        main.setDaemon(true);
        main.start();
        // Waits only for the context attempt, not for body; a null appContext afterwards means
        // creation threw on the new thread.
        awaitUninterruptibly(contextReady);
        if (appContext == null) {
            throw new IllegalStateException(
                    "Could not create the AppContext of session "
                            + session.sessionId()
                            + "; is java.desktop/sun.awt exported to this module?");
        }
        return main;
    }

    /** Waits for the latch regardless of interrupts, and restores the interrupt flag afterwards. */
    private static void awaitUninterruptibly(CountDownLatch latch) {
        // Interrupts are remembered instead of ending the wait, because returning before the latch
        // opens would let the null check run before the context attempt is done.
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Makes the swing-evolve comm service bind an ephemeral port unless a port is already configured. */
    static void bridgePerSession() {
        // An explicit setting, including one made by an earlier call, is left alone; the property
        // is JVM-wide, so the value set here is not limited to one session.
        if (System.getProperty("swing.evolve.commPort") == null) {
            System.setProperty("swing.evolve.commPort", "0");
        }
    }

    /**
     * Starts the swing-evolve engine reflectively and records the port of its comm service.
     *
     * @return true when an engine was started, false when the engine is not on the classpath
     */
    boolean startEngine() throws ReflectiveOperationException {
        Class<?> engineClass;
        try {
            // Unlike hasEngine, this lookup initializes the class and catches only
            // ClassNotFoundException, so a LinkageError propagates instead of yielding false.
            engineClass = Class.forName(ENGINE);
        } catch (ClassNotFoundException e) {
            return false;
        }
        // start is invoked as a static method with a null target, and comm is then called on the
        // object it returns.
        Object started = engineClass.getMethod("start").invoke(null);
        Object comm = engineClass.getMethod("comm").invoke(started);
        // The engine is stored before the port is read, so if reading the port fails, dispose can
        // still stop the engine that was started.
        engine = started;
        commPort = (Integer) Class.forName(COMM_SERVICE).getMethod("getPort").invoke(comm);
        return true;
    }

    /** The comm service port; {@code 0} when no engine was started. */
    int commPort() {
        return commPort;
    }

    /** The session's thread group. */
    ThreadGroup threadGroup() {
        return group;
    }

    AppContext appContext() {
        return appContext;
    }

    /** Stops the engine, disposes the {@code AppContext}, and always unbinds the thread group. */
    void dispose() {
        try {
            stopEngine();
            // Read once into a local so the null test and the dispose call use the same value of
            // the volatile field.
            AppContext context = appContext;
            if (context != null) {
                context.dispose();
            }
        } finally {
            // stopEngine logs its reflective and runtime failures instead of throwing, so in
            // practice only AppContext.dispose can throw ahead of this unbind.
            SessionContext.unbindThreadGroup(group);
        }
    }

    /** Stops the engine if one was started; a failure is logged, not thrown. */
    private void stopEngine() {
        Object started = engine;
        if (started == null) {
            return;
        }
        try {
            Class<?> engineClass = Class.forName(ENGINE);
            engineClass.getMethod("stop").invoke(started);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.log(Level.WARNING, "Failed to stop the swing-evolve engine of session " + session.sessionId(), e);
        }
    }
}
