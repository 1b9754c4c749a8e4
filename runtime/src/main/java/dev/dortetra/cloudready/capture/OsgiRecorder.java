/*
 * Records what the OSGi framework does for the capture. install registers this object as a bundle,
 * framework and log listener, checks the bundles already present against the forbidden-bundle
 * rules, and hands the snapshot Runnable to Capture; uninstall reverses each step. Bundle and
 * framework events and WARN/ERROR log entries become records as they arrive. A snapshot runs on
 * framework STARTED and whenever Capture pulls its sources. It lists every bundle and marks it
 * transformed by its Import-Package header. It then files unresolved bundles,
 * listed-but-untransformed bundles and not-running DS components under recordOnce keys, and
 * records bundle and framework versions.
 */
package dev.dortetra.cloudready.capture;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

/**
 * Records OSGi facts for the capture: bundle and framework events, warnings
 * and errors from the OSGi log, forbidden bundles, unresolved bundles,
 * bundles on the transform list that are not transformed, and DS components
 * that are not running.
 */
final class OsgiRecorder implements BundleListener, FrameworkListener, LogListener {

	/**
	 * Symbolic name matched exactly, both when counting SWT host bundles and when choosing which
	 * bundle versions to record.
	 */
	private static final String SWT = "org.eclipse.swt";
	/**
	 * A bundle counts as transformed when an Import-Package clause names exactly this package;
	 * attributes after the first ';' are ignored.
	 */
	private static final String TRANSFORM_RUNTIME_PACKAGE = "dev.dortetra.cloudready.transform.rt";

	/** The RAP runtime bundle families; Evolve's own builds carry "evolve" in their qualifier. */
	private static final List<String> RAP_RUNTIME = List.of(
			"org.eclipse.rap.rwt", "org.eclipse.rap.jface", "org.eclipse.rap.ui",
			"org.eclipse.rap.filedialog", "org.eclipse.rap.fileupload",
			"org.eclipse.rap.nebula", "org.eclipse.rap.e4", "org.eclipse.rap.addons");

	/**
	 * The DS runtime service is looked up by class name rather than by class, so this class does
	 * not link against the DS API.
	 */
	private static final String SCR = "org.osgi.service.component.runtime.ServiceComponentRuntime";

	/** Component configuration states in which the component is not running. */
	private static final Map<Integer, String> NOT_RUNNING = Map.of(
			1, "UNSATISFIED_CONFIGURATION",
			2, "UNSATISFIED_REFERENCE",
			16, "FAILED_ACTIVATION");

	/**
	 * Used for every listener registration, bundle listing and service lookup; uninstall must
	 * deregister on this same context.
	 */
	private final BundleContext context;
	/** The bundle names listed in {@code transform-list.txt}. */
	private final Set<String> transformList = readTransformList();
	/**
	 * Kept in a field so addSnapshotSource and removeSnapshotSource get the same object; a second
	 * this::snapshot expression need not be equal to the first, so removal could not match it.
	 */
	private final Runnable snapshot = this::snapshot;
	/**
	 * Stays null when no LogReaderService was registered at install time; uninstall then has no
	 * log listener to remove.
	 */
	private ServiceReference<LogReaderService> logReader;

	OsgiRecorder(BundleContext context) {
		this.context = context;
	}

	/**
	 * The listeners are added before the existing bundles are scanned, so a bundle installed in
	 * between is seen by the event, the scan, or both.
	 */
	void install() {
		context.addBundleListener(this);
		context.addFrameworkListener(this);
		logReader = context.getServiceReference(LogReaderService.class);
		// With no log reader, or a service already gone, log entries are simply not recorded and
		// no error is raised.
		if (logReader != null) {
			LogReaderService service = context.getService(logReader);
			if (service != null) {
				service.addLogListener(this);
			}
		}
		// check the bundles that were installed before the listener was added
		for (Bundle bundle : context.getBundles()) {
			checkAllowed(bundle);
		}
		// The snapshot source is registered only after the listeners and the initial checks are in
		// place.
		Capture.addSnapshotSource(snapshot);
	}

	/**
	 * install is mirrored in reverse order, and the log service is fetched again through the
	 * reference kept at install; both uses of it, this one and install's, are then released.
	 */
	void uninstall() {
		Capture.removeSnapshotSource(snapshot);
		context.removeBundleListener(this);
		context.removeFrameworkListener(this);
		if (logReader != null) {
			LogReaderService service = context.getService(logReader);
			if (service != null) {
				service.removeLogListener(this);
			}
			context.ungetService(logReader);
			context.ungetService(logReader);
		}
	}

	@Override
	public void bundleChanged(BundleEvent event) {
		// Only these four types are recorded; STARTED, STOPPED, RESOLVED and the other types map
		// to null and are dropped.
		String type = switch (event.getType()) {
			case BundleEvent.INSTALLED -> "installed";
			case BundleEvent.UPDATED -> "updated";
			case BundleEvent.UNINSTALLED -> "uninstalled";
			case BundleEvent.UNRESOLVED -> "unresolved";
			default -> null;
		};
		if (type == null) {
			return;
		}
		Bundle bundle = event.getBundle();
		Map<String, Object> fields = describe(bundle);
		fields.put("event", type);
		Capture.record("osgi", fields);
		// Only installs and updates can bring in a new name or version, so only those are checked
		// against the forbidden rules.
		if (event.getType() == BundleEvent.INSTALLED || event.getType() == BundleEvent.UPDATED) {
			checkAllowed(bundle);
		}
	}

	@Override
	public void frameworkEvent(FrameworkEvent event) {
		switch (event.getType()) {
			// STARTED means the framework has finished launching, so a full snapshot is taken at
			// that point.
			case FrameworkEvent.STARTED -> snapshot();
			case FrameworkEvent.ERROR, FrameworkEvent.WARNING -> {
				String level = event.getType() == FrameworkEvent.ERROR ? "ERROR" : "WARNING";
				// getBundle may return null here; describe then gives an empty map and name gives
				// "?".
				Map<String, Object> fields = describe(event.getBundle());
				// The event field is "framework-error" or "framework-warning".
				fields.put("event", "framework-" + level.toLowerCase());
				Throwable failure = event.getThrowable();
				if (failure != null) {
					fields.put("error", Capture.describe(failure));
				}
				Capture.record("osgi", fields,
						"framework " + level + " in " + name(event.getBundle())
								+ (failure == null ? "" : ": " + Capture.oneLine(failure)));
			}
			default -> {
			}
		}
	}

	/** Records the warnings and errors written to the OSGi log. */
	@Override
	public void logged(LogEntry entry) {
		LogLevel level = entry.getLogLevel();
		// INFO, DEBUG, TRACE and AUDIT entries return without a record.
		if (level != LogLevel.ERROR && level != LogLevel.WARN) {
			return;
		}
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("source", "osgi-log");
		fields.put("level", level.name());
		fields.put("logger", entry.getLoggerName());
		fields.put("bundle", name(entry.getBundle()));
		// The stored message is truncated, while the summary line uses the one-line form of the
		// full message.
		fields.put("message", Capture.truncate(entry.getMessage()));
		Throwable failure = entry.getException();
		if (failure != null) {
			fields.put("error", Capture.describe(failure));
		}
		Capture.record("log", fields, level.name() + " [" + name(entry.getBundle()) + "] "
				+ CaptureLogHandler.oneLine(entry.getMessage())
				+ (failure == null ? "" : " — " + Capture.oneLine(failure)));
	}

	/**
	 * Applies three rules, chosen by symbolic name, and files at most one reason; bundles without
	 * a symbolic name are skipped.
	 */
	private void checkAllowed(Bundle bundle) {
		String name = bundle.getSymbolicName();
		if (name == null) {
			return;
		}
		String reason = null;
		if (name.equals(SWT)) {
			// The count includes this bundle. One SWT bundle gives 1 and no report; with two
			// installed, whichever SWT bundle is checked reports.
			long hosts = Arrays.stream(context.getBundles())
					.filter(b -> SWT.equals(b.getSymbolicName()))
					.count();
			if (hosts > 1) {
				reason = "more than one org.eclipse.swt bundle is installed";
			}
		} else if (name.startsWith("org.eclipse.swt.win32")
				|| name.startsWith("org.eclipse.swt.gtk")
				|| name.startsWith("org.eclipse.swt.cocoa")) {
			reason = "a native SWT fragment is installed next to Evolve's";
		} else if (RAP_RUNTIME.stream().anyMatch(rap -> name.equals(rap) || name.startsWith(rap + "."))) {
			// Evolve's RAP bundles are told apart by their version qualifier
			if (!bundle.getVersion().getQualifier().contains("evolve")) {
				reason = "a RAP runtime bundle that is not Evolve's is installed";
			}
		}
		if (reason == null) {
			return;
		}
		// Copied to an effectively final local so the lambda can capture it.
		final String why = reason;
		// The key holds the bundle id, so a bundle that is reinstalled gets a new id and can be
		// filed again.
		Capture.recordOnce("osgi", "forbidden " + bundle.getBundleId(), () -> {
			Map<String, Object> fields = describe(bundle);
			fields.put("event", "forbidden-bundle");
			fields.put("reason", why);
			return fields;
		}, "FORBIDDEN " + name + " " + bundle.getVersion() + ": " + why);
	}

	/**
	 * Snapshots the bundle list, records unresolved and untransformed bundles
	 * and components that are not running, and records the framework version.
	 */
	private void snapshot() {
		Bundle[] bundles = context.getBundles();
		// One record per bundle, in the order getBundles returns them.
		List<Map<String, Object>> records = new ArrayList<>(bundles.length);
		int unresolved = 0;
		for (Bundle bundle : bundles) {
			Map<String, Object> fields = describe(bundle);
			fields.put("state", state(bundle.getState()));
			// a transformed bundle imports the transform runtime package
			boolean transformed = imports(bundle, TRANSFORM_RUNTIME_PACKAGE);
			if (transformed) {
				fields.put("transformed", true);
			}
			records.add(fields);
			// A bundle still in INSTALLED has not resolved; it is counted and filed.
			if (bundle.getState() == Bundle.INSTALLED) {
				unresolved++;
				recordUnresolved(bundle);
			}
			if (isVersioned(bundle.getSymbolicName())) {
				Capture.version("bundle " + bundle.getSymbolicName(), String.valueOf(bundle.getVersion()));
			}
			// A bundle with a null symbolic name cannot match, since the set only holds stripped
			// lines.
			if (!transformed && transformList.contains(bundle.getSymbolicName())) {
				Capture.recordOnce("osgi", "untransformed " + bundle.getBundleId(), () -> {
					Map<String, Object> event = describe(bundle);
					event.put("event", "untransformed-bundle");
					event.put("reason", "on Cloud Ready's transform list, but not the transformed copy:"
							+ " its state is shared by every session");
					return event;
				}, "UNTRANSFORMED " + bundle.getSymbolicName() + " " + bundle.getVersion());
			}
		}
		// The summary reads, for example, "42 bundles installed, 3 unresolved".
		Capture.snapshot("bundles", records,
				List.of(bundles.length + " bundles installed, " + unresolved + " unresolved"));
		// While Capture is exiting, the DS runtime is not queried.
		if (!Capture.exiting()) {
			recordComponents();
		}
		// Bundle id 0 is the system bundle, so this records the framework itself, for example its
		// name and version followed by the vendor and OSGi version properties in parentheses.
		Bundle framework = context.getBundle(0);
		Capture.version("osgi framework", name(framework) + " " + framework.getVersion()
				+ " (" + context.getProperty("org.osgi.framework.vendor")
				+ ", OSGi " + context.getProperty("org.osgi.framework.version") + ")");
	}

	/** The bundles whose versions are recorded: SWT, Equo's and RAP's. */
	private static boolean isVersioned(String name) {
		// Null names are excluded before any prefix test.
		return name != null
				&& (name.equals(SWT) || name.startsWith("dev.dortetra.") || name.startsWith("org.eclipse.rap."));
	}

	/** Records an unresolved bundle, with Equinox's reason where it can be had. */
	private void recordUnresolved(Bundle bundle) {
		// While exiting, diagnosis is skipped and the bundle is filed with a null reason.
		String reason = null;
		if (!Capture.exiting()) {
			try {
				reason = EquinoxDiagnosis.unresolvedReason(bundle);
			} catch (RuntimeException | LinkageError e) {
				Capture.failure("diagnosing " + bundle.getSymbolicName(), e);
			}
			// The state is read again after the diagnosis call, and nothing is filed once it is no
			// longer INSTALLED.
			if (bundle.getState() != Bundle.INSTALLED) {
				return; // resolved after all — there is nothing to file
			}
		}
		final String why = reason;
		// The summary adds ": reason" only when a reason was found.
		Capture.recordOnce("osgi", "unresolved " + bundle.getBundleId(), () -> {
			Map<String, Object> fields = describe(bundle);
			fields.put("event", "unresolved-bundle");
			fields.put("reason", why);
			return fields;
		}, "UNRESOLVED " + bundle.getSymbolicName() + " " + bundle.getVersion()
				+ (why == null ? "" : ": " + CaptureLogHandler.oneLine(why)));
	}

	private void recordComponents() {
		var reference = context.getServiceReference(SCR);
		// Without a DS runtime, or once its service is gone, no components are checked.
		if (reference == null) {
			return;
		}
		Object runtime = context.getService(reference);
		if (runtime == null) {
			return;
		}
		try {
			// the DS runtime is called reflectively, so its API is not needed here
			Collection<?> descriptions = (Collection<?>) runtime.getClass()
					.getMethod("getComponentDescriptionDTOs", Bundle[].class)
					.invoke(runtime, (Object) new Bundle[0]);
			for (Object description : descriptions) {
				// Found by name and one parameter, because the DTO parameter class is not visible
				// to this code.
				Collection<?> configurations = (Collection<?>) find(runtime.getClass(),
						"getComponentConfigurationDTOs").invoke(runtime, description);
				for (Object configuration : configurations) {
					recordComponent(description, configuration);
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			Capture.failure("reading the DS component runtime", e);
		} finally {
			// The service is released in finally, balancing getService on success and on failure.
			context.ungetService(reference);
		}
	}

	private void recordComponent(Object description, Object configuration) throws ReflectiveOperationException {
		// Configurations in states absent from NOT_RUNNING are skipped; for example, state 2 maps
		// to "UNSATISFIED_REFERENCE" and is filed.
		String state = NOT_RUNNING.get((Integer) field(configuration, "state"));
		if (state == null) {
			return;
		}
		String component = String.valueOf(field(description, "name"));
		Object bundleDto = field(description, "bundle");
		// A missing bundle DTO leaves bundle null, which shows as "null" in the key and the
		// summary.
		String bundle = bundleDto == null ? null : String.valueOf(field(bundleDto, "symbolicName"));
		List<String> missing = new ArrayList<>();
		Object unsatisfied = field(configuration, "unsatisfiedReferences");
		// unsatisfiedReferences is an array read through java.lang.reflect.Array; null counts as
		// empty.
		int n = unsatisfied == null ? 0 : java.lang.reflect.Array.getLength(unsatisfied);
		for (int i = 0; i < n; i++) {
			Object reference = java.lang.reflect.Array.get(unsatisfied, i);
			Object target = field(reference, "target");
			// Each entry is the reference name plus its target when present, for example "db
			// (x=1)".
			missing.add(field(reference, "name") + (target == null ? "" : " " + target));
		}
		// older DTO versions have no failure field
		Object failure = optionalField(configuration, "failure");
		// The key includes the state and the missing references, so a component whose state or
		// missing set changes is filed again.
		Capture.recordOnce("osgi", "component " + bundle + " " + component + " " + state + " " + missing, () -> {
			Map<String, Object> fields = new LinkedHashMap<>();
			fields.put("event", "unsatisfied-component");
			fields.put("component", component);
			fields.put("bundle", bundle);
			fields.put("state", state);
			fields.put("unsatisfiedReferences", missing);
			if (failure != null) {
				fields.put("failure", Capture.truncate(String.valueOf(failure)));
			}
			return fields;
		}, "COMPONENT " + component + " [" + bundle + "] " + state
				+ (missing.isEmpty() ? "" : " " + missing));
	}

	/**
	 * Returns the first public method, inherited ones included, with that name and exactly one
	 * parameter.
	 */
	private static Method find(Class<?> type, String name) throws NoSuchMethodException {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 1) {
				return method;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object field(Object dto, String name) throws ReflectiveOperationException {
		// Reads public fields only; a missing field throws NoSuchFieldException to the caller.
		return dto.getClass().getField(name).get(dto);
	}

	/** {@code null} when this version of a DTO does not have the field at all. */
	private static Object optionalField(Object dto, String name) throws IllegalAccessException {
		try {
			return dto.getClass().getField(name).get(dto);
		} catch (NoSuchFieldException olderSpecification) {
			return null;
		}
	}

	/**
	 * Keeps insertion order in a LinkedHashMap; a null bundle gives an empty map that callers
	 * still add "event" to.
	 */
	static Map<String, Object> describe(Bundle bundle) {
		Map<String, Object> fields = new LinkedHashMap<>();
		if (bundle != null) {
			fields.put("bundle", bundle.getSymbolicName());
			fields.put("version", String.valueOf(bundle.getVersion()));
			fields.put("id", bundle.getBundleId());
			fields.put("location", bundle.getLocation());
		}
		return fields;
	}

	private static String name(Bundle bundle) {
		// "?" stands for a missing bundle, and "null" for a bundle without a symbolic name.
		return bundle == null ? "?" : String.valueOf(bundle.getSymbolicName());
	}

	/** Reads the raw, unlocalized Import-Package header. */
	private static boolean imports(Bundle bundle, String packageName) {
		String header = bundle.getHeaders("").get(org.osgi.framework.Constants.IMPORT_PACKAGE);
		if (header == null) {
			return false;
		}
		// Clauses are split on commas and cut at the first ';', so in "a.b;version=1, x.y" the
		// second clause is compared as "x.y".
		for (String clause : header.split(",")) {
			if (clause.strip().split(";")[0].strip().equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	private static String state(int state) {
		return switch (state) {
			case Bundle.UNINSTALLED -> "UNINSTALLED";
			case Bundle.INSTALLED -> "INSTALLED";
			case Bundle.RESOLVED -> "RESOLVED";
			case Bundle.STARTING -> "STARTING";
			case Bundle.STOPPING -> "STOPPING";
			case Bundle.ACTIVE -> "ACTIVE";
			// States outside the six standard ones are written as their number.
			default -> String.valueOf(state);
		};
	}

	/**
	 * Reads the resource from this class's package; if it is missing the set is empty and no
	 * untransformed bundles are reported.
	 */
	private static Set<String> readTransformList() {
		Set<String> names = new HashSet<>();
		try (var in = OsgiRecorder.class.getResourceAsStream("transform-list.txt")) {
			if (in == null) {
				return names;
			}
			var reader = new java.io.BufferedReader(
					new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
			for (String line; (line = reader.readLine()) != null; ) {
				if (!line.isBlank()) {
					// Blank lines are skipped and the rest are stripped, so surrounding spaces do
					// not stop a match.
					names.add(line.strip());
				}
			}
		} catch (IOException e) {
			// On a read error the names collected so far are kept.
			Capture.failure("reading the transform list", e);
		}
		return names;
	}
}
