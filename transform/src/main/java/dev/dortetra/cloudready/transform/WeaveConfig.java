/*
 * Loads a YAML weave file into glob matchers that decide a bundle's isolation and into an
 * OverrideConfig built from the same map. Unknown keys and isolation values other than slot,
 * threadlocal or none fail at parse time. isolationOf checks the globs list before globs-global,
 * each against three spellings of the bundle name.
 */
package dev.dortetra.cloudready.transform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.yaml.snakeyaml.Yaml;

/**
 * The weave configuration: the isolation applied to the bundles matched by the globs, plus
 * the override file it points to. Unknown keys are rejected.
 *
 * <pre>
 * input: focus
 * output: bundles
 * isolation: slot               # isolation for the bundles matched by 'globs'
 * overrides: overrides.yaml
 * osgi-import: '(attribute=*)'
 * globs:
 *  - '*'                        # bundles matched by id, id_version.jar or id_version
 * globs-global:
 *  - '*.app*'                   # matched bundles get isolation 'none'
 * </pre>
 */
public final class WeaveConfig {

    /** All keys that may appear in a weave configuration file; anything else is rejected. */
    private static final Set<String> KEYS =
            Set.of("overrides", "input", "output", "isolation", "osgi-import", "globs", "globs-global");

    /**
     * Built from globs and from globs-global respectively; the globs field keeps both lists joined
     * for display.
     */
    private final List<PathMatcher> isolated;
    private final List<PathMatcher> global;
    private final String isolation;
    private final OverrideConfig overrides;
    private final List<String> globs;

    private WeaveConfig(List<String> globs, List<String> globsGlobal, String isolation, OverrideConfig overrides) {
        this.globs = new ArrayList<>(globs);
        this.globs.addAll(globsGlobal);
        this.isolated = matchers(globs);
        this.global = matchers(globsGlobal);
        this.isolation = isolation;
        this.overrides = overrides;
    }

    public static WeaveConfig read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return parse(in, file.toString());
        }
    }

    /** Parses YAML from any {@link InputStream}. */
    static WeaveConfig parse(InputStream in, String source) {
        // An empty document loads as null and is treated as an empty map, which gives isolation
        // slot and no globs.
        Map<String, Object> config = new Yaml().load(in);
        if (config == null) {
            config = Map.of();
        }
        for (String key : config.keySet()) {
            if (!KEYS.contains(key)) {
                throw new IllegalArgumentException(
                        "Unknown key '" + key + "' in " + source + " (expected one of " + new TreeSet<>(KEYS) + ")");
            }
        }
        // toString means a non-string scalar such as 5 becomes "5" and is then rejected below.
        String isolation = config.get("isolation") == null
                ? "slot"
                : config.get("isolation").toString();
        if (!Set.of("slot", "threadlocal", "none").contains(isolation)) {
            throw new IllegalArgumentException(
                    source + ": isolation must be 'slot', 'threadlocal' or 'none', not '" + isolation + "'");
        }
        @SuppressWarnings("unchecked")
        List<String> globs = config.get("globs") == null ? List.of() : List.copyOf((List<String>) config.get("globs"));
        @SuppressWarnings("unchecked")
        List<String> globsGlobal = config.get("globs-global") == null
                ? List.of()
                : List.copyOf((List<String>) config.get("globs-global"));
        // OverrideConfig.of receives the whole map, not only the overrides key.
        return new WeaveConfig(globs, globsGlobal, isolation, OverrideConfig.of(config));
    }

    /**
     * The isolation setting for a bundle: the configured isolation when a {@code globs}
     * entry matches it, {@code "none"} when only a {@code globs-global} entry matches it,
     * otherwise {@code null}.
     */
    public String isolationOf(String symbolicName, String version) {
        // A bundle matched by both lists gets the configured isolation, not "none".
        if (matches(isolated, symbolicName, version)) {
            return isolation;
        }
        return matches(global, symbolicName, version) ? "none" : null;
    }

    public OverrideConfig overrides() {
        return overrides;
    }

    /** All globs, {@code globs} before {@code globs-global}, for informational output. */
    public List<String> globs() {
        return globs;
    }

    private static boolean matches(List<PathMatcher> matchers, String symbolicName, String version) {
        // An entry may be named by bundle id alone, id_version, or id_version.jar.
        for (String name : List.of(symbolicName + "_" + version + ".jar", symbolicName + "_" + version, symbolicName)) {
            Path file = Path.of(name);
            for (PathMatcher matcher : matchers) {
                if (matcher.matches(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<PathMatcher> matchers(List<String> globs) {
        List<PathMatcher> matchers = new ArrayList<>();
        for (String glob : globs) {
            // Globs use the default file system's glob syntax, so a malformed glob fails here when
            // the file is parsed.
            matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + glob));
        }
        return matchers;
    }
}
