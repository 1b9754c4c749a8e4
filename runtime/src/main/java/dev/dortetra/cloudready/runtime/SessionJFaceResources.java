/*
 * Forces the JFace image, color and font registries into existence for the calling session by
 * calling each JFaceResources getter once. create first checks, without initializing anything,
 * that the JFaceResources class resolves. Only after that does it touch the nested Registries
 * class, which is the point where JFace types get loaded. build runs the builders in map order and
 * keeps a failure in one from stopping the rest.
 */
package dev.dortetra.cloudready.runtime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.JFaceResources;

/** Creates the JFace resource registries — image, color, font — for the calling session.
 *
 * <p>When JFace is not on the classpath nothing is built; otherwise {@link #build} isolates each
 * registry so a failure loses only that registry. */
final class SessionJFaceResources {

    private static final Logger LOG = Logger.getLogger(SessionJFaceResources.class.getName());

    private SessionJFaceResources() {}

    /** Creates the registries from {@link Registries}, unless JFace is absent. */
    static void create() {
        if (!isPresent(JFACE_RESOURCES)) {
            LOG.fine("JFace not present, no session registries to build");
            return;
        }
        build(Registries.all());
    }

    static final String JFACE_RESOURCES = "org.eclipse.jface.resource.JFaceResources";

    /** Whether {@code className} resolves, without initializing it. */
    static boolean isPresent(String className) {
        try {
            // Passing false for initialize means no static initializer runs during the check; the
            // lookup uses this class's own loader.
            Class.forName(className, false, SessionJFaceResources.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError absent) {
            return false;
        }
    }

    /** Runs each registry's builder. A {@link LinkageError} or {@link RuntimeException} in one
     * registry is logged and loses only that registry. */
    static void build(Map<String, Runnable> registries) {
        // Map iteration order is the build order; Registries supplies a LinkedHashMap, so image
        // runs before color and font.
        registries.forEach((name, builder) -> {
            try {
                builder.run();
            } catch (RuntimeException | LinkageError e) {
                LOG.log(Level.WARNING, "JFace " + name + " registry failed for this session", e);
            }
        });
    }

    /** Kept in its own class so the JFace types are only loaded once JFace is known to be present. */
    private static final class Registries {

        /** Each registry keyed for the partial-failure diagnostic. */
        static Map<String, Runnable> all() {
            Map<String, Runnable> all = new LinkedHashMap<>();
            // The casts make each method reference a Runnable that calls the getter and discards
            // the registry it returns.
            all.put("image", (Runnable) JFaceResources::getImageRegistry);
            all.put("color", (Runnable) JFaceResources::getColorRegistry);
            all.put("font", (Runnable) JFaceResources::getFontRegistry);
            return all;
        }
    }
}
