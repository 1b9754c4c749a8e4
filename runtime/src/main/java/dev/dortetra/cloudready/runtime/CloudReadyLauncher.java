/*
 * Boots the standalone host, one step after another. main parses the flags, installs the chosen UI
 * toolkit and resolves the app jar from --app or from a properties marker in APP_DIR. It then
 * hashes the jar, checks the app's main method, builds a CloudReadyHttpBridge, binds the port and
 * blocks until a shutdown hook stops it. Each step runs only after the one before it has passed. A
 * failure prints a message and exits with its own code: 1 for bad flags or a missing marker, 2 and
 * 3 for jar problems, 4 and 5 for the main class, 7 for the port, and the toolkit's own code for
 * toolkit failures.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

/**
 * Standalone entry point. Parses CLI flags, wires a {@link CloudReadyHttpBridge} with
 * the provided app + port, and blocks until the JVM is told to shut down
 * (Ctrl+C, OS signal, or {@code kill}).
 *
 * <p>CLI: {@code --app <jar>} (required), {@code --main-class <fqn>}, {@code --port}
 * {@code <n>} (default 8080), {@code --max-sessions <n>} (default unlimited), {@code
 * --args "<a b c>"}, {@code --toolkit swt|swing}, {@code --web-dir <dir>}.
 */
public final class CloudReadyLauncher {

    private static final Logger LOG = Logger.getLogger(CloudReadyLauncher.class.getName());

    /**
     * Properties file looked up in APP_DIR only when --app is absent or blank; it must supply
     * appJar and may supply mainClass.
     */
    static final String MARKER = "evolve-app.properties";
    /** Legacy marker name, read as a fallback. */
    static final String LEGACY_MARKER = "cloudready.properties";

    /** SWT apps run on the shared JVM. */
    static final String TOOLKIT_SWT = "swt";
    /**
     * Swing apps with no SWT at all. The JVM needs {@code
     * --add-exports java.desktop/sun.awt=ALL-UNNAMED}.
     */
    static final String TOOLKIT_SWING = "swing";

    private CloudReadyLauncher() {}

    /**
     * Each failure path calls System.exit, so reaching the latch at the end means the server is
     * bound and the session runner is set.
     */
    public static void main(String[] args) {
        // Help and argument errors short-circuit before the toolkit is installed.
        Args parsed;
        try {
            parsed = parseCLI(args);
        } catch (CliException e) {
            System.err.println("Cloud Ready: " + e.getMessage());
            printUsage(System.err);
            System.exit(1);
            return; // unreachable; keeps 'parsed' definitely-assigned for the rest of main
        }
        if (parsed.help) {
            printUsage(System.out);
            return;
        }
        // The toolkit is installed before anything about the app is read, and its install failure
        // carries its own exit code rather than one of the launcher's.
        Toolkit toolkit = Toolkits.forName(parsed.toolkit, parsed.webDir);
        try {
            toolkit.install();
        } catch (ToolkitException e) {
            System.err.println(e.getMessage());
            System.exit(e.exitCode());
            return;
        }

        AppSource appSource;
        try {
            // APP_DIR defaults to the working directory, so a marker next to where the launcher
            // starts is picked up when --app is omitted.
            appSource =
                    resolveAppSource(parsed.appArg, parsed.mainClass, Path.of(Settings.env("APP_DIR", ".")));
        } catch (LaunchExit e) {
            System.err.println("Cloud Ready: " + e.getMessage());
            printUsage(System.err);
            System.exit(e.code);
            return;
        } catch (IOException e) {
            System.err.println(
                    "Cloud Ready: failed to read " + MARKER + " (cause: " + e + ")");
            System.exit(1);
            return;
        }
        AppMetadata appMetadata;
        try {
            // A jar that has no --main-class, no marker mainClass and no Main-Class manifest entry
            // surfaces as an IOException from computeAppMetadata and so exits with 3, the same
            // code as an unreadable jar.
            Path appJar = resolveAppJar(appSource.appArg());
            appMetadata = computeAppMetadata(appJar, appSource.mainClass(), false);
        } catch (LaunchExit e) {
            System.err.println("Cloud Ready: " + e.getMessage());
            System.exit(e.code);
            return;
        } catch (IOException e) {
            System.err.println("Cloud Ready: failed to read app jar (cause: " + e + ")");
            System.exit(3);
            return;
        }

        // Resolve and validate main() before we boot the gateway so errors fail fast.
        Method appMainMethod;
        try {
            // Class.forName uses the launcher's own class loader, so the main class must already
            // be visible on the launcher's classpath.
            Class<?> appMainClass = Class.forName(appMetadata.mainClass());
            // getMethod finds only public methods, so a non-public main throws
            // NoSuchMethodException here. The modifier check below rejects an instance main or a
            // non-void return the same way, and both cases exit with 5.
            appMainMethod = appMainClass.getMethod("main", String[].class);
            int mods = appMainMethod.getModifiers();
            if (!Modifier.isStatic(mods) || !Modifier.isPublic(mods) || appMainMethod.getReturnType() != void.class) {
                throw new NoSuchMethodException("main(String[]) is not public static void");
            }
        } catch (ClassNotFoundException e) {
            System.err.println(
                    "Cloud Ready: main class " + appMetadata.mainClass() + " not found on classpath");
            System.exit(4);
            return;
        } catch (NoSuchMethodException e) {
            System.err.println(
                    "Cloud Ready: " + appMetadata.mainClass() + " has no public static void main(String[])");
            System.exit(5);
            return;
        }

        final Method finalAppMain = appMainMethod;
        final String[] appArgs = parsed.appArgs;

        // maxSessions of 0 means unlimited, as the usage text states.
        CloudReadyHttpBridge bridge =
                new CloudReadyHttpBridge(
                        parsed.maxSessions,
                        appMetadata);

        // Wire host state into the bridge.
        HostWiring.bindSessionManager(bridge.sessionManager());
        CaptureWiring.install();
        // Host wiring and policy setup finish before startStandalone below, so the server never
        // runs without them.
        PolicyLoader.configure(bridge);

        // Session routes are loaded through the app's class loader.
        bridge.setSessionRoutes(
                ClassPathSessionRoutes.load(appMainMethod.getDeclaringClass().getClassLoader()));

        // Start the HTTP+WS server only now, past CLI validation and toolkit install.
        int actualPort;
        try {
            // Returns the port actually bound. With --port 0 this is the OS-assigned value, which
            // is why actualPort, not parsed.port, is logged and printed.
            actualPort = bridge.startStandalone(parsed.port);
        } catch (IOException e) {
            System.err.println("Cloud Ready: failed to bind port " + parsed.port + ": " + e);
            System.exit(7);
            return;
        }
        LOG.info(
                String.format(
                        "CloudReady boot: toolkit=%s app.jar=%s app.mainClass=%s app.sha256=%s"
                                + " port=%d maxSessions=%d",
                        parsed.toolkit,
                        appMetadata.jarPath(),
                        appMetadata.mainClass(),
                        appMetadata.sha256().substring(0, 12),
                        actualPort,
                        parsed.maxSessions));

        // Every session is started through this runner, so all sessions run the same main method
        // with the same --args values.
        SessionThread.setApplicationRunner(toolkit.runner(finalAppMain, appArgs));

        // Announce the port a human should open. With --port 0 the actual port is OS-assigned.
        System.out.println();
        System.out.println(
                "=========================================================");
        // The banner line depends only on the toolkit flag; any value other than swing prints the
        // SWT text.
        System.out.println(TOOLKIT_SWING.equals(parsed.toolkit) ? " Cloud Ready (Swing via java)" : " Cloud Ready (pure-SWT via java)");
        System.out.println(" Open in your browser: http://localhost:" + actualPort + "/");
        System.out.println(" Dashboard:            http://localhost:" + actualPort + "/dashboard");
        System.out.println(" Each browser tab gets its own session.");
        System.out.println(
                "=========================================================");
        System.out.println();

        // The main thread parks on this latch. Only the shutdown hook counts it down, after
        // HostWiring.drainAndStop returns, so main ends only once the bridge has been drained and
        // stopped.
        CountDownLatch shutdown = new CountDownLatch(1);
        Runtime.getRuntime()
                .addShutdownHook(
                        new Thread(
                                () -> {
                                    // Drain live sessions and stop the server, then release
                                    // the main thread waiting on the latch.
                                    HostWiring.drainAndStop(bridge);
                                    shutdown.countDown();
                                },
                                "cloudready-shutdown"));

        try {
            shutdown.await();
        } catch (InterruptedException ignored) {
            // Restore the interrupt flag; main then returns without waiting for the drain.
            Thread.currentThread().interrupt();
        }
    }

    // ---------- arg parsing ----------

    /** Parsed command-line arguments. Mutable POJO; one instance per main() invocation. */
    static final class Args {
        /**
         * SWT unless --toolkit swing is given.
         */
        String toolkit = TOOLKIT_SWT;
        /** {@code --web-dir}: the built swing-evolve web client (swing toolkit only). */
        String webDir;
        String appArg;
        String mainClass;
        int port = 8080;
        /**
         * 0 means no session limit.
         */
        int maxSessions = 0;
        /**
         * An empty array rather than null, so the app's main always receives an array when --args
         * is omitted.
         */
        String[] appArgs = new String[0];
        boolean help = false;
    }

    /** Validation failure with a single-line user-facing message. Mapped to exit code 1 in main. */
    static final class CliException extends RuntimeException {
        CliException(String message) {
            super(message);
        }
    }

    /**
     * Pure parser. Walks {@code argv} once, populating {@link Args}. Throws {@link CliException}
     * on the first malformed invocation. Unknown flags are rejected so a typed-but-ignored
     * {@code --port=8080} cannot silently leave the user stuck on the default port.
     */
    static Args parseCLI(String[] argv) {
        // Value-taking flags advance i with ++i, so the value is never read as a flag, and a
        // repeated flag keeps its last value. Trace: [--port, 9000, --app, a.jar] gives port 9000
        // and appArg a.jar. A flag that is followed by another flag takes that flag as its value,
        // e.g. [--app, --port] sets appArg to --port.
        Args parsed = new Args();
        for (int i = 0; i < argv.length; i++) {
            String arg = argv[i];
            switch (arg) {
                // Returns at once, so flags after --help are never checked, while a malformed flag
                // before it has already thrown.
                case "--help", "-h" -> {
                    parsed.help = true;
                    return parsed;
                }
                case "--app" -> parsed.appArg = requireValue(argv, ++i, "--app");
                case "--main-class" -> parsed.mainClass = requireValue(argv, ++i, "--main-class");
                case "--port" -> parsed.port = parsePort(requireValue(argv, ++i, "--port"));
                case "--max-sessions" ->
                        parsed.maxSessions =
                                parseNonNegInt(requireValue(argv, ++i, "--max-sessions"), "--max-sessions");
                case "--args" -> parsed.appArgs = splitArgs(requireValue(argv, ++i, "--args"));
                case "--toolkit" -> {
                    parsed.toolkit = requireValue(argv, ++i, "--toolkit");
                    // The value is stored before it is checked; the throw keeps any other name
                    // from reaching Toolkits.forName.
                    if (!TOOLKIT_SWT.equals(parsed.toolkit) && !TOOLKIT_SWING.equals(parsed.toolkit)) {
                        throw new CliException("--toolkit: expected swt or swing: " + parsed.toolkit);
                    }
                }
                case "--web-dir" -> parsed.webDir = requireValue(argv, ++i, "--web-dir");
                default -> throw new CliException("unknown flag: " + arg);
            }
        }
        return parsed;
    }

    /**
     * idx is the already incremented position, so a flag given as the last element has idx equal
     * to argv.length and fails here.
     */
    private static String requireValue(String[] argv, int idx, String flag) {
        if (idx >= argv.length) {
            throw new CliException("flag " + flag + " requires a value");
        }
        return argv[idx];
    }

    private static int parsePort(String s) {
        int port;
        try {
            port = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new CliException("--port: not a number: " + s);
        }
        // 0 is accepted and asks the OS for a free port.
        if (port < 0 || port > 65535) {
            throw new CliException("--port: out of range 0..65535: " + port);
        }
        return port;
    }

    private static int parseNonNegInt(String s, String flag) {
        int n;
        try {
            n = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new CliException(flag + ": not a number: " + s);
        }
        // 0 passes, since it means unlimited for --max-sessions.
        if (n < 0) {
            throw new CliException(flag + ": must be >= 0: " + n);
        }
        return n;
    }

    private static String[] splitArgs(String s) {
        // Plain whitespace split; quoted arguments are not supported.
        if (s == null || s.isBlank()) {
            return new String[0];
        }
        // Trace: "  -v  out.txt " trims to "-v  out.txt" and splits on whitespace runs into [-v,
        // out.txt]. A quoted "a b" inside the value becomes two arguments with the quote
        // characters kept.
        return s.trim().split("\\s+");
    }

    static void printUsage(PrintStream out) {
        out.println(
                "Usage: java -cp <bundle.jar>:<swt-web.jar> dev.dortetra.cloudready.runtime.CloudReadyLauncher [options]");
        out.println();
        out.println("Hosts an unmodified SWT app (plain main(String[])) as a shared-JVM web");
        out.println("service. The swt-evolve web jar must be on the classpath alongside the");
        out.println("cloudready-runtime bundle jar.");
        out.println();
        out.println("  --app <jar>            REQUIRED. Path to the SWT app JAR to host.");
        out.println("  --main-class <fqn>     Fully-qualified main class. If omitted, read from");
        out.println("                          the jar's Main-Class manifest attribute.");
        out.println("  --port <n>             HTTP port (default 8080, use 0 for ephemeral).");
        out.println("  --max-sessions <n>     Maximum concurrent sessions (0 = unlimited, default 0).");
        out.println("  --args \"<a b c>\"       Args passed to app's main(String[]) on each session.");
        out.println("  --toolkit swt|swing    The app's UI toolkit (default swt). swing needs no SWT jar,");
        out.println("                          and the JVM needs --add-exports java.desktop/sun.awt=ALL-UNNAMED.");
        out.println("  --web-dir <dir>        swing: the built swing-evolve web client (flutter build web).");
        out.println("  --help, -h             Print this message and exit.");
        out.println();
        out.println("For OSGi/RCP customers (Eclipse plugin shape), launch via the Equinox");
        out.println("launcher directly (-application cloudready); see bin/cloudready-rcp.");
    }

    /** Thrown for launcher-fatal conditions; main() maps {@link #code} to the process exit code. */
    static final class LaunchExit extends RuntimeException {
        /**
         * Exit code passed to System.exit: 1 for source resolution, 2 or 3 for jar checks.
         */
        final int code;

        LaunchExit(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Resolved app coordinates: where the jar lives plus an optional main-class
     * override (null -> read from the jar's Main-Class manifest attribute).
     */
    record AppSource(String appArg, String mainClass) {}

    /**
     * Resolves the app-jar path + optional main-class override. CLI {@code --app}/{@code
     * --main-class} flags win; otherwise {@link #MARKER} in {@code appDir} supplies a default
     * jar path. Throws {@link LaunchExit} on unrecoverable errors.
     */
    static AppSource resolveAppSource(
            String appArg, String mainClassArg, Path appDir)
            throws IOException {
        // A non-blank --app bypasses the marker entirely and is returned as typed, so a relative
        // path is resolved later against the working directory, not appDir.
        if (appArg != null && !appArg.isBlank()) {
            return new AppSource(appArg, mainClassArg);
        }
        // No CLI flag -- try the marker file. It must carry an `appJar` key and may carry a
        // `mainClass` key; without either a main class the jar's Main-Class manifest attribute is used.
        Properties marker = loadMarker(appDir);
        if (marker == null) {
            throw new LaunchExit(
                    1,
                    "--app <jar> is required (or provide a " + MARKER + " marker in " + appDir.toAbsolutePath() + ").");
        }
        String markerJar = marker.getProperty("appJar");
        // A blank appJar counts as absent.
        if (markerJar == null || markerJar.isBlank()) {
            throw new LaunchExit(1, MARKER + " has no 'appJar'.");
        }
        // CLI --main-class still wins over the marker if the user passed one.
        String resolvedMain =
                (mainClassArg != null && !mainClassArg.isBlank())
                        ? mainClassArg
                        : marker.getProperty("mainClass");
        LOG.info("Cloud Ready: using " + MARKER + " marker (appJar=" + markerJar + ", main-class="
                + resolvedMain + ")");
        // The marker's appJar is resolved against appDir: appDir /opt/app with appJar lib/app.jar
        // gives /opt/app/lib/app.jar, while an absolute appJar stays unchanged under Path.resolve.
        return new AppSource(appDir.resolve(markerJar).toString(), resolvedMain);
    }

    static Properties loadMarker(Path dir) throws IOException {
        // Looks up the marker under its current name or the legacy name.
        Path marker = Settings.file(dir, MARKER, LEGACY_MARKER);
        // Returning null here makes resolveAppSource exit with 1. A file that exists but fails to
        // load throws IOException instead, which main also maps to 1.
        if (!Files.isRegularFile(marker)) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(marker)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Resolves the user-supplied {@code --app} jar path and verifies it is a readable JAR before
     * any expensive metadata work runs. Distinct exit codes give callers fine-grained signal:
     * 2 = "no jar at this path or not a regular file", 3 = "not a readable JAR".
     */
    static Path resolveAppJar(String appArg) throws IOException {
        Path jar = Paths.get(appArg);
        // Existence is tested before the regular-file check so a missing path gets its own
        // message, though both exit with 2.
        if (!Files.exists(jar)) {
            throw new LaunchExit(2, "--app jar not found: " + appArg);
        }
        if (!Files.isRegularFile(jar)) {
            throw new LaunchExit(2, "--app path is not a regular file: " + appArg);
        }
        if (!Files.isReadable(jar)) {
            throw new LaunchExit(3, "--app jar is not readable: " + appArg);
        }
        // Open as JarFile to confirm it's a real, readable archive.
        try {
            // The archive is opened and closed at once; this only proves that it opens as a jar.
            // The manifest and hash are read later.
            new JarFile(jar.toFile()).close();
        } catch (IOException e) {
            throw new LaunchExit(3, "--app jar is unreadable or corrupt: " + appArg + " (" + e + ")");
        }
        return jar;
    }

    /**
     * Builds an {@link AppMetadata} from the resolved app jar: picks up the main-class override or
     * manifest, sha256s the jar bytes, and stamps a boot Instant. Throws {@link IOException} when
     * neither an explicit main-class nor a manifest Main-Class is available -- the launcher cannot
     * dispatch into the app otherwise.
     */
    static AppMetadata computeAppMetadata(Path jarPath, String mainClassOverride, boolean bundled)
            throws IOException {
        String mainClass = mainClassOverride;
        // A blank override counts as absent and falls back to the manifest.
        if (mainClass == null || mainClass.isBlank()) {
            mainClass = readMainClassFromManifest(jarPath);
            if (mainClass == null) {
                throw new IOException(
                        "no --main-class given and jar has no Main-Class manifest entry: " + jarPath);
            }
        }
        String sha = sha256(jarPath);
        // The path is made absolute and the boot time is taken here, once per launch; bundled is
        // passed through unchanged (main passes false).
        return new AppMetadata(jarPath.toAbsolutePath(), mainClass, sha, Instant.now(), bundled);
    }

    static String readMainClassFromManifest(Path jarPath) throws IOException {
        // try-with-resources closes the jar on the early null return as well.
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                return null;
            }
            Attributes attrs = manifest.getMainAttributes();
            String mainClass = attrs.getValue(Attributes.Name.MAIN_CLASS);
            // A blank Main-Class is treated the same as a missing one, so computeAppMetadata
            // raises its IOException.
            return (mainClass == null || mainClass.isBlank()) ? null : mainClass;
        }
    }

    static String sha256(Path p) throws IOException {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a JDK-mandatory algorithm; this is unreachable on any conforming JVM.
            throw new IllegalStateException("SHA-256 unavailable on this JVM", e);
        }
        // DigestInputStream feeds every byte read into messageDigest, so the loop only has to read
        // to end of stream. Memory stays at the 8 KB buffer whatever the jar size.
        try (var in = Files.newInputStream(p);
                var din = new DigestInputStream(in, messageDigest)) {
            byte[] buf = new byte[8192];
            while (din.read(buf) != -1) {
                // drain
            }
        }
        byte[] digest = messageDigest.digest();
        StringBuilder sb = new StringBuilder(64);
        // %02x formats a Byte as unsigned, so -1 becomes ff and 10 becomes 0a; the 32 digest bytes
        // give 64 characters.
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

}
