/*
 * Clears accumulated state from selected e4 model processor contributions. reset looks up every
 * IModelProcessorContribution service and gets each one. If the service's runtime class name is in
 * the given set, it empties that object's declared instance Map and Collection fields through
 * reflection. Each service obtained is released again in a finally block.
 */
package dev.dortetra.cloudready.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Empties the collection fields of stateful {@code IModelProcessorContribution}s, so a
 * per-session reset drops what they accumulated. Only the processors named are touched;
 * the contribution services themselves stay registered.
 */
final class StatefulProcessorReset {

	private static final Logger LOG = Logger.getLogger(StatefulProcessorReset.class.getName());

	static final String PROCESSOR_CONTRIBUTION =
			"org.eclipse.e4.ui.workbench.modeling.IModelProcessorContribution";

	/** The processors whose collections must be emptied before a reset. */
	static final Set<String> STATEFUL_PROCESSORS = Set.of(
		"org.eclipse.ui.internal.ContextToModelProcessor",
		"org.eclipse.ui.internal.CommandToModelProcessor"
	);

	private StatefulProcessorReset() {}

	static void reset(BundleContext bc, Set<String> classNames) {
		for (ServiceReference<?> ref : processorContributions(bc)) {
			// getService returns null when the service is no longer available; such references are
			// skipped without an ungetService.
			Object processor = bc.getService(ref);
			if (processor == null) {
				continue;
			}
			try {
				// Matched by exact runtime class name, so a subclass of a listed processor is left
				// untouched.
				if (classNames.contains(processor.getClass().getName())) {
					clearCollectionFields(processor);
				}
			} finally {
				// Pairs with every successful getService, even when clearing throws.
				bc.ungetService(ref);
			}
		}
	}

	static ServiceReference<?>[] processorContributions(BundleContext bc) {
		try {
			// getServiceReferences returns null when nothing matches, which becomes an empty
			// array; a null filter cannot be invalid.
			ServiceReference<?>[] refs = bc.getServiceReferences(PROCESSOR_CONTRIBUTION, null);
			return refs != null ? refs : new ServiceReference<?>[0];
		} catch (InvalidSyntaxException cannotHappen) {
			return new ServiceReference<?>[0];
		}
	}

	/**
	 * Empties every instance field that is a Map or Collection. Static fields are left alone.
	 *
	 * <p>A field that cannot be read or cleared is skipped with a warning.
	 */
	static void clearCollectionFields(Object processor) {
		// getDeclaredFields covers only the concrete class, so fields inherited from superclasses
		// keep their contents.
		for (Field f : processor.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			try {
				f.setAccessible(true);
				Object value = f.get(processor);
				// Only the contents are cleared: the field still holds the same Map or Collection
				// object, and a null field is left as it is.
				if (value instanceof Map<?, ?> map) {
					map.clear();
				} else if (value instanceof Collection<?> collection) {
					collection.clear();
				}
			} catch (ReflectiveOperationException | RuntimeException e /* inaccessible module, or an unmodifiable collection */) {
				LOG.log(Level.WARNING, "Cannot reset " + f, e);
			}
		}
	}
}
