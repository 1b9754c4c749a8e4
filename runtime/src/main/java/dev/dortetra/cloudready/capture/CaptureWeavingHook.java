/*
 * An OSGi weaving hook that, for classes of bundles accepted by a symbolic-name predicate,
 * replaces the class bytes with CaptureWeaver's output and adds the shim package to the class's
 * dynamic imports. The predicate's answer is cached per bundle id for the hook's lifetime, and
 * each woven class then calls Capture.recordOnce keyed by the bundle name. Runtime and linkage
 * failures are caught so that class definition goes on, with the bundle logged at WARNING the
 * first time and at FINE after that.
 */
package dev.dortetra.cloudready.capture;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;

/**
 * Weaves every application bundle's classes as they are defined, so every call lands in the log
 * with the class that actually made it.
 *
 * <p>The first class woven for a bundle reports the bundle once - name and version, recorded by
 * {@link Capture#recordOnce} on the weaving category.
 *
 * <p>When weaving a class fails, the class is defined unwoven and the bundle is named in one
 * warning, not in every line of the trace.
 */
final class CaptureWeavingHook implements WeavingHook {

	private static final Logger LOG = Logger.getLogger(CaptureWeavingHook.class.getName());

	/** Whether the bundle's own classes are ours to weave, by symbolic name. */
	private final Predicate<String> applicationBundles;
	private final CaptureWeaver.Options options;

	/** Verdicts by bundle, for the hook's lifetime. */
	private final Map<Long, Boolean> application = new ConcurrentHashMap<>();

	/** Bundles already warned about for their unwoven classes. */
	private final Set<Long> unwoven = ConcurrentHashMap.newKeySet();

	CaptureWeavingHook(Predicate<String> applicationBundles, CaptureWeaver.Options options) {
		this.applicationBundles = applicationBundles;
		this.options = options;
	}

	@Override
	public void weave(WovenClass wovenClass) {
		try {
			Bundle bundle = wovenClass.getBundleWiring().getBundle();
			String name = bundle.getSymbolicName();
			if (!application.computeIfAbsent(bundle.getBundleId(), id -> applicationBundles.test(name))) {
				return;
			}
			byte[] woven = CaptureWeaver.weave(wovenClass.getBytes(), options);
			// Null means either that no relevant name was found or that nothing changed, so the
			// class keeps its bytes and gets no import.
			if (woven == null) {
				return;
			}
			wovenClass.setBytes(woven);
			List<String> imports = wovenClass.getDynamicImports();
			// The woven calls need the shim package resolvable from the bundle, and the contains
			// check keeps the list free of duplicates.
			if (!imports.contains(CaptureWeaver.SHIM_PACKAGE)) {
				imports.add(CaptureWeaver.SHIM_PACKAGE);
			}
			Capture.recordOnce("weaving", name,
					() -> {
						// LinkedHashMap keeps the fields in the order they are put.
						Map<String, Object> fields = new LinkedHashMap<>();
						fields.put("event", "woven");
						fields.put("bundle", name);
						fields.put("version", String.valueOf(bundle.getVersion()));
						fields.put("firstClass", wovenClass.getClassName());
						return fields;
					},
					"woven " + name + " " + String.valueOf(bundle.getVersion()));
		} catch (RuntimeException | LinkageError e) {
			// A warning the first time per bundle, then quiet so the trace is not flooded
			Bundle bundle = wovenClass.getBundleWiring().getBundle();
			// add returns true only for the first failure of a bundle id, which selects WARNING;
			// the exception is not rethrown.
			LOG.log(unwoven.add(bundle.getBundleId()) ? Level.WARNING : Level.FINE,
					"Class " + wovenClass.getClassName() + " of bundle " + bundle.getSymbolicName()
							+ " is defined as it is, not woven; further classes of this bundle are not reported", e);
		}
	}
}
