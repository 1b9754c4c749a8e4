/*
 * Looks up the Equinox module behind an OSGi bundle and asks its container for a resolution
 * report, returning the report's message for the current revision.
 */
package dev.dortetra.cloudready.capture;

import java.util.List;

import org.eclipse.osgi.container.ModuleRevision;
import org.eclipse.osgi.report.resolution.ResolutionReport;
import org.osgi.framework.Bundle;

/**
 * Resolution reports are Equinox constructs; everything this reaches is Equinox internal API.
 */
final class EquinoxDiagnosis {

	private EquinoxDiagnosis() {}

	/**
	 * The reason a bundle stays unresolved, as rendered by the Equinox resolution report. Null when
	 * the bundle does not adapt to an Equinox module or the report has no message for it.
	 */
	static String unresolvedReason(Bundle bundle) {
		org.eclipse.osgi.container.Module module = bundle.adapt(org.eclipse.osgi.container.Module.class);
		// adapt gives null when the bundle has no Equinox module behind it.
		if (module == null) return null;
		ModuleRevision current = module.getCurrentRevision();
		// A resolve run with this module as its only trigger produces a fresh report.
		ResolutionReport report = module.getContainer().resolve(List.of(module), true);
		String rendered = report.getResolutionReportMessage(current);
		// A blank message counts as none; otherwise surrounding whitespace is stripped.
		return rendered == null || rendered.isBlank() ? null : rendered.strip();
	}
}
