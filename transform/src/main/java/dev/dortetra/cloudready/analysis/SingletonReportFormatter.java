/*
 * Turns singleton-scan results into a text report: a header with class and field counts, then one
 * block per candidate field. Each block notes whether the field is already catalogued and, if so,
 * its seed strategy.
 */
package dev.dortetra.cloudready.analysis;

import java.util.List;
import java.util.Locale;

/**
 * Formats a singleton-holder scan as human-readable triage text.
 *
 * <p>Each row is a candidate, printed as its {@code Class.field} coordinate followed by comment
 * lines carrying the descriptor, the evidence, the catalog verdict when the field is already
 * catalogued, and the jar the class came from.
 */
public final class SingletonReportFormatter {

    private SingletonReportFormatter() {
    }

    /**
     * Formats the per-class singleton findings as a human-readable report.
     *
     * @param results the per-class findings from {@link SingletonScanner#scan(java.nio.file.Path)}
     */
    public static String toText(List<ClassFindings> results) {
        // The field count adds up the findings of all classes, since each class can contribute
        // several candidate fields.
        int fields = results.stream().mapToInt(cf -> cf.findings().size()).sum();

        StringBuilder sb = new StringBuilder();
        sb.append("=== Singleton Holder Candidates ===\n");
        sb.append("Classes with candidates: ").append(results.size()).append('\n');
        sb.append("Candidate fields:        ").append(fields).append('\n');

        // An empty result still gets the header with both counts at zero before the message.
        if (results.isEmpty()) {
            sb.append("\nNo singleton-holder candidates found.\n");
            return sb.toString();
        }

        sb.append("\nTriage: move each real per-session holder into GlobalStateSignatures\n");
        sb.append("        .FRAMEWORK_SINGLETON_FIELDS (keep); discard the rest (share/review).\n");
        sb.append('\n');

        for (ClassFindings cf : results) {
            for (Finding f : cf.findings()) {
                // The finding's location holds the field name, so a row reads like
                // "org.x.Foo.INSTANCE" (class name plus field).
                sb.append(cf.className()).append('.').append(f.location()).append('\n');
                sb.append("    # ").append(f.descriptor()).append('\n');
                sb.append("    # ").append(f.detail()).append('\n');
                // Fields already in the catalog show their seed strategy.
                if (GlobalStateSignatures.isFrameworkSingletonField(cf.className(), f.location())) {
                    sb.append("    # catalogued: isolate per session, seed:")
                            .append(GlobalStateSignatures.seedStrategy(cf.className(), f.location())
                                    .name().toLowerCase(Locale.ROOT))
                            .append('\n');
                }
                // The jar entry holds the source label recorded by the scanner, which for a loose
                // class file is its path or file name.
                sb.append("    # [jar: ").append(cf.jar()).append("]\n");
            }
        }
        return sb.toString();
    }
}
