/*
 * Builds the plain-text scan report from an InterferenceReport. It starts with a header of scope,
 * totals and policy, adds an optional open-world hint or reflection caveat, then writes one line
 * per finding under a heading for its class. The isolate-on-doubt flag both hides the REVIEW total
 * and relabels REVIEW findings as ISOLATE, so per-finding labels agree with the folded totals.
 */
package dev.dortetra.cloudready.analysis;

import java.util.List;

/** Renders an {@link InterferenceReport} as human-readable text. Mutates nothing; read-only. */
public final class InterferenceReportFormatter {

	private InterferenceReportFormatter() {}

	/** Renders a scan report as a human-readable text block. */
	public static String toText(InterferenceReport report) {
		StringBuilder sb = new StringBuilder();
		InterferenceReport.Summary s = report.summary();
		sb.append("=== Session Interference Report ===\n");
		sb.append("Scope:                 ")
				.append(report.scope())
				.append(report.scope() == AnalysisScope.CLOSED_WORLD
						? "  (public fields judged from the whole-closure write index)"
						: "  (partial view — only private/package fields judged from writes)")
				.append('\n');
		sb.append("JARs scanned:          ").append(report.scannedJars()).append('\n');
		sb.append("Classes scanned:       ").append(s.scannedClasses()).append('\n');
		sb.append("Static fields:         ").append(s.staticFields()).append('\n');
		if (report.isolateOnDoubt()) {
			sb.append("Policy:                isolate-on-doubt (undecidable fields folded into ISOLATE)\n");
		}
		sb.append("  SAFE (shareable):    ").append(s.safe()).append('\n');
		sb.append("  ISOLATE (per-session): ").append(s.isolate()).append('\n');
		// With isolate-on-doubt the review total has already been folded to zero by the scanner,
		// so the line is dropped instead of printing 0.
		if (!report.isolateOnDoubt()) {
			sb.append("  REVIEW (manual):     ").append(s.review()).append('\n');
		}
		sb.append("Global-state calls:    ").append(s.globalCalls()).append('\n');
		sb.append("Flagged classes:       ").append(report.flaggedClasses().size()).append('\n');
		// OPEN_WORLD gets the hint; the reflective-writer caveat appears only in other scopes, and
		// only when some class writes fields reflectively.
		if (report.scope() == AnalysisScope.OPEN_WORLD) {
			sb.append("\nHint: public fields were treated as externally writable. If this scan is the\n");
			sb.append("      complete application, re-run in CLOSED_WORLD to judge them from actual writes.\n");
		} else if (report.reflectiveWriterClasses() > 0) {
			sb.append("\nCaveat: ")
					.append(report.reflectiveWriterClasses())
					.append(" class(es) write fields reflectively (Field.set / Unsafe / VarHandle).\n");
			sb.append("        Closed-world SAFE verdicts assume reflection does not target those fields.\n");
		}

		// With no flagged classes, the report ends after the summary with a single no-interference
		// line.
		if (report.flaggedClasses().isEmpty()) {
			sb.append("\nNo cross-session interference found.\n");
			return sb.toString();
		}

		sb.append('\n');
		for (ClassFindings cf : report.flaggedClasses()) {
			sb.append("── ").append(cf.dottedName()).append("  [").append(cf.jar()).append("]\n");
			List<Finding> flagged = cf.flagged();
			for (Finding f : flagged) {
				String verdict = displayVerdict(f, report.isolateOnDoubt());
				// Field lines show the field name and type descriptor; call lines show the dotted
				// callee and the calling method.
				if (f.kind() == Finding.Kind.STATIC_FIELD) {
					sb.append("   ")
							.append(pad(verdict))
							.append(" field ")
							.append(f.location())
							.append(' ')
							.append(f.descriptor())
							.append("  — ")
							.append(f.detail())
							.append('\n');
				} else {
					sb.append("   ")
							.append(pad(verdict))
							.append(" call  ")
							.append(f.target().replace('/', '.'))
							.append("  in ")
							.append(f.location())
							.append("  — ")
							.append(f.detail())
							.append('\n');
				}
			}
		}
		return sb.toString();
	}

	private static String displayVerdict(Finding f, boolean isolateOnDoubt) {
		if (isolateOnDoubt && f.interference() == SessionInterference.REVIEW) {
			return "ISOLATE";
		}
		return f.interference().name();
	}

	private static String pad(String verdict) {
		// Seven columns is the width of "ISOLATE", so the verdicts line up.
		return String.format("%-7s", verdict);
	}
}
