/*
 * The transform and analysis CLIs run as a user runs them, in a child JVM, on jars built from the
 * sample classes in this folder's sample package; and the weaving hook in an Equinox framework.
 */
package dev.dortetra.cloudready;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dortetra.cloudready.transform.rt.SessionScope;
import dev.dortetra.cloudready.transform.weaving.WeavingActivator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Every test writes its jars, reports, configs and framework storage under the per-test temporary
 * folder and judges a run only by its exit code and the text it prints: 0 for success, 1 for
 * refused options or a missing file, and 3 and 4 for the analysis findings traced below.
 */
class CliJobsTest {

    /**
     * The CLIs are named rather than referenced, so they are loaded only in the child JVM, from
     * the same class path as the test.
     */
    private static final String TRANSFORM = "dev.dortetra.cloudready.transform.TransformCli";
    private static final String ANALYSIS = "dev.dortetra.cloudready.analysis.SessionAnalysisCli";

    @TempDir
    Path dir;

    /**
     * The exit code of the child JVM and everything it wrote, with standard error merged into
     * standard output.
     */
    record Run(int code, String out) {}

    private static Run run(String main, String... args) throws Exception {
        // The java binary under java.home and the test's own class path give the child the same
        // classes as the test, the CLIs and the compiled sample classes among them.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        // Merging standard error lets one stream be read to its end, so the child cannot block on
        // a full error pipe while the test waits for it.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor runs only after the output has been read to its end.
        return new Run(p.waitFor(), out);
    }

    /** A jar of the named sample classes, with a bundle manifest when {@code bundle} is given ("bsn;version[;header=value]"). */
    private Path sampleJar(String name, String bundle, String... classes) throws IOException {
        Manifest mf = new Manifest();
        // Without Manifest-Version the manifest's main attributes are not written, so the bundle
        // headers below would be lost.
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (bundle != null) {
            // For "sample.lib;1.0.0;Export-Package=sample" this gives the symbolic name
            // "sample.lib", the version "1.0.0" and one extra header from index 2 on.
            String[] bv = bundle.split(";");
            mf.getMainAttributes().putValue("Bundle-SymbolicName", bv[0]);
            mf.getMainAttributes().putValue("Bundle-Version", bv[1]);
            // Only names ending in "app", such as "sample.app", get the sample activator;
            // "sample", "sample.lib" and "sample.user" do not.
            if (bv[0].endsWith("app")) mf.getMainAttributes().putValue("Bundle-Activator", "sample.Activator");
            for (int k = 2; k < bv.length; k++) {
                // The limit of 2 keeps any '=' inside a header's value.
                String[] header = bv[k].split("=", 2);
                mf.getMainAttributes().putValue(header[0], header[1]);
            }
        }
        Path jar = dir.resolve(name);
        // Names such as "in/sample.app_1.0.0.jar" need their subfolder created first.
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf)) {
            for (String c : classes) {
                // Class names are given relative to the sample package, so "use/User" becomes
                // sample/use/User.class and "Activator$Worker" becomes the nested class's file; a
                // name with no compiled class gives a null stream and the copy fails.
                String entry = "sample/" + c + ".class";
                out.putNextEntry(new ZipEntry(entry));
                try (InputStream in = CliJobsTest.class.getClassLoader().getResourceAsStream(entry)) {
                    in.transferTo(out);
                }
            }
        }
        return jar;
    }

    private Path sampleJar() throws IOException {
        // The plain jar has no bundle headers and holds the three classes that Main needs.
        return sampleJar("sample.jar", null, "Counter", "Registry", "Main");
    }

    private static String hitInSession(ClassLoader woven, String... items) throws Exception {
        return hitInSession(woven, "sample.Counter", items);
    }

    /** Calls {@code type}.hit in a new thread bound to a new session of the woven classes' runtime. */
    private static String hitInSession(ClassLoader woven, String type, String[] items) throws Exception {
        // The runtime types are looked up through the woven loader, because in the first test that
        // loader has its own copy of the runtime, distinct from the classes the test itself sees.
        Class<?> handle = woven.loadClass("dev.dortetra.cloudready.transform.rt.SessionHandle");
        Object[][] slots = {null};
        // The proxy keeps the session's slot array: cloudReadySlots called with no arguments
        // (where Proxy passes null) returns the stored array, and called with one array stores it.
        Object session = Proxy.newProxyInstance(woven, new Class<?>[] {handle}, (proxy, m, a) -> switch (m.getName()) {
            case "cloudReadySlots" -> {
                if (a == null) yield slots[0];
                slots[0] = (Object[]) a[0];
                yield null;
            }
            // Identity hashCode and equals keep two sessions apart if they are used as keys; every
            // other method returns null.
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == a[0];
            default -> null;
        });
        Method setCurrent = woven.loadClass("dev.dortetra.cloudready.transform.rt.SessionContext")
                .getMethod("setCurrent", handle);
        Method hit = woven.loadClass(type).getMethod("hit", String.class);
        String[] last = {null};
        Exception[] failure = {null};
        // A fresh thread keeps the session binding off the test thread, and for each run in
        // threadlocal mode it starts with empty thread-local state.
        Thread t = new Thread(() -> {
            try {
                setCurrent.invoke(null, session);
                // Only the result of the last hit is kept; for items "a", "b" that is the second
                // call's string.
                for (String item : items) last[0] = (String) hit.invoke(null, item);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        t.join();
        // A failure inside the thread, such as an InvocationTargetException around an error from
        // hit, is rethrown on the caller's thread.
        if (failure[0] != null) throw failure[0];
        return last[0];
    }

    @Test
    void transformEachIsolationModeGivesWovenJarThatRunsWithTheRuntime() throws Exception {
        Path sample = sampleJar();
        // The folder or jar holding the runtime classes is added to each woven loader so that the
        // rewritten classes can link to the runtime.
        URL runtime = SessionScope.class.getProtectionDomain().getCodeSource().getLocation();
        for (String mode : List.of("slot", "threadlocal", "none")) {
            Path out = dir.resolve(mode + ".jar"), report = dir.resolve(mode + ".txt");
            // The sample jar is also passed as the class path, which the verification step uses.
            Run r = run(TRANSFORM, "--input", sample.toString(), "--output", out.toString(), "--isolation", mode,
                    "--classpath", sample.toString(), "--report", report.toString());
            assertEquals(0, r.code(), r.out());
            assertTrue(Files.readString(report).contains("Verification:      passed"), mode);
            // With the platform loader as parent, sample classes can come only from the woven jar,
            // never from the test's class path.
            try (URLClassLoader woven = new URLClassLoader(new URL[] {out.toUri().toURL(), runtime},
                    ClassLoader.getPlatformClassLoader())) {
                // Counter starts with "nobody" on Java 17 or later and finds no sample.user
                // property, so two hits give count 2 and items [a, b].
                assertEquals("nobody 2 [a, b]", hitInSession(woven, "a", "b"), mode);
                // A second session (and thread) starts from its own statics unless isolation is off.
                assertEquals(mode.equals("none") ? "nobody 3 [a, b, c]" : "nobody 1 [c]", hitInSession(woven, "c"), mode);
            }
        }
        // With --no-verify the report says the verification was skipped.
        Run unverified = run(TRANSFORM, "--input", sample.toString(), "--output", dir.resolve("nv.jar").toString(),
                "--no-verify");
        assertTrue(unverified.out().contains("Verification:      skipped"), unverified.out());
        // "heap" is not one of the isolation modes, so the run is refused with exit code 1.
        assertEquals(1, run(TRANSFORM, "--input", sample.toString(), "--output", "x.jar", "--isolation", "heap").code());
    }

    @Test
    void directoryModeWithConfigGlobsOsgiImportAndVersionSuffix() throws Exception {
        // This jar's name ends in "app", so it also gets Bundle-Activator; Registry appears in
        // both bundles.
        sampleJar("in/sample.app_1.0.0.jar", "sample.app;1.0.0", "Counter", "Registry", "Main", "Activator",
                "Activator$Worker");
        sampleJar("in/sample.lib_2.0.jar", "sample.lib;2.0", "Registry");
        Path config = dir.resolve("weave.yaml");
        // The app jar is matched by globs and the lib jar by globs-global, which is the one that
        // must get no field isolation.
        Files.writeString(config, "input: " + dir.resolve("in") + "\noutput: " + dir.resolve("out")
                + "\nosgi-import: true\nglobs: [sample.app_*.jar]\nglobs-global: [sample.lib_*.jar]\n");
        Run r = run(TRANSFORM, "--config", config.toString(), "--version-suffix", "cloud");
        assertEquals(0, r.code(), r.out());
        try (JarFile app = new JarFile(dir.resolve("out/sample.app_1.0.0.jar").toFile());
                JarFile lib = new JarFile(dir.resolve("out/sample.lib_2.0.jar").toFile())) {
            Attributes main = app.getManifest().getMainAttributes();
            // A three-part version simply gets the suffix appended.
            assertEquals("1.0.0.cloud", main.getValue("Bundle-Version"));
            // A two-segment version is padded, so the suffix stays the qualifier.
            assertEquals("2.0.0.cloud", lib.getManifest().getMainAttributes().getValue("Bundle-Version"));
            assertTrue(main.getValue("Import-Package").contains("dev.dortetra.cloudready.transform.rt"));
            assertEquals("sample.Activator", main.getValue("CloudReady-SessionActivator"));
            // The global bundle gets no field isolation.
            assertFalse(new String(lib.getInputStream(lib.getEntry("sample/Registry.class")).readAllBytes(),
                    StandardCharsets.ISO_8859_1).contains("CloudReady_slotted"));
        }
        // An option both on the command line and in the config is refused.
        assertEquals(1, run(TRANSFORM, "--config", config.toString(), "--output", dir.resolve("o").toString()).code());
        // Without globs a directory run renames each bundle to its suffixed version.
        assertEquals(0, run(TRANSFORM, "--input", dir.resolve("in").toString(), "--output",
                dir.resolve("all").toString(), "--version-suffix", "cloud").code());
        // Here the suffixed and padded versions also appear in the file names, whereas the config
        // run above kept the input names under out.
        assertTrue(Files.exists(dir.resolve("all/sample.app_1.0.0.cloud.jar")));
        assertTrue(Files.exists(dir.resolve("all/sample.lib_2.0.0.cloud.jar")));
    }

    @Test
    void planReportsEachBundleWithoutWritingJars() throws Exception {
        sampleJar("in/sample.app_1.0.0.jar", "sample.app;1.0.0", "Counter", "Registry", "Activator", "Activator$Worker");
        // --plan with only a report target prints findings and writes the report, but no jars.
        Run r = run(TRANSFORM, "--plan", "--input", dir.resolve("in").toString(), "--report", dir.resolve("plan.txt").toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("FIELD      sample.app  sample.Counter.items"), r.out());
        assertTrue(Files.readString(dir.resolve("plan.txt")).contains("SERVICE    sample.app  sample.Registry"));
        // --plan together with --output is refused.
        assertEquals(1, run(TRANSFORM, "--plan", "--input", dir.resolve("in").toString(), "--output", "x").code());
    }

    @Test
    void interferenceReportAndBaselineExitCodes() throws Exception {
        Path sample = sampleJar(), base = dir.resolve("base.txt");
        // With a closed world and isolation on doubt, Counter's call to System.getProperty is
        // marked for isolation.
        Run report = run(ANALYSIS, "--input", sample.toString(), "--closed-world", "--isolate-on-doubt");
        assertEquals(0, report.code(), report.out());
        assertTrue(report.out().contains("ISOLATE call  java.lang.System.getProperty"), report.out());
        // A baseline written from the same jar matches it, so the comparison that follows exits 0.
        assertEquals(0, run(ANALYSIS, "--input", sample.toString(), "--write-baseline", base.toString()).code());
        assertEquals(0, run(ANALYSIS, "--input", sample.toString(), "--baseline", base.toString()).code());
        // Removing the count field's entry from the baseline makes that finding new again, which
        // the analysis reports with exit code 4.
        Files.writeString(base, Files.readString(base).replace("sample.Counter#count", ""));
        Run reopened = run(ANALYSIS, "--input", sample.toString(), "--baseline", base.toString());
        assertEquals(4, reopened.code(), reopened.out());
        // A baseline file that does not exist ends the run with exit code 1.
        assertEquals(1, run(ANALYSIS, "--input", sample.toString(), "--baseline", dir.resolve("none.txt").toString()).code());
    }

    @Test
    void interferenceVerdictsOfArraysHoldersVolatilesAndCollectionsFilledFromEachOther() throws Exception {
        // Holder is a nested class, so its own class file must be packed as well.
        Path tables = sampleJar("tables.jar", null, "Tables", "Tables$Holder");
        // Without --closed-world the analysis runs under its open-world assumptions.
        String open = run(ANALYSIS, "--input", tables.toString()).out();
        // An array passed to a call is handed out; an Object-typed field may hold anything.
        assertTrue(open.contains("REVIEW  field NAMES [Ljava/lang/String;  — array — handed out"), open);
        assertTrue(open.contains("REVIEW  field HOLDER"), open);
        // Filled in <clinit> from two statics that both read BASE: read-only, not flagged.
        assertFalse(open.contains("field ALL"), open);
        String closed = run(ANALYSIS, "--input", tables.toString(), "--closed-world").out();
        // A volatile static is never effectively final, even with no writer.
        assertTrue(closed.contains("ISOLATE field mode Ljava/lang/String;  — non-final static"), closed);
    }

    @Test
    void singletonServiceAndPropagationScans() throws Exception {
        Path app = sampleJar("in/sample.app_1.0.0.jar", "sample.app;1.0.0", "Counter", "Registry", "Activator",
                "Activator$Worker");
        // The analysis is pointed at the folder that holds the bundle, not at the jar.
        String in = app.getParent().toString();
        assertTrue(run(ANALYSIS, "--input", in, "--singletons").out().contains("sample/Registry.instance"));
        assertTrue(run(ANALYSIS, "--input", in, "--services").out().contains("registerService(Registry) in start()"));
        // The glob matches no bundle here, so the Worker thread started by the activator is left
        // uncovered, with exit code 3.
        Run uncovered = run(ANALYSIS, "--input", in, "--propagation", "--globs", "other_*");
        assertEquals(3, uncovered.code(), uncovered.out());
        assertTrue(uncovered.out().contains("UNCOVERED  sample.app_*.jar  sample.Activator$Worker"), uncovered.out());
        assertEquals(0, run(ANALYSIS, "--input", in, "--propagation", "--globs", "sample.app_*").code());
    }

    /** Loads the sample classes from {@code bundle}, everything else from the test's class path. */
    private ClassLoader sampleLoader(Bundle bundle) {
        // Classes outside the sample packages, the runtime among them, come from the test's class
        // path, which is also the copy the framework exports, so the proxy and setCurrent work on
        // the same classes as the woven bundle.
        return new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.startsWith("sample.") ? bundle.loadClass(name) : super.loadClass(name, resolve);
            }
        };
    }

    @Test
    void weavingActivatorWeavesAConfiguredBundleAsItsClassesLoad() throws Exception {
        Path config = dir.resolve("evolve-transform.yaml");
        // Only the bundles named sample and sample.user are configured for weaving; sample.lib is
        // left as it is.
        Files.writeString(config, "globs:\n  - sample\n  - sample.user\n");
        // The framework comes from whichever FrameworkFactory ServiceLoader finds first; its
        // storage stays in the temporary folder, the system bundle exports the runtime package,
        // and the config property tells the weaving activator which file to read.
        Framework osgi = ServiceLoader.load(FrameworkFactory.class).findFirst().orElseThrow().newFramework(Map.of(
                "org.osgi.framework.storage", dir.resolve("osgi").toString(),
                "org.osgi.framework.system.packages.extra", "dev.dortetra.cloudready.transform.rt",
                WeavingActivator.CONFIG_PROPERTY, config.toString()));
        osgi.start();
        try {
            // The activator is started with the system bundle's context before any bundle is
            // installed, so the hook is already in place when the sample classes first load.
            new WeavingActivator().start(osgi.getBundleContext());
            Bundle bundle = osgi.getBundleContext().installBundle(
                    sampleJar("sample_1.0.0.jar", "sample;1.0.0", "Counter").toUri().toString());
            // The bundle is never started: its classes load, and are woven, only when sampleLoader
            // asks for them.
            ClassLoader woven = sampleLoader(bundle);
            assertEquals("nobody 2 [a, b]", hitInSession(woven, "a", "b"));
            assertEquals("nobody 1 [c]", hitInSession(woven, "c"));
            // A woven bundle's access to a static of an unwoven bundle it imports stays shared.
            osgi.getBundleContext().installBundle(sampleJar("sample.lib_1.0.0.jar",
                    "sample.lib;1.0.0;Export-Package=sample", "Shared").toUri().toString());
            Bundle user = osgi.getBundleContext().installBundle(sampleJar("sample.user_1.0.0.jar",
                    "sample.user;1.0.0;Import-Package=sample", "use/User").toUri().toString());
            ClassLoader users = sampleLoader(user);
            // User increments Shared.hits, and sample.lib is not woven, so the second session sees
            // the first one's increment: 1, then 2.
            assertEquals("a 1", hitInSession(users, "sample.use.User", new String[] {"a"}));
            assertEquals("b 2", hitInSession(users, "sample.use.User", new String[] {"b"}));
        } finally {
            osgi.stop();
            // Waiting up to ten seconds for the framework to stop ensures it is no longer running
            // before the temporary folder is removed.
            osgi.waitForStop(10_000);
        }
    }
}
