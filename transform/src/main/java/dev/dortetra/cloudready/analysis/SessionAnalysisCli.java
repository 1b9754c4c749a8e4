/*
 * Runs one of four read-only bytecode scans over a JAR, a directory or a class file, chosen by
 * command-line flags, and turns the result into console text and a process exit code. main
 * collects every flag first and then dispatches. The singleton and service scans only print their
 * report and optionally save it. The interference and propagation scans can also write a baseline
 * file or compare against one, and they return the exit code that main passes to System.exit. Each
 * scan reports the classes its scanner skipped only after the scanner has run, because that count
 * is read from the same scanner instance.
 */
package dev.dortetra.cloudready.analysis;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Command-line entry point for the session-interference analyzer.
 *
 * <p>Modes:
 * <pre>
 *   # the interference report (fields + global calls) &mdash; the default mode
 *   --input &lt;jar-or-dir&gt; [--out report.txt] [--closed-world] [--isolate-on-doubt] [--baseline base.txt]
 *
 *   # singleton-holder candidates, for catalog triage
 *   --input &lt;jar-or-dir&gt; --singletons
 *
 *   # registerService call-sites whose service type carries mutable state
 *   --input &lt;jar-or-dir&gt; --services
 *
 *   # classes handing work to threads the session does not own, and their glob coverage
 *   --input &lt;jar-or-dir&gt; --propagation [--globs ...] [--only ...]
 * </pre>
 *
 * <p>This is <b>read-only</b>: it analyzes bundle JARs and classes and never modifies them.
 * Exit code 0 = success; 1 = usage error or missing baseline file; 3 = uncovered bundles found by
 * {@code --propagation}; 4 = interference findings outside the baseline.
 */
public final class SessionAnalysisCli {

    /**
     * Reads all flags in one pass before acting, so flags may appear in any order. When a flag is
     * repeated, its last value wins.
     */
    public static void main(String[] args) throws Exception {
        String input = null;
        String out = null;
        // Open world stays the default unless --closed-world appears. The scope and
        // --isolate-on-doubt reach only the interference scan.
        AnalysisScope scope = AnalysisScope.OPEN_WORLD;
        boolean isolateOnDoubt = false;
        boolean singletons = false;
        boolean services = false;
        boolean propagation = false;
        // Empty strings here mean "no globs" and "no prefix filter"; split turns them into empty
        // lists.
        String globs = "";
        String only = "";
        String baseline = null;
        String writeBaseline = null;

        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // Each value-taking flag advances i past its value, so the loop never treats the
                // value itself as a flag.
                case "--input" -> input = args[++i];
                case "--out" -> out = args[++i];
                case "--closed-world" -> scope = AnalysisScope.CLOSED_WORLD;
                case "--isolate-on-doubt" -> isolateOnDoubt = true;
                case "--singletons" -> singletons = true;
                case "--services" -> services = true;
                case "--propagation" -> propagation = true;
                case "--globs" -> globs = args[++i];
                case "--only" -> only = args[++i];
                case "--baseline" -> baseline = args[++i];
                case "--write-baseline" -> writeBaseline = args[++i];
                // --help returns before the --input check, so it works without an input and ends
                // with exit code 0.
                case "--help" -> { printUsage(); return; }
                default -> { /* unknown flags are ignored */ }
            }
        }

        if (input == null) {
            System.err.println("Error: --input <jar-or-dir> is required");
            printUsage();
            System.exit(1);
            return;
        }

        Path inputPath = Path.of(input);

        // Mode flags are checked in a fixed order: --singletons, then --services, then
        // --propagation, then the default interference report. Passing both --singletons and
        // --propagation therefore runs only the singleton scan. The first two modes return
        // normally, so they always end with exit code 0.
        if (singletons) {
            runSingletonScan(inputPath, out);
            return;
        }
        if (services) {
            runServiceScopeScan(inputPath, out);
            return;
        }
        if (propagation) {
            // The propagation scan shares --baseline and --write-baseline with the interference
            // scan, but there those files hold bundle ids rather than finding keys.
            System.exit(runPropagationScan(inputPath, out, globs, only, baseline, writeBaseline));
            return;
        }

        System.exit(runInterferenceScan(inputPath, out, scope, isolateOnDoubt, baseline, writeBaseline));
    }

    /**
     * Runs the interference scan and prints its report. With {@code --baseline} set, only the
     * summary is printed, the acknowledged findings are subtracted, and ONLY findings not in the
     * baseline make the exit code non-zero.
     *
     * @return the process exit code (0 = clean, 1 = baseline file missing, 4 = new findings
     *         outside the baseline)
     */
    private static int runInterferenceScan(Path inputPath, String out, AnalysisScope scope,
                                           boolean isolateOnDoubt, String baseline,
                                           String writeBaseline) throws Exception {
        // The scope and the isolate-on-doubt choice are fixed when the scanner is built, so every
        // class in the input is judged under the same settings.
        JarInterferenceScanner scanner = new JarInterferenceScanner(scope, isolateOnDoubt);
        InterferenceReport report = scanner.scan(inputPath);
        String text = InterferenceReportFormatter.toText(report);
        // With a baseline, only the text before the first blank line is printed, treating it as
        // the summary. For "Fields: 2\nCalls: 1\n\nDetails…", indexOf gives 18 and the substring
        // keeps "Fields: 2\nCalls: 1\n". If the text held no blank line, indexOf would return -1
        // and nothing would be printed.
        System.out.println(baseline == null ? text : text.substring(0, text.indexOf("\n\n") + 1));
        if (scanner.skippedClasses() > 0) {
            System.out.println("(" + scanner.skippedClasses()
                    + " class(es) skipped — unparseable bytecode)");
        }
        // The --out file always receives the full report, even when the console shows only the
        // summary.
        if (out != null) {
            Files.writeString(Path.of(out), text);
            System.out.println("Report written to: " + Path.of(out).toAbsolutePath());
        }
        // The baseline is written from the whole current report before any comparison. Using
        // --write-baseline and --baseline together therefore still compares against the file named
        // by --baseline.
        if (writeBaseline != null) {
            Files.writeString(Path.of(writeBaseline), InterferenceBaseline.toBaseline(report));
            System.out.println("Baseline written to: " + Path.of(writeBaseline).toAbsolutePath());
        }
        // Without --baseline, findings never affect the exit code.
        if (baseline == null) {
            return 0;
        }
        Path baselinePath = Path.of(baseline);
        // A missing baseline file is checked only after the report has been printed and written,
        // so those outputs still happen before the exit code 1.
        if (!Files.exists(baselinePath)) {
            System.err.println("Error: --baseline file not found: " + baselinePath.toAbsolutePath());
            return 1;
        }
        Set<String> known = InterferenceBaseline.parse(Files.readAllLines(baselinePath));
        // The diff splits the report into suppressed findings, whose keys are in the baseline,
        // fresh findings, which are not, and stale keys that no current finding produces.
        InterferenceBaseline.Diff diff = InterferenceBaseline.diff(report, known);
        System.out.println("Baseline:              " + known.size() + " keys, "
                + diff.suppressed() + " findings suppressed, "
                + diff.stale().size() + " stale");
        // Stale keys are listed for cleanup, but they do not change the exit code. Only fresh
        // findings do.
        if (!diff.stale().isEmpty()) {
            System.out.println("\nStale baseline keys (no finding produces them any more; delete them):");
            diff.stale().forEach(k -> System.out.println("   " + k));
        }
        if (diff.clean()) {
            System.out.println("\nNo session-interference findings outside the baseline.");
            return 0;
        }
        System.out.println("\nNEW session-interference findings not in " + baselinePath + " ("
                + diff.fresh().size() + "):\n");
        System.out.print(InterferenceBaseline.formatFresh(diff));
        System.out.println("\nFix the finding, or add its key to the baseline under a comment "
                + "naming the issue that tracks it.");
        return InterferenceBaseline.EXIT_NEW_FINDINGS;
    }

    /**
     * Unlike the other two exit-code modes, the singleton scan has no baseline and no exit code;
     * its output is meant for manual triage.
     */
    private static void runSingletonScan(Path inputPath, String out) throws Exception {
        SingletonScanner scanner = new SingletonScanner();
        String text = SingletonReportFormatter.toText(scanner.scan(inputPath));
        System.out.println(text);
        if (scanner.skippedClasses() > 0) {
            System.out.println("(" + scanner.skippedClasses()
                    + " class(es) skipped — unparseable bytecode)");
        }
        if (out != null) {
            Files.writeString(Path.of(out), text);
            System.out.println("Report written to: " + Path.of(out).toAbsolutePath());
        }
    }

    /**
     * The service scan follows the same print, skipped-count and optional-file sequence as the
     * singleton scan, with a different scanner and formatter.
     */
    private static void runServiceScopeScan(Path inputPath, String out) throws Exception {
        ServiceRegistrationScanner scanner = new ServiceRegistrationScanner();
        String text = ServiceScopeReportFormatter.toText(scanner.scan(inputPath));
        System.out.println(text);
        if (scanner.skippedClasses() > 0) {
            System.out.println("(" + scanner.skippedClasses()
                    + " class(es) skipped — unparseable bytecode)");
        }
        if (out != null) {
            Files.writeString(Path.of(out), text);
            System.out.println("Report written to: " + Path.of(out).toAbsolutePath());
        }
    }

    /**
     * Reports the classes that hand work to a thread the session does not own, and whether the
     * transform globs cover their bundles. Always prints the report. Exit code 3 when an
     * uncovered bundle is found.
     */
    private static int runPropagationScan(Path inputPath, String out, String globs, String only,
                                          String baseline, String writeBaseline) throws Exception {
        PropagationScanner scanner = new PropagationScanner();
        List<ClassFindings> findings = scanner.scan(inputPath);
        // A missing propagation baseline file is treated as an empty baseline rather than an
        // error. Every uncovered bundle then counts, unlike the interference scan, which returns 1
        // in that case.
        Set<String> known = baseline == null || !Files.exists(Path.of(baseline))
                ? Set.of()
                : PropagationCoverage.parseBaseline(Files.readAllLines(Path.of(baseline)));
        // Coverage is judged from the findings together with the scanner's jar and class totals,
        // the split globs and prefixes, and the known bundle ids.
        PropagationCoverage.Report report = PropagationCoverage.of(findings,
                scanner.scannedJars(), scanner.scannedClasses(), split(globs), split(only), known);
        String text = PropagationCoverageFormatter.toText(report);
        System.out.println(text);
        if (scanner.skippedClasses() > 0) {
            System.out.println("(" + scanner.skippedClasses()
                    + " class(es) skipped — unparseable bytecode)");
        }
        if (out != null) {
            Files.writeString(Path.of(out), text);
            System.out.println("Report written to: " + Path.of(out).toAbsolutePath());
        }
        if (writeBaseline != null) {
            Files.writeString(Path.of(writeBaseline), PropagationCoverageFormatter.toBaseline(report));
            System.out.println("Baseline written to: " + Path.of(writeBaseline).toAbsolutePath());
        }
        // The propagation exit code depends only on whether any bundle remains uncovered after the
        // baseline is applied.
        return report.uncovered().isEmpty() ? 0 : 3;
    }

    /**
     * Commas and whitespace both separate tokens, and runs of them count as one. For ", org.a,
     * dev.b  x", split yields "", "org.a", "dev.b" and "x". The filter then drops the leading
     * empty token, leaving three entries.
     */
    private static List<String> split(String value) {
        return value == null || value.isBlank() ? List.of() :
                Arrays.stream(value.split("[,\\s]+")).filter(t -> !t.isBlank()).toList();
    }

    /**
     * Usage goes to standard output, including when it follows the missing --input error on
     * standard error.
     */
    private static void printUsage() {
        System.out.println("""
            Session Interference Analyzer (read-only)

            Usage:
              --input <jar-or-dir>   JAR file or directory of JARs to scan (required)
              --out < file>           Also write the text report to this file
              --closed-world         Treat the scanned set as the whole application, so
                                     public fields are judged from actual writes across it
              --isolate-on-doubt     Fail-safe: report every undecidable (REVIEW) field as
                                     ISOLATE, so nothing in doubt is left un-isolated
              --singletons           Instead of the interference report, list framework
                                     singleton-holder candidates (static fields reached via
                                     an accessor or seeded outside <clinit>) for catalog triage
              --services             Instead of the interference report, list
                                     registerService(...) call-sites whose service type carries
                                     mutable state — Track 2 session-scoped-services candidates
              --propagation          Instead of the interference report, list the classes that
                                     hand work to a thread the session does not own, and say
                                     whether the transform globs already cover their bundle.
                                     Exits 3 when an uncovered bundle is found.
              --globs <patterns>     Space- or comma-separated transform globs to judge
                                     coverage against — pass BOTH transform lists, since the
                                     propagation stages run whatever --isolation was used
              --only <prefixes>      Report only bundles whose symbolic name starts with one
                                     of these, e.g. org.eclipse.,dev.equo. — drops vendored
                                     libraries that never touch session state
              --baseline < file>      Findings already triaged and knowingly left in place: for
                                     the interference report, Class#field / Class#method -> callee
                                     keys (exit 4 when a finding is not listed); for --propagation,
                                     bundle ids (exit 3). Only NEW findings are reported.
              --write-baseline < file>  Write the current findings (or uncovered bundles) as a
                                     baseline — for its first creation; it carries no comments
              --help                 Show this help
            """);
    }
}
