/*
 * Stands in for the workbench ModelAssembler and forwards each call to an assembler owned by the
 * current session, which PerSessionInstances resolves through create and releases through dispose
 * when SessionScopedServices runs its dispose hooks. create builds a plain ModelAssembler, gives
 * it the extension registry and, if available, the LoggerFactory service. It then registers the
 * processor contributions and calls activate through reflection. dispose deactivates the assembler
 * the same way and releases the logger. processModel alone is serialized across every session by a
 * static lock, and it resets the stateful processors afterwards.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.internal.workbench.ModelAssembler;
import org.eclipse.e4.ui.internal.workbench.ModelFragmentWrapper;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationElement;
import org.eclipse.e4.ui.model.fragment.MModelFragment;
import org.eclipse.e4.ui.model.fragment.MModelFragments;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LoggerFactory;

/**
 * A {@code ModelAssembler} that routes every call to a <b>per-session</b>
 * delegate, so each CloudReady session assembles its e4 application model
 * with its own, independent assembler.
 *
 * <p>Each delegate is a plain {@code ModelAssembler} created and activated
 * lazily for the calling session, and deactivated when the session's scoped
 * services are disposed.</p>
 */
public final class SessionModelAssembler extends ModelAssembler {

    private static final Logger LOG = Logger.getLogger(SessionModelAssembler.class.getName());

    /**
     * Serializes {@code processModel} across sessions, so only one session's
     * model is processed at a time; the sessions just take turns.
     */
    private static final Object PROCESS_MODEL_LOCK = new Object();

    /** The live, ACTIVATED delegate plus what's needed to release it. */
    private record Delegate(ModelAssembler assembler, BundleContext bc,
                            ServiceReference<LoggerFactory> logger) {}

    /**
     * create builds a delegate the first time a session needs one, and dispose is given each
     * delegate to release when the session's services are disposed.
     */
    private final PerSessionInstances<Delegate> perSession =
            new PerSessionInstances<>(SessionModelAssembler::create, SessionModelAssembler::dispose);

    /**
     * Release the session's assembler (and its tracked model-processor
     * services) when the session is disposed, so nothing is left activated.
     */
    public SessionModelAssembler() {
        // Each router instance that is constructed adds one dispose hook.
        SessionScopedServices.addDisposeHook(perSession::dispose);
    }

    /** Initializes the calling session's own assembler. */
    @Override
    public void init(MApplication application, IEclipseContext context, UISynchronize uiSync) {
        // Each session's delegate is initialized with that session's own application and context,
        // leaving other sessions' delegates untouched.
        delegate().init(application, context, uiSync);
    }

    /**
     * Assemble and process the session's model. Runs under
     * {@link #PROCESS_MODEL_LOCK}; afterwards {@link StatefulProcessorReset}
     * resets the stateful processors so the next build starts clean.
     */
    @Override
    public void processModel(boolean initial) {
        // The lock is static, so serialization spans every router instance and every session.
        synchronized (PROCESS_MODEL_LOCK) {
            try {
                // The reset in finally runs while the lock is still held, so no other session can
                // begin processing before the processors are cleared.
                delegate().processModel(initial);
            } finally {
                // Reset even when the build throws, so the next build is not affected.
                BundleContext bc = workbenchContext();
                // A null context means the workbench bundle has no active context; the reset is
                // then skipped, and the build's own outcome still propagates.
                if (bc != null) {
                    StatefulProcessorReset.reset(bc, StatefulProcessorReset.STATEFUL_PROCESSORS);
                }
            }
        }
    }

    /**
     * These overrides forward unchanged and take no lock; only processModel is serialized.
     */
    @Override
    public void processFragmentWrappers(Collection<ModelFragmentWrapper> wrappers) {
        delegate().processFragmentWrappers(wrappers);
    }

    @Override
    public void processFragments(Collection<ModelFragmentWrapper> wrappers) {
        delegate().processFragments(wrappers);
    }

    @Override
    public void processFragment(MModelFragments fragmentsContainer, MModelFragment fragment,
            String contributorURI, String contributorName, boolean checkExist) {
        delegate().processFragment(fragmentsContainer, fragment, contributorURI, contributorName, checkExist);
    }

    @Override
    public List<MApplicationElement> processModelFragment(MModelFragment fragment, String contributorURI,
            boolean checkExist) {
        return delegate().processModelFragment(fragment, contributorURI, checkExist);
    }

    @Override
    public void runProcessors(IExtension[] extensions, boolean initial, boolean afterFragments) {
        delegate().runProcessors(extensions, initial, afterFragments);
    }

    @Override
    public void resolveImports(List<MApplicationElement> imports, List<MApplicationElement> addedElements) {
        delegate().resolveImports(imports, addedElements);
    }

    /** The calling session's own activated assembler. */
    private ModelAssembler delegate() {
        return perSession.current().assembler();
    }

    /**
     * Build and activate a {@link ModelAssembler} for the calling session. The
     * public setters supply the extension registry and logger; registering the
     * model-processor contributions and activating happen via reflection.
     */
    private static Delegate create() {
        // This check fails before any service is acquired, so nothing needs releasing.
        BundleContext bc = workbenchContext();
        if (bc == null) {
            throw new IllegalStateException("e4 workbench bundle is not active");
        }
        ModelAssembler assembler = new ModelAssembler();
        assembler.setExtensionRegistry(Platform.getExtensionRegistry());
        // A service obtained with getService must later be balanced by ungetService; the reference
        // is kept only when a service was actually obtained.
        ServiceReference<LoggerFactory> loggerRef = bc.getServiceReference(LoggerFactory.class);
        LoggerFactory logger = loggerRef != null ? bc.getService(loggerRef) : null;
        if (logger != null) {
            assembler.setLogger(logger);
        } else {
            // A null reference tells both the error path and dispose that there is no logger to
            // unget.
            loggerRef = null; // nothing acquired to release
        }
        try {
            // Register the model-processor contributions so activate() wires
            // them into this session's assembler.
            for (ServiceReference<?> ref : StatefulProcessorReset.processorContributions(bc)) {
                // Contributions are registered before activate, so activation wires them into this
                // assembler.
                invokeDeclared(assembler, "registerModelProcessorContribution",
                        new Class<?>[]{ServiceReference.class}, ref);
            }
            invokeDeclared(assembler, "activate", new Class<?>[]{BundleContext.class}, bc);
        } catch (ReflectiveOperationException e) {
            // On reflective failure, the logger is released before throwing, so a failed creation
            // holds no service reference.
            if (loggerRef != null) {
                bc.ungetService(loggerRef);
            }
            throw new IllegalStateException("Cannot activate a per-session ModelAssembler", e);
        }
        return new Delegate(assembler, bc, loggerRef);
    }

    /** Release an activated delegate: deactivate it and unget its logger. */
    private static void dispose(Delegate delegate) {
        try {
            // Called with no arguments, matching the empty parameter-type array.
            invokeDeclared(delegate.assembler(), "deactivate", new Class<?>[0]);
        } catch (ReflectiveOperationException e) {
            LOG.log(Level.WARNING, "ModelAssembler.deactivate() failed", e);
        } finally {
            // The logger is ungot in finally, so it is released even when deactivate fails.
            if (delegate.logger() != null) {
                delegate.bc().ungetService(delegate.logger());
            }
        }
    }

    private static BundleContext workbenchContext() {
        // getBundle yields null when ModelAssembler was not loaded from a bundle, and
        // getBundleContext yields null when that bundle is not started; either case gives null
        // here.
        Bundle workbench = FrameworkUtil.getBundle(ModelAssembler.class);
        return workbench != null ? workbench.getBundleContext() : null;
    }

    private static void invokeDeclared(ModelAssembler target, String name, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        // getDeclaredMethod looks only at methods declared on ModelAssembler itself and throws
        // NoSuchMethodException otherwise.
        Method m = ModelAssembler.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // An exception thrown by the target method arrives wrapped in InvocationTargetException, a
        // ReflectiveOperationException, so callers' catch blocks handle it.
        m.invoke(target, args);
    }
}
