/*
 * Groups service-scope findings by their location, which is the key the report is printed under.
 * Each key lists its call sites, naming the class, the finding detail and the source JAR. The
 * header counts keys and call sites.
 */
package dev.dortetra.cloudready.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Formats service-scope findings as human-readable text.
 *
 * <p>Grouped by interface, because the decisions are one-per-interface ("keep in
 * {@code session-scoped-services.json}"), not one-per-call-site.
 */
public final class ServiceScopeReportFormatter {

    private ServiceScopeReportFormatter() {}

    /** @return the report, already terminated with a newline */
    public static String toText(List<ClassFindings> results) {
        // A TreeMap prints the groups in alphabetical order; call sites inside a group keep the
        // order of the results list.
        TreeMap<String, List<String>> byInterface = new TreeMap<>();
        for (ClassFindings cf : results) {
            for (Finding f : cf.findings()) {
                byInterface
                    .computeIfAbsent(f.location(), k -> new ArrayList<>())
                    // detail already names the registering method
                    .add(cf.className().replace('/', '.') + "  # " + f.detail() + "  [jar: " + cf.jar() + "]");
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("=== Session Service-Scope Candidates ===\n");
        // The first count is the number of distinct keys; the second totals every site line, so a
        // class with two findings under one key adds two.
        sb.append("Interfaces with a mutable/undecidable service type: ").append(byInterface.size()).append('\n');
        sb.append("Registration call-sites: ")
            .append(byInterface.values().stream().mapToInt(List::size).sum()).append('\n');

        // With no findings the text ends after the header and an explanation, so no triage line is
        // printed.
        if (byInterface.isEmpty()) {
            sb.append("\nNo service-scope candidates found.\n");
            return sb.toString();
        }

        sb.append("\nTriage: keep (fold into session-scoped-services.json) / share / review.\n\n");
        for (var e : byInterface.entrySet()) {
            sb.append(e.getKey()).append('\n');
            for (String site : e.getValue()) {
                sb.append("    ").append(site).append('\n');
            }
        }
        return sb.toString();
    }
}
