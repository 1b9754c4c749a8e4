/*
 * Rewrites Java bytecode and OSGi manifests for a jar, an exploded bundle directory, a directory
 * of jars and loose classes, or a single class file, or with --plan only reports what would be
 * done. main merges command-line flags with an optional YAML config and validates them. It then
 * sends each input through transform, which builds a frame-resolving class loader and a fresh
 * transformer pipeline and picks a handler by the shape of the input. The handlers read entries
 * into insertion-ordered maps, run the pipeline, then rebuild the entries through rewritten and
 * zip. One Stats instance collects counts, verification failures and unresolved frame types across
 * every transform call and is rendered once at the end.
 */
package dev.dortetra.cloudready.transform;

import dev.dortetra.cloudready.analysis.AnalysisScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.yaml.snakeyaml.Yaml;

/**
 * Cloud Ready transform: static-field isolation (slot, threadlocal or none) plus session propagation.
 *
 * <pre>
 * TransformCli --input &lt;jar|dir|class&gt; --output &lt;out&gt; [--isolation slot|threadlocal|none]
 *                  [--classpath &lt;dir|jar|paths&gt;] [--report file] [--no-verify] [--osgi-import]
 * TransformCli --plan --input &lt;plugins dir&gt; [--config file]
 * </pre>
 *
 * {@code --classpath} is a single path, a {@code File.pathSeparator}-separated list, or a directory:
 * every jar under that directory is added, and each child directory holding a manifest as an exploded
 * bundle. Pass the product's {@code plugins/} directory when transforming one bundle from it, so frame
 * recomputation sees every sibling bundle's types.
 */
public final class TransformCli {

    /**
     * Top-level keys readConfig accepts; any other key makes it throw. "overrides" is read only
     * through OverrideConfig.of, and every other key matches a command-line option that setOnce
     * merges.
     */
    private static final Set<String> CONFIG_KEYS = Set.of(
            "overrides", "input", "output", "isolation", "osgi-import",
            "globs", "globs-global");

    /** CLI flags vs the config file: each such flag has a same-named config key, and either may set it, not both. */
    public static void main(String[] args) throws Exception {
        // These start as null so setOnce can tell an option absent from the command line apart
        // from one that was given; osgiImport is a Boolean for the same reason.
        String input = null, output = null, configFile = null, reportFile = null;
        String isolation = null, classpath = null;
        String versionSuffix = null;
        List<String> globs = null, globsGlobal = null;
        Boolean osgiImport = null;
        // verify and plan have no config key, so plain booleans with their defaults are enough.
        boolean verify = true, plan = false;
        // Options that take a value read it with args[++i], which also skips that value on the
        // next pass of the loop.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--input"          -> input = args[++i];
                case "--output"         -> output = args[++i];
                case "--config"         -> configFile = args[++i];
                case "--report"         -> reportFile = args[++i];
                case "--isolation"      -> isolation = args[++i];
                case "--classpath"      -> classpath = args[++i];
                case "--no-verify"      -> verify = false;
                case "--osgi-import"    -> osgiImport = true;
                // --version-suffix is not among CONFIG_KEYS, so it can only come from the command
                // line.
                case "--version-suffix" -> versionSuffix = args[++i];
                case "--plan"           -> plan = true;
                case "--globs"          -> globs = splitGlobs(args[++i]);
                case "--globs-global"   -> globsGlobal = splitGlobs(args[++i]);
                // --help prints usage and returns before any config file is read or any input is
                // checked.
                case "--help"           -> { usage(); return; }
                default -> { System.err.println("Unknown option: " + args[i]); usage(); System.exit(1); return; }
            }
        }

        // Without --config the empty map makes every setOnce call resolve to the command-line
        // value or the default.
        Map<String, Object> config = configFile != null ? readConfig(Path.of(configFile)) : Map.of();
        // Built from the whole config map; overrides have no command-line flag.
        OverrideConfig overrides = OverrideConfig.of(config);
        input = setOnce("input", input, config, null);
        output = setOnce("output", output, config, null);
        isolation = setOnce("isolation", isolation, config, "slot");
        osgiImport = setOnce("osgi-import", osgiImport, config, false);
        // Computed before the defaults below fill in, because afterwards globs is never null; for
        // example a config holding "globs: []" still selects the glob branch, which then exits at
        // the empty-list check.
        boolean globsGiven = globs != null || globsGlobal != null
                || config.containsKey("globs") || config.containsKey("globs-global");
        globs = setOnce("globs", globs, config, List.of());
        globsGlobal = setOnce("globs-global", globsGlobal, config, List.of());

        // Checked only after merging, so an isolation value that came from the config file is
        // validated too.
        if (!isolation.equals("slot") && !isolation.equals("threadlocal") && !isolation.equals("none")) {
            System.err.println("Error: isolation must be 'slot', 'threadlocal' or 'none'");
            System.exit(1);
            return;
        }
        // The suffix ends up inside Bundle-Version and inside renamed jar file names, so only a
        // single qualifier token is allowed.
        if (versionSuffix != null && !QUALIFIER_TOKEN.matcher(versionSuffix).matches()) {
            System.err.println("Error: --version-suffix must be an OSGi qualifier token ([A-Za-z0-9_-]+)");
            System.exit(1);
            return;
        }
        // Plan mode is handled before the input/output check because it refuses --output;
        // System.exit is called only for a nonzero code.
        if (plan) {
            int code = runPlan(input, output, overrides, reportFile, globs, globsGlobal);
            if (code != 0) System.exit(code);
            return;
        }
        if (input == null || output == null) {
            System.err.println("Error: input and output are required (--input/--output, or in --config)");
            usage();
            System.exit(1);
            return;
        }

        // stats, manifestEdits and stages are created once and shared by every transform call
        // below, so the summary covers all of the inputs.
        Path in = Path.of(input), out = Path.of(output);
        Stats stats = new Stats(verify);
        ManifestEdits manifestEdits = new ManifestEdits(osgiImport, overrides.noActivatorReplay(), versionSuffix);
        // Collects stage names across calls, de-duplicated and kept in first-seen order.
        LinkedHashSet<String> stages = new LinkedHashSet<>();
        // Without any globs the input is transformed as a whole, and its shape decides the
        // handler.
        if (!globsGiven) {
            transform(in, out, isolation, classpath, overrides, stats, manifestEdits, stages);
        } else {
            // Glob mode was chosen but both lists are empty, so there is nothing to transform.
            if (globs.isEmpty() && globsGlobal.isEmpty()) {
                System.err.println("Error: globs and globs-global name no bundles");
                System.exit(1);
                return;
            }
            // Globs are matched by file name directly inside the input directory.
            if (!Files.isDirectory(in)) {
                System.err.println("Error: globs need --input <bundles dir>");
                System.exit(1);
                return;
            }
            // Frame recomputation also resolves against the output dir and the other input bundles.
            String withOutput = (classpath == null ? "" : classpath + File.pathSeparator)
                    + output + File.pathSeparator + input;
            // Each jar keeps its file name under the output directory. A jar matched by both lists
            // is written twice, and the later isolation-none pass leaves the final file.
            for (Path jar : matching(in, globs))
                transform(jar, out.resolve(jar.getFileName()), isolation, withOutput, overrides, stats, manifestEdits, stages);
            // Global bundles get no field isolation but still pass through the session stages.
            for (Path jar : matching(in, globsGlobal))
                transform(jar, out.resolve(jar.getFileName()), "none", withOutput, overrides, stats, manifestEdits, stages);
        }

        // Rendered after every input is done, because the counts are cumulative.
        String summary = stats.render(String.join(", ", stages), out);
        System.out.println(summary);
        if (reportFile != null) {
            Files.writeString(Path.of(reportFile), summary + "\n");
            System.out.println("Report written to: " + Path.of(reportFile).toAbsolutePath());
        }
        // Exit code 2 signals verification failures only; unresolved frame types are reported but
        // do not change the exit code.
        if (!stats.verifyFailures.isEmpty()) System.exit(2);
    }

    /** A {@code --config} YAML file; its top-level keys must be among {@link #CONFIG_KEYS}. */
    private static Map<String, Object> readConfig(Path file) throws IOException {
        // SnakeYAML loads the document as a map, with one entry per top-level key.
        try (InputStream in = Files.newInputStream(file)) {
            Map<String, Object> config = new Yaml().load(in);
            // An empty YAML document loads as null, which is treated as no configuration at all.
            if (config == null) return Map.of();
            // The error message lists the accepted keys sorted through the TreeSet.
            for (String key : config.keySet())
                if (!CONFIG_KEYS.contains(key))
                    throw new IllegalArgumentException("Unknown key '" + key + "' in " + file
                            + " (expected one of " + new TreeSet<>(CONFIG_KEYS) + ")");
            return config;
        }
    }

    /** The CLI flag if given, else the config key, else the default: an option given both here and in the file is an error. */
    @SuppressWarnings("unchecked")
    private static <T> T setOnce(String key, T fromCli, Map<String, Object> config, T fallback) {
        // A key present with a YAML null value counts as absent.
        T fromConfig = (T) config.get(key);
        // Example: --isolation slot on the command line together with "isolation: none" in the
        // file throws; if neither gives a value, "slot" is used.
        if (fromCli != null && fromConfig != null)
            throw new IllegalArgumentException("'" + key + "' is set both by --" + key + " and in the --config file");
        return fromCli != null ? fromCli : fromConfig != null ? fromConfig : fallback;
    }

    /** Jars directly under {@code dir} matching each glob, sorted per glob. A glob matching nothing is a warning, not an error. */
    private static Set<Path> matching(Path dir, List<String> globs) throws IOException {
        // Insertion order keeps each glob's sorted matches after those of earlier globs and drops
        // a path already matched by an earlier glob in the same list.
        Set<Path> jars = new LinkedHashSet<>();
        for (String glob : globs) {
            List<Path> matched = new ArrayList<>();
            // The directory stream is not recursive, and the glob alone decides which names match.
            try (var stream = Files.newDirectoryStream(dir, glob)) {
                stream.forEach(matched::add);
            }
            // An empty match only warns, so a stale glob does not stop the other bundles from
            // being transformed.
            if (matched.isEmpty()) System.err.println("WARN no jar matched glob '" + glob + "' in " + dir);
            matched.stream().sorted().forEach(jars::add);
        }
        return jars;
    }

    /**
     * Transform {@code in} to {@code out}. A jar's nested jars are copied to a temp dir and put
     * first on the frame-recomputation classpath.
     */
    private static void transform(Path in, Path out, String isolation, String classpath, OverrideConfig overrides,
                                  Stats stats, ManifestEdits manifestEdits, Set<String> stages) throws IOException {
        // Only a path whose string ends in ".jar" is read as a zip; anything else goes to the
        // directory or class-file handlers.
        boolean jar = in.toString().endsWith(".jar");
        // Entries are read once and reused both to extract the nested jars and to transform the
        // jar.
        LinkedHashMap<String, byte[]> jarEntries = jar ? readZipEntries(in) : null;
        Path nestedCopies = jar ? copyNestedJars(jarEntries) : null;
        try {
            // Example: nested copies in /tmp/cloudready-nested1 with classpath "a.jar" give
            // "/tmp/cloudready-nested1" + pathSeparator + "a.jar"; addJarUrls then expands that
            // temp directory into its jar files.
            String frameClasspath = nestedCopies == null ? classpath
                    : nestedCopies + (classpath == null || classpath.isBlank()
                            ? "" : File.pathSeparator + classpath);
            transform(in, jarEntries, out, isolation, frameClasspath, overrides, stats, manifestEdits, stages);
        } finally {
            // The extracted copies are removed even when the transform throws; deleteTree accepts
            // null when there were no nested jars.
            deleteTree(nestedCopies);
        }
    }

    private static void transform(Path in, LinkedHashMap<String, byte[]> jarEntries, Path out, String isolation,
            String classpath, OverrideConfig overrides, Stats stats, ManifestEdits manifestEdits,
            Set<String> stages) throws IOException {
        // The loader is built per input, so the frame types it can resolve depend on this input
        // and its classpath.
        ClassLoader loader = classLoaderFor(in, classpath);
        // The default branch covers "slot", since main has already rejected any other value.
        FieldIsolationTransformer fields = switch (isolation) {
            case "threadlocal" -> new StaticFieldClassTransformer(loader, overrides);
            case "none" -> new NoFieldIsolationTransformer();
            default -> new SlotFieldClassTransformer(loader, overrides);
        };
        // Every input gets fresh transformers. The field stage is also kept as fields so its
        // isolation counts can be read after prepare or run.
        var pipeline = new TransformPipeline(List.of(
                fields,
                new SessionCacheClassTransformer(loader, overrides),
                new SessionPropagationClassTransformer(loader),
                new ThreadSessionPropagationClassTransformer(loader),
                new JobSessionPropagationClassTransformer(loader)
        ));
        // The shared set only adds stage names it has not seen before.
        pipeline.transformers().forEach(t -> stages.add(t.name()));
        // A directory holding META-INF/MANIFEST.MF is treated as one exploded bundle rather than
        // as a directory of jars; only a path that is not a directory falls through to the
        // single-class handler.
        if (jarEntries != null)
            transformJar(jarEntries, out, pipeline, fields, stats, manifestEdits);
        else if (Files.isRegularFile(in.resolve(MANIFEST)))
            transformBundleDir(in, out, pipeline, fields, stats, manifestEdits);
        else if (Files.isDirectory(in))
            transformDir(in, out, pipeline, fields, stats, manifestEdits);
        else
            transformSingleClass(in, out, pipeline, fields, stats);
        // Only a FrameClassLoader records unresolved types, so the fallback loader adds nothing
        // here. Merge counts are summed per type across inputs, then the loader's jars are closed.
        if (loader instanceof FrameClassLoader frames) {
            frames.unresolved().forEach((type, merges) ->
                    stats.unresolvedFrameTypes.merge(type, merges, Integer::sum));
            frames.close();
        }
    }

    /** {@code --plan}: no transform, just the report ({@link TransformPlanner}) on stdout and {@code --report}. */
    private static int runPlan(String input, String output, OverrideConfig overrides, String reportFile,
                               List<String> globs, List<String> globsGlobal)
            throws IOException {
        // Plan mode needs a directory of plugins to analyse as one unit.
        if (input == null || !Files.isDirectory(Path.of(input))) {
            System.err.println("Error: --plan needs --input <plugins dir>");
            return 1;
        }
        // Plan mode writes nothing but the report, so an output path is rejected.
        if (output != null) {
            System.err.println("Error: --plan writes no jars; drop --output");
            return 1;
        }
        // Globs and overrides are passed along so the plan can compare against them.
        TransformPlan plan = TransformPlanner.plan(Path.of(input), overrides, globs, globsGlobal, AnalysisScope.CLOSED_WORLD);
        String text = TransformPlanFormatter.toText(plan);
        System.out.print(text);
        if (reportFile != null) {
            // Unlike the transform summary in main, the plan report creates its parent directories
            // first.
            createParent(Path.of(reportFile));
            Files.writeString(Path.of(reportFile), text);
            System.out.println("Report written to: " + Path.of(reportFile).toAbsolutePath());
        }
        return 0;
    }

    /** A CLI glob list: space- or comma-separated, blank parts dropped. */
    private static List<String> splitGlobs(String value) {
        // Example: "a*.jar, b*.jar c.jar" gives [a*.jar, b*.jar, c.jar]; a leading separator
        // produces an empty first part, which the filter drops.
        return Arrays.stream(value.split("[,\\s]+")).filter(t -> !t.isBlank()).toList();
    }

    /** The manifest transformations applied alongside the bytecode. */
    record ManifestEdits(boolean osgiImport, Set<String> noReplay, String versionSuffix) {
        /**
         * noReplay is left out because it only matters when osgiImport adds the activator header.
         */
        boolean any() { return osgiImport || versionSuffix != null; }
    }

    /**
     * Used for nested jars, so their manifests are copied unchanged even when the outer bundle's
     * manifest is edited.
     */
    private static final ManifestEdits NO_MANIFEST_EDITS = new ManifestEdits(false, Set.of(), null);

    /** A bundle's manifest inside its jar, and on disk in an exploded dir. */
    static final String MANIFEST = "META-INF/MANIFEST.MF";

    /**
     * The entries were already read by the outer transform, and the output is always a newly built
     * zip.
     */
    private static void transformJar(LinkedHashMap<String, byte[]> entries, Path out, TransformPipeline pipeline,
                                     FieldIsolationTransformer fields, Stats stats, ManifestEdits edits) throws IOException {
        LinkedHashMap<String, byte[]> written = transformBundle(entries, pipeline, fields, stats, edits);
        createParent(out);
        Files.write(out, zip(written));
    }

    /** An exploded bundle: its dir holds the manifest itself, and the manifest's Bundle-ClassPath entries are nested jars. */
    private static void transformBundleDir(Path in, Path out, TransformPipeline pipeline,
                                           FieldIsolationTransformer fields, Stats stats, ManifestEdits edits)
            throws IOException {
        // Files are collected into the same name-to-bytes shape a jar produces, so transformBundle
        // and rewritten handle both alike.
        LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
        try (var walk = Files.walk(in)) {
            // Sorting makes the entry order, and therefore the output order, deterministic.
            for (Path p : walk.sorted().toList()) {
                if (p.equals(in)) continue;
                // Names are normalised to "/" so they match zip entry names such as
                // META-INF/MANIFEST.MF.
                String name = in.relativize(p).toString().replace(File.separatorChar, '/');
                // Directories are stored as "name/" with empty bytes, matching how readZipEntries
                // marks zip directory entries.
                if (Files.isDirectory(p)) entries.put(name + "/", new byte[0]);
                else entries.put(name, Files.readAllBytes(p));
            }
        }
        // Entries dropped by rewritten, such as signature files, are simply not written into the
        // output directory.
        for (Map.Entry<String, byte[]> e : transformBundle(entries, pipeline, fields, stats, edits).entrySet()) {
            Path target = out.resolve(e.getKey());
            if (e.getKey().endsWith("/")) Files.createDirectories(target);
            else { createParent(target); Files.write(target, e.getValue()); }
        }
    }

    /**
     * Transformed bundle entries. With nested jars the bundle is one {@link TransformPipeline#prepare}
     * unit: own classes and every nested jar's classes.
     */
    static LinkedHashMap<String, byte[]> transformBundle(LinkedHashMap<String, byte[]> entries,
            TransformPipeline pipeline, FieldIsolationTransformer fields, Stats stats, ManifestEdits edits)
            throws IOException {
        // Root classes are keyed by internal name, for example "com/x/Foo" for "com/x/Foo.class".
        Map<String, byte[]> rootClasses = classesOf(entries);
        List<String> nested = nestedJars(entries);
        // Without nested jars a single process call prepares, transforms, counts and verifies the
        // whole bundle.
        if (nested.isEmpty()) {
            Map<String, byte[]> transformed = process(pipeline, fields, rootClasses, stats);
            // The transformed classes serve both as replacements for the class entries and as the
            // class set searched for the bundle's activator.
            return rewritten(entries, transformed, Map.of(), transformed, edits);
        }
        // Nested jar bytes are unzipped into their own entry maps. For a class name found in
        // several places, the last put into allClasses wins.
        LinkedHashMap<String, LinkedHashMap<String, byte[]>> nestedEntries = new LinkedHashMap<>();
        Map<String, byte[]> allClasses = new LinkedHashMap<>(rootClasses);
        for (String name : nested) {
            LinkedHashMap<String, byte[]> inner = readZipEntries(entries.get(name));
            nestedEntries.put(name, inner);
            allClasses.putAll(classesOf(inner));
        }
        // prepare runs once over the root and nested classes together, and transformOnly then runs
        // per part. The isolation counts are therefore read once here rather than in process.
        pipeline.prepare(allClasses);
        stats.isolatedClasses += fields.isolatedClassCount();
        stats.isolatedFields += fields.isolatedFieldCount();
        Map<String, byte[]> rootOut = transformPrepared(pipeline, rootClasses, stats);
        Map<String, byte[]> allOut = new LinkedHashMap<>(rootOut);
        Map<String, byte[]> nestedOut = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, byte[]>> e : nestedEntries.entrySet()) {
            // Each nested jar is rewritten and re-zipped, without manifest edits. nestedOut, keyed
            // by entry name, makes rewritten swap those bytes into the root bundle.
            Map<String, byte[]> out = transformPrepared(pipeline, classesOf(e.getValue()), stats);
            allOut.putAll(out);
            nestedOut.put(e.getKey(), zip(rewritten(e.getValue(), out, Map.of(), out, NO_MANIFEST_EDITS)));
        }
        // allOut is passed as the bundle's classes, so an activator class that lives in a nested
        // jar is still found.
        return rewritten(entries, rootOut, nestedOut, allOut, edits);
    }

    /** Nested jars named by the manifest's Bundle-ClassPath that this bundle contains. {@code .} (the bundle root) is skipped. */
    static List<String> nestedJars(Map<String, byte[]> entries) throws IOException {
        // No manifest or no Bundle-ClassPath header means the bundle has no nested jars.
        byte[] manifest = entries.get(MANIFEST);
        if (manifest == null) return List.of();
        String header = new Manifest(new ByteArrayInputStream(manifest))
                .getMainAttributes().getValue("Bundle-ClassPath");
        if (header == null) return List.of();
        List<String> jars = new ArrayList<>();
        // Example: ".,lib/a.jar;x=y, /lib/b.jar, missing.jar" skips ".", keeps lib/a.jar, keeps
        // lib/b.jar if that entry exists once its leading slash is removed, and warns about
        // missing.jar.
        for (String clause : header.split(",")) {
            String name = clause.split(";", 2)[0].trim();
            while (name.startsWith("/")) name = name.substring(1);
            if (name.isEmpty() || name.equals(".")) continue;
            // A clause that names a directory, or a jar this bundle does not contain, is only
            // warned about and left as it is.
            if (name.endsWith(".jar") && entries.containsKey(name)) jars.add(name);
            else System.err.println("WARN Bundle-ClassPath entry '" + name + "' is not transformed");
        }
        return jars;
    }

    /**
     * The nested jars of a jar extracted to a temp dir, one file each, prefixed by position so nested
     * jars with the same file name stay distinct. {@code null} when the jar nests nothing.
     */
    private static Path copyNestedJars(Map<String, byte[]> entries) throws IOException {
        // The same nestedJars rule as transformBundle decides which entries are extracted.
        List<String> nested = nestedJars(entries);
        if (nested.isEmpty()) return null;
        // The caller owns this directory and deletes it through deleteTree.
        Path dir = Files.createTempDirectory("cloudready-nested");
        int i = 0;
        // Example: lib/a.jar and ext/a.jar become 0-a.jar and 1-a.jar, so neither copy overwrites
        // the other.
        for (String name : nested)
            Files.write(dir.resolve(i++ + "-" + Path.of(name).getFileName()), entries.get(name));
        return dir;
    }

    private static void deleteTree(Path dir) throws IOException {
        // A null argument means nothing was extracted, so there is nothing to delete.
        if (dir == null || !Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Zip entries in archive order (insertion-ordered); directory entries keep an empty-byte marker. */
    static LinkedHashMap<String, byte[]> readZipEntries(Path jar) throws IOException {
        // Reads the whole file into memory and parses it with the byte-array overload.
        return readZipEntries(Files.readAllBytes(jar));
    }

    static LinkedHashMap<String, byte[]> readZipEntries(byte[] jar) throws IOException {
        LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(jar))) {
            ZipEntry e;
            // A repeated entry name replaces the earlier bytes but keeps the earlier position, as
            // LinkedHashMap does on re-insertion.
            while ((e = zis.getNextEntry()) != null)
                entries.put(e.getName(), e.isDirectory() ? new byte[0] : zis.readAllBytes());
        }
        return entries;
    }

    /** Internal class name -> bytes for the .class entries of a bundle. */
    static Map<String, byte[]> classesOf(Map<String, byte[]> zipEntries) {
        // Only names ending in ".class" are kept, with that suffix removed to form the key.
        Map<String, byte[]> classes = new LinkedHashMap<>();
        zipEntries.forEach((name, bytes) -> {
            if (name.endsWith(".class")) classes.put(strip(name), bytes);
        });
        return classes;
    }

    /**
     * JAR signing artifacts (META-INF/ {name}.SF/.RSA/.DSA/.EC): the jars are re-emitted unsigned,
     * so these must not be carried —
     * they would claim a signature over entries whose bytes have just changed.
     */
    private static boolean isJarSignature(String entryName) {
        // The META-INF prefix check is case-sensitive, while the extension check is upper-cased.
        if (!entryName.startsWith("META-INF/")) return false;
        String name = entryName.substring("META-INF/".length()).toUpperCase(Locale.ROOT);
        // Only files directly inside META-INF count; for example META-INF/FOO.sf matches and
        // META-INF/sub/FOO.SF does not.
        return name.indexOf('/') < 0 && (name.endsWith(".SF")
                || name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"));
    }

    private static void writeJar(Map<String, byte[]> entries, Map<String, byte[]> transformedClasses, Path out,
                                 ManifestEdits edits) throws IOException {
        // Used for the jars of a directory input; with no nested-jar map, any nested jars they
        // hold are copied unchanged.
        createParent(out);
        Files.write(out, zip(rewritten(entries, transformedClasses, Map.of(), transformedClasses, edits)));
    }

    /** Entries with transformed .class bytes, nested jars swapped, {@code edits} applied, signature files dropped. */
    private static LinkedHashMap<String, byte[]> rewritten(Map<String, byte[]> entries,
                                                           Map<String, byte[]> transformedClasses,
                                                           Map<String, byte[]> nestedJars,
                                                           Map<String, byte[]> bundleClasses,
                                                           ManifestEdits edits) throws IOException {
        // Output keeps the input entry order, minus signature files.
        LinkedHashMap<String, byte[]> result = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            if (isJarSignature(e.getKey())) continue;
            byte[] b;
            // transformedClasses must hold every class entry's internal name, because the
            // looked-up bytes are written as they are.
            if (e.getKey().endsWith(".class"))
                b = transformedClasses.get(strip(e.getKey()));
            else if (nestedJars.containsKey(e.getKey()))
                b = nestedJars.get(e.getKey());
            else if (edits.any() && MANIFEST.equals(e.getKey())) {
                b = e.getValue();
                // The version suffix is applied before the import and activator edits, and each
                // step works on the previous step's bytes.
                if (edits.versionSuffix() != null) b = withVersionSuffix(b, edits.versionSuffix());
                // The activator check uses bundleClasses, so classes from nested jars count as
                // well.
                if (edits.osgiImport()) b = withSessionActivator(withRuntimeImport(b), bundleClasses, edits.noReplay());
            } else b = e.getValue();
            result.put(e.getKey(), b);
        }
        return result;
    }

    /**
     * Entries are written in map order, and a name ending in "/" with empty bytes becomes a zip
     * directory entry.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A usable OSGi qualifier token ({@code cloud}, {@code sfo-1}) for {@code --version-suffix}. */
    private static final Pattern QUALIFIER_TOKEN =
            Pattern.compile("[A-Za-z0-9_-]+");

    /** The {@code --version-suffix} transformation: {@code <v>.<token>} for a {@code Bundle-Version} of up to 3 segments, else {@code <v>-<token>}. */
    static byte[] withVersionSuffix(byte[] manifestBytes, String suffix) throws IOException {
        // The manifest is parsed, edited through its main attributes and written out again by
        // Manifest.write.
        Manifest mf = new Manifest(new ByteArrayInputStream(manifestBytes));
        Attributes main = mf.getMainAttributes();
        String version = main.getValue("Bundle-Version");
        // Manifests without Bundle-SymbolicName, or with an empty Bundle-Version, are returned as
        // the same bytes.
        if (main.getValue("Bundle-SymbolicName") == null || version == null || version.isBlank())
            return manifestBytes;
        main.putValue("Bundle-Version", suffixVersion(version.trim(), suffix));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        mf.write(bo);
        return bo.toByteArray();
    }

    /** {@code 4.10.2} → {@code 4.10.2.cloud}; {@code 4.10} → {@code 4.10.0.cloud}; {@code 4.10.2.sfo-1} → {@code 4.10.2.sfo-1-cloud}. */
    static String suffixVersion(String version, String suffix) {
        // The -1 limit keeps empty trailing parts in the count. Example: "4.10.2" has 3 segments
        // and becomes "4.10.2.cloud"; "4.10.2.v1" has 4 and becomes "4.10.2.v1-cloud", extending
        // the existing qualifier; "4.10" is padded to "4.10.0.cloud", so the suffix stays the
        // qualifier and never lands in the numeric micro position.
        int segments = version.split("\\.", -1).length;
        return segments > 3 ? version + "-" + suffix : version + ".0".repeat(3 - segments) + "." + suffix;
    }

    /**
     * A jar named {@code <bsn>_<Bundle-Version>.jar} is renamed to carry the suffixed version too;
     * any other name is kept.
     */
    static Path suffixedJarPath(Path target, Map<String, byte[]> entries, String suffix) throws IOException {
        // A jar without a manifest keeps its path.
        byte[] manifest = entries.get(MANIFEST);
        if (manifest == null) return target;
        Attributes main = new Manifest(new ByteArrayInputStream(manifest)).getMainAttributes();
        String version = main.getValue("Bundle-Version");
        if (main.getValue("Bundle-SymbolicName") == null || version == null || version.isBlank())
            return target;
        // Example: "org.foo_1.2.3.v1.jar" with Bundle-Version 1.2.3.v1 and suffix cloud becomes
        // "org.foo_1.2.3.v1-cloud.jar".
        String name = target.getFileName().toString(), tail = "_" + version.trim() + ".jar";
        // The tail must match the trimmed manifest version exactly, so a name carrying any other
        // version is kept.
        if (!name.endsWith(tail)) return target; // not the conventional name; leave it.
        String renamed = name.substring(0, name.length() - tail.length()) + "_"
                + suffixVersion(version.trim(), suffix) + ".jar";
        return target.resolveSibling(renamed);
    }

    /**
     * True when the class carries slot-isolated static state of its own: it declares the
     * {@code CloudReady_init} marker method and its own slotted keys are not all class-init keys.
     */
    static boolean declaresIsolatedField(byte[] classBytes) {
        // A one-element array works as a mutable flag that the anonymous visitor can set.
        boolean[] found = {false};
        new ClassReader(classBytes).accept(
                new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name,
                            String descriptor, String signature, String[] exceptions) {
                        // Returning null skips the method bodies; only the method names are
                        // needed, as the SKIP flags also reflect.
                        if (StaticFieldSlotTransformer.INIT.equals(name)) found[0] = true;
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // Without the marker method the class was not slot-transformed, so there is nothing to
        // replay.
        if (!found[0]) return false;
        // A class whose own slotted keys are all class-init keys carries no state of its own.
        var ownSlots = StaticFieldSlotTransformer.ownSlottedKeys(classBytes);
        // A marker with no own slotted keys still counts as isolated. Example: only
        // "a/B.CloudReady$classInit" gives false, while any other key gives true.
        return ownSlots.isEmpty() || !ownSlots.stream()
                .allMatch(key -> key.endsWith(".CloudReady$classInit"));
    }

    /**
     * The activator marker for {@code --osgi-import} bundles:
     * adds {@code CloudReady-SessionActivator: <Bundle-Activator>} when a bundle carries both a
     * {@code Bundle-Activator} and its own slot-isolated statics.
     */
    static byte[] withSessionActivator(byte[] manifestBytes, Map<String, byte[]> transformedClasses)
            throws IOException {
        // Same as the overload below with an empty noReplay set, so no activator is excluded by
        // name.
        return withSessionActivator(manifestBytes, transformedClasses, Set.of());
    }

    /** As above, but leaves the activator out when its name is in {@code noReplay}. */
    static byte[] withSessionActivator(byte[] manifestBytes, Map<String, byte[]> transformedClasses,
                                       Set<String> noReplay) throws IOException {
        Manifest mf = new Manifest(new ByteArrayInputStream(manifestBytes));
        Attributes main = mf.getMainAttributes();
        String activator = main.getValue("Bundle-Activator");
        // An existing CloudReady-SessionActivator header is left alone, so running the edit a
        // second time changes nothing.
        if (activator == null || activator.isBlank()
                || main.getValue(SESSION_ACTIVATOR_HEADER) != null) return manifestBytes;
        // Example: "com.x.Activator;foo=bar" becomes "com.x.Activator".
        activator = activator.trim().split(";", 2)[0].trim(); // drop any header parameters
        if (noReplay.contains(activator)) return manifestBytes;
        // The dotted class name is turned into the internal-name key used by the class maps, for
        // example "com/x/Activator".
        byte[] activatorClass = transformedClasses.get(activator.replace('.', '/'));
        // The header is added only when the activator class is in this bundle and holds
        // slot-isolated state of its own.
        if (activatorClass == null || !declaresIsolatedField(activatorClass)) return manifestBytes;
        main.putValue(SESSION_ACTIVATOR_HEADER, activator);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        mf.write(bo);
        return bo.toByteArray();
    }

    /** Header carrying the bundle's session activator class. */
    static final String SESSION_ACTIVATOR_HEADER = "CloudReady-SessionActivator";

    /** The {@code --osgi-import} transformation; manifest bytes with the shim package added to {@code Import-Package}, or unchanged. */
    static byte[] withRuntimeImport(byte[] manifestBytes) throws IOException {
        Manifest mf = new Manifest(new ByteArrayInputStream(manifestBytes));
        Attributes main = mf.getMainAttributes();
        // Only OSGi bundles, meaning those with a Bundle-SymbolicName, get the import.
        if (main.getValue("Bundle-SymbolicName") == null) return manifestBytes;
        String existing = main.getValue("Import-Package");
        // A missing or blank Import-Package becomes just the shim package.
        if (existing == null || existing.isBlank()) {
            main.putValue("Import-Package", RUNTIME_SHIM_PACKAGE);
        } else {
            // Returning the original bytes means an already-wired bundle's manifest stays
            // byte-for-byte the same.
            if (importsShimPackage(existing)) return manifestBytes;
            // The shim package is appended as the last clause, with no version range.
            main.putValue("Import-Package", existing + "," + RUNTIME_SHIM_PACKAGE);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        mf.write(bo);
        return bo.toByteArray();
    }

    /** The runtime shim's package, imported by every {@code --osgi-import} bundle so it resolves to whatever provides it. */
    static final String RUNTIME_SHIM_PACKAGE = "dev.dortetra.cloudready.transform.rt";

    /** True if an {@code Import-Package} value already imports {@link #RUNTIME_SHIM_PACKAGE} (clause parameters ignored). */
    private static boolean importsShimPackage(String importHeader) {
        // Example: "org.a;version=1, dev.dortetra.cloudready.transform.rt;resolution:=optional"
        // returns true.
        for (String clause : importHeader.split(","))
            if (clause.split(";", 2)[0].trim().equals(RUNTIME_SHIM_PACKAGE)) return true;
        return false;
    }

    private static void transformDir(Path in, Path out, TransformPipeline pipeline, FieldIsolationTransformer fields,
                                     Stats stats, ManifestEdits edits) throws IOException {
        // Prepare once over every class of the directory (see TransformPipeline.prepare), then transform
        // each jar and the loose classes.
        DirInput dir = listDir(in);
        // Jars and loose classes both come from a single recursive walk.
        List<Path> jars = dir.jars();
        Map<String, byte[]> looseClasses = dir.looseClasses();
        Map<Path, LinkedHashMap<String, byte[]>> jarEntries = new LinkedHashMap<>();
        Map<Path, Map<String, byte[]>> jarClasses = new LinkedHashMap<>();
        // Keyed by internal name, so a class present in two jars takes the later jar's bytes for
        // prepare.
        Map<String, byte[]> allClasses = new LinkedHashMap<>(looseClasses);
        for (Path jar : jars) {
            LinkedHashMap<String, byte[]> entries = readZipEntries(jar);
            jarEntries.put(jar, entries);
            Map<String, byte[]> classes = classesOf(entries);
            jarClasses.put(jar, classes);
            allClasses.putAll(classes);
        }
        // The isolation counts are read once, after prepare, and transformPrepared does not add to
        // them.
        pipeline.prepare(allClasses);
        stats.isolatedClasses += fields.isolatedClassCount();
        stats.isolatedFields += fields.isolatedFieldCount();

        for (Path jar : jars) {
            Map<String, byte[]> transformed = transformPrepared(pipeline, jarClasses.get(jar), stats);
            // Output mirrors each jar's path relative to the input directory.
            Path target = out.resolve(in.relativize(jar));
            // Only with a version suffix is the jar renamed, and only when it has the conventional
            // name.
            if (edits.versionSuffix() != null)
                target = suffixedJarPath(target, jarEntries.get(jar), edits.versionSuffix());
            writeJar(jarEntries.get(jar), transformed, target, edits);
        }
        // Loose classes are written to out/<internal name>.class, which is their relative path
        // under the input directory.
        if (!looseClasses.isEmpty()) {
            Map<String, byte[]> transformed = transformPrepared(pipeline, looseClasses, stats);
            for (Map.Entry<String, byte[]> e : transformed.entrySet()) {
                Path o = out.resolve(e.getKey() + ".class");
                Files.createDirectories(o.getParent());
                Files.write(o, e.getValue());
            }
        }
    }

    /** Jars of a directory and its loose .class entries: internal names mapped to bytes. */
    record DirInput(List<Path> jars, Map<String, byte[]> looseClasses) {}

    /** Walks a directory once: {@code .jar} files and loose class entries by internal name. */
    static DirInput listDir(Path in) throws IOException {
        // Walks recursively and in sorted order, so a jar at any depth is treated as a jar of this
        // directory.
        List<Path> jars = new ArrayList<>();
        Map<String, byte[]> looseClasses = new LinkedHashMap<>();
        try (var stream = Files.walk(in)) {
            for (Path p : stream.filter(Files::isRegularFile).sorted().toList()) {
                String n = p.getFileName().toString();
                if (n.endsWith(".jar")) { jars.add(p); continue; }
                // The key is the path relative to the input, which equals the internal name only
                // when the input directory is the class root.
                if (n.endsWith(".class"))
                    looseClasses.put(strip(in.relativize(p).toString().replace(File.separatorChar, '/')),
                            Files.readAllBytes(p));
            }
        }
        return new DirInput(jars, looseClasses);
    }

    private static void transformSingleClass(Path in, Path out, TransformPipeline pipeline,
                                             FieldIsolationTransformer fields, Stats stats) throws IOException {
        byte[] bytes = Files.readAllBytes(in);
        // The internal name comes from the class bytes, not the file name, and is the key the
        // pipeline output is looked up by.
        String internal = new ClassReader(bytes).getClassName();
        Map<String, byte[]> transformed = process(pipeline, fields, Map.of(internal, bytes), stats);
        createParent(out);
        // Written to exactly the given output path, whatever the class is named.
        Files.write(out, transformed.get(internal));
    }

    private static Map<String, byte[]> process(TransformPipeline pipeline, FieldIsolationTransformer fields,
                                               Map<String, byte[]> classes, Stats stats) {
        // pipeline.run covers both prepare and transform for this one set of classes.
        Map<String, byte[]> out = pipeline.run(classes);
        stats.classes += classes.size();
        stats.isolatedClasses += fields.isolatedClassCount();
        stats.isolatedFields += fields.isolatedFieldCount();
        // Every output class is verified, and each failure is recorded as "name — error", which
        // later gives exit code 2.
        if (stats.verify)
            for (Map.Entry<String, byte[]> e : out.entrySet()) {
                TransformVerifier.VerifyResult vr = TransformVerifier.verifyClass(e.getKey(), e.getValue());
                if (!vr.valid()) stats.verifyFailures.add(e.getKey() + " — " + vr.error());
            }
        return out;
    }

    /** Transforms {@code classes} whose prepare hook already ran ({@link TransformPipeline#transformOnly}); verifies like {@link #process}. */
    private static Map<String, byte[]> transformPrepared(TransformPipeline pipeline, Map<String, byte[]> classes,
            Stats stats) {
        // The isolation counts are left to the caller, which reads them once after prepare.
        Map<String, byte[]> out = pipeline.transformOnly(classes);
        stats.classes += classes.size();
        if (stats.verify)
            for (Map.Entry<String, byte[]> e : out.entrySet()) {
                TransformVerifier.VerifyResult vr = TransformVerifier.verifyClass(e.getKey(), e.getValue());
                if (!vr.valid()) stats.verifyFailures.add(e.getKey() + " — " + vr.error());
            }
        return out;
    }

    /**
     * A loader handing frame recomputation ({@link FrameClassLoader}) the types to resolve against:
     * what the input contributes (see {@link #addJarUrls}) and the input itself, then each
     * {@code extraClasspath} entry. Falls back to this class's loader on an I/O error, which is
     * reported on stderr.
     */
    static ClassLoader classLoaderFor(Path input, String extraClasspath) {
        // URL order is the input's contributions, then the input itself, then each classpath
        // entry; the LinkedHashSet keeps the first position of a repeated URL.
        try {
            LinkedHashSet<URL> urls = new LinkedHashSet<>();
            addJarUrls(input, urls);
            urls.add(input.toUri().toURL());
            if (extraClasspath != null && !extraClasspath.isBlank())
                for (String entry : extraClasspath.split(Pattern.quote(File.pathSeparator)))
                    if (!entry.isBlank()) addJarUrls(Path.of(entry.trim()), urls);
            return new FrameClassLoader(urls.toArray(new URL[0]), TransformCli.class.getClassLoader());
        } catch (IOException e) {
            System.err.println("Warning: classpath of " + input + " not read, frame types resolve only"
                    + " against the tool's own classes: " + e);
            return TransformCli.class.getClassLoader();
        }
    }

    /** What a path contributes as classloader URLs: itself for a jar; for a dir, each child dir holding a manifest (an exploded bundle) and every jar under it; nothing otherwise. */
    private static void addJarUrls(Path path, Collection<URL> urls) throws IOException {
        // Example: plugins/ with a.jar and an exploded bundle b/ holding b/lib/c.jar adds b/ as a
        // class root, then a.jar and b/lib/c.jar.
        if (Files.isDirectory(path)) {
            try (var children = Files.list(path)) {
                // Only direct children that hold a manifest become class roots.
                for (Path child : children.filter(c -> Files.isRegularFile(c.resolve(MANIFEST))).toList())
                    urls.add(child.toUri().toURL());
            }
            // Jars are found at any depth, including jars inside exploded bundles.
            try (var stream = Files.walk(path)) {
                for (Path p : stream.filter(Files::isRegularFile)
                        .filter(file -> file.getFileName().toString().endsWith(".jar")).toList())
                    urls.add(p.toUri().toURL());
            }
        } else if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar")) {
            urls.add(path.toUri().toURL());
        }
    }

    private static String strip(String classEntryName) {
        // Precondition: the name ends in ".class"; for example "com/x/Foo.class" becomes
        // "com/x/Foo".
        return classEntryName.substring(0, classEntryName.length() - ".class".length());
    }

    private static void createParent(Path p) throws IOException {
        // Making the path absolute gives a bare file name such as "out.jar" a parent, the working
        // directory, instead of null.
        Path parent = p.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
    }

    private static void usage() {
        // Printed for --help and when an option is unknown or the input or output is missing.
        System.out.println("""
Cloud Ready transform (static-field isolation + session propagation)

Usage:
  --input <jar | dir | .class>   input to transform (required, here or in --config)
  --output <path>                output jar/dir/.class (required, here or in --config;
                                 not with --plan)
  --config < file>                the transform config (YAML). Its keys: overrides
                                 (share/transform/skip…), and input, output, isolation,
                                 osgi-import, globs, globs-global — the options of the
                                 same name.
                                 An option given both here and in the file is an error
  --globs <patterns>             jar globs (space- or comma-separated; a list in the
                                 config), relative to --input <bundles dir>: only the
                                 matching jars are transformed, one by one, into
                                 --output <dir>
  --globs-global <patterns>      as --globs, transformed with isolation none
  --isolation <slot|threadlocal|none>
                                 per-session storage for isolated statics
                                 (default: slot — session-keyed; threadlocal is
                                 the thread-keyed opt-out; none skips field
                                 isolation entirely — session propagation only,
                                 for a bundle that must stay JVM-global)
  --classpath <dir|jar|list>     extra jars (a plugins/ dir, a jar, or a
                                 File.pathSeparator list) for frame recomputation to
                                 resolve sibling-bundle types — pass the product's
                                 plugins/ dir when transforming one bundle from it
  --report < file>                also write the summary to this file
  --no-verify                    skip bytecode verification of the output
  --osgi-import                  add Import-Package: dev.dortetra.cloudready.transform.rt
                                 to transformed OSGi bundles (so they wire to the runtime)
  --version-suffix <token>       append -<token> to the Bundle-Version qualifier of
                                 transformed OSGi bundles (e.g. cloud), and in a
                                 directory run rename <bsn>_<version>.jar to match — so
                                 a copy published next to the original in p2 is a
                                 distinct, higher version
  --help                         show this help

Plan mode (writes no jars; nothing else changes without --plan):
  --plan                         analyze --input <plugins dir> as one closed world and
                                 report, per bundle, what the transform would do: slot
                                 (with each isolated static and the rule behind it),
                                 propagate, or untouched, plus uncatalogued singleton
                                 and service candidates. Honors --config and
                                 --report; takes no --output. Globs or overrides add
                                 a diff of the plan against those lists

For read-only interference analysis, use SessionAnalysisCli.
""");
    }

    /**
     * Mutable totals shared by every transform call in one run and rendered once at the end.
     */
    private static final class Stats {
        final boolean verify;
        int classes;
        int isolatedClasses;
        int isolatedFields;
        /**
         * Each entry is "class — error"; a non-empty list makes main exit with code 2.
         */
        final List<String> verifyFailures = new ArrayList<>();
        /** Descriptor type -> merges that could not resolve it: see {@link FrameClassLoader#unresolved()}. */
        final Map<String, Integer> unresolvedFrameTypes = new TreeMap<>();

        Stats(boolean verify) { this.verify = verify; }

        String render(String stages, Path out) {
            StringBuilder sb = new StringBuilder();
            sb.append("=== Cloud Ready Transform ===\n");
            sb.append("Stages:            ").append(stages).append('\n');
            sb.append("Classes processed: ").append(classes).append('\n');
            sb.append("Static fields isolated: ").append(isolatedFields).append(" (in ")
                    .append(isolatedClasses).append(" class(es))\n");
            // Three outcomes: "skipped" with --no-verify, "passed", or "FAILED (n)" followed by
            // one line per failure.
            sb.append("Verification:      ").append(!verify ? "skipped"
                    : verifyFailures.isEmpty() ? "passed" : "FAILED (" + verifyFailures.size() + ")").append('\n');
            for (String f : verifyFailures) sb.append("  VERIFY FAIL: ").append(f).append('\n');
            // This section appears only when some frame merge could not resolve a type; the
            // TreeMap lists those types sorted.
            if (!unresolvedFrameTypes.isEmpty()) {
                sb.append("Frame types:       ").append(unresolvedFrameTypes.size())
                        .append(" NOT FOUND on the classpath; a method that uses one can fail JVM verification\n");
                unresolvedFrameTypes.forEach((type, merges) ->
                        sb.append("  NOT FOUND: ").append(type).append(" (").append(merges).append(" frame merge(s))\n"));
            }
            sb.append("Output:            ").append(out.toAbsolutePath());
            return sb.toString();
        }
    }
}
