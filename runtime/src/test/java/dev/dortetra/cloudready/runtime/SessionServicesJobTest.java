/*
 * Per-session bundle services as the OSGi gateway wires them (SessionServices.wire): a service the
 * session-services file names is routed to an instance of each session, in an Equinox framework.
 */
package dev.dortetra.cloudready.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts a real OSGi framework, registers a stock Supplier, wires session services from a file and
 * calls one service object from inside and outside sessions.
 */
class SessionServicesJobTest {

    @TempDir
    Path dir;

    /** The per-session implementation the services file names. */
    public static class Count implements Supplier<Object> {
        /**
         * Counted per instance, so a new instance answers 1 on its first call.
         */
        private int calls;

        @Override
        public Object get() {
            return ++calls;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void aScopedServiceHasAnInstancePerSessionAndTheStockOneOutsideSessions() throws Exception {
        // The file maps the Supplier interface to Count, so sessions get Count instances in place
        // of the stock service.
        Path file = dir.resolve("session-services.json");
        Files.writeString(file, "{\"services\": [{\"interface\": \"java.util.function.Supplier\", \"instance\": \""
                + Count.class.getName() + "\"}]}");
        // Finds the framework through ServiceLoader and keeps its storage in the temp directory,
        // so each run starts from an empty store.
        Framework osgi = ServiceLoader.load(FrameworkFactory.class).findFirst().orElseThrow()
                .newFramework(Map.of("org.osgi.framework.storage", dir.resolve("osgi").toString()));
        osgi.start();
        // Set before wire, which reads the file it names, and cleared in finally because the
        // property is global to the JVM.
        System.setProperty("evolve.session-services.file", file.toString());
        try {
            BundleContext bc = osgi.getBundleContext();
            bc.registerService(Supplier.class, () -> "stock", null);
            SessionServices.wire(bc);
            // One service object is fetched once; which instance answers is chosen at each call by
            // the session running it.
            Supplier<Object> service = bc.getService(bc.getServiceReference(Supplier.class));
            Object[] seen = new Object[3];
            Session a = new Session("a");
            // Session a calls twice on its own Count, getting 1 then 2, so seen[0] is 2.
            SessionContext.runWith(a, () -> { service.get(); seen[0] = service.get(); });
            SessionContext.runWith(new Session("b"), () -> seen[1] = service.get());
            // Drops a's instance, so a's next call meets a new Count that answers 1.
            SessionScopedServices.disposeSession("a");
            SessionContext.runWith(a, () -> seen[2] = service.get());
            assertEquals(2, seen[0]);
            assertEquals(1, seen[1]);
            // A disposed session starts again with a new instance.
            assertEquals(1, seen[2]);
            assertEquals("stock", service.get());
        } finally {
            System.clearProperty("evolve.session-services.file");
            // Clears the static session instances so that no later test sees them.
            SessionScopedServices.resetForTests();
            osgi.stop();
            // Framework stop runs asynchronously, so the test waits up to 10 s for it to finish.
            osgi.waitForStop(10_000);
        }
    }

    @Test
    void dataAreasResolveInsideTheLocationWhetherOrNotItsUrlEndsInASlash() throws Exception {
        Path ws = dir.resolve("ws"); // not made yet, so its URL has no trailing slash
        Session session = new Session("s1");
        session.setWorkspaceDir(ws);
        // Resolving against ".../ws" as a URL with no trailing slash would replace ws and give
        // ".../.metadata/x"; the expected value is ".../ws/.metadata/x".
        String expected = ws.resolve(".metadata/x").toUri().toURL().toString();
        assertEquals(expected, new WorkspaceLocation(session).getDataArea(".metadata/x").toString());
        FileLocation location = new FileLocation(null, null, false);
        // The same directory URL without a trailing slash, given through set.
        location.set(ws.toUri().toURL(), false);
        assertEquals(expected, location.getDataArea(".metadata/x").toString());
    }
}
