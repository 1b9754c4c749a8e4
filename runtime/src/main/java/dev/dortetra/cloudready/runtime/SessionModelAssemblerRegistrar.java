/*
 * Registers one SessionModelAssembler as the OSGi service for the workbench ModelAssembler class
 * name, ranked above any other. Both classes are reached only by name, so the step is skipped when
 * the workbench class cannot be loaded.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

/**
 * Registers {@link SessionModelAssembler} with the highest service ranking so it
 * shadows the workbench's own {@code ModelAssembler}, making e4 model assembly
 * per-session.
 *
 * <p>The classes involved are resolved via {@link Class#forName}, and the whole
 * step is skipped when the e4 workbench is absent.</p>
 */
final class SessionModelAssemblerRegistrar {

    private static final Logger LOG = Logger.getLogger(SessionModelAssemblerRegistrar.class.getName());

    static final String MODEL_ASSEMBLER = "org.eclipse.e4.ui.internal.workbench.ModelAssembler";
    private static final String ROUTER = "dev.dortetra.cloudready.runtime.SessionModelAssembler";

    private SessionModelAssemblerRegistrar() {}

    /**
     * Register the router at {@link Integer#MAX_VALUE} ranking so it's the
     * {@code ModelAssembler} the workbench discovers. No-op (with a log line)
     * when there's no e4 workbench to assemble models for.
     */
    static void registerOn(BundleContext bc) throws ReflectiveOperationException {
        try {
            // A probe only: a ClassNotFoundException or LinkageError ends the method with a
            // fine-level log line and registers nothing.
            Class.forName(MODEL_ASSEMBLER);
        } catch (ClassNotFoundException | LinkageError noE4Workbench) {
            LOG.fine("e4 ModelAssembler not present — model assembly scoping skipped");
            return;
        }
        // Reflective construction failures are not caught here; they propagate through the throws
        // clause.
        Object router = Class.forName(ROUTER).getDeclaredConstructor().newInstance();
        Dictionary<String, Object> props = new Hashtable<>();
        // OSGi picks the service with the highest service.ranking, so MAX_VALUE makes this one win
        // lookups by class name.
        props.put("service.ranking", Integer.MAX_VALUE);
        bc.registerService(MODEL_ASSEMBLER, router, props);
        LOG.info("Registered SessionModelAssembler (ranking=MAX) — per-session e4 model assembly");
    }
}
