/*
 * Rewrites an app's bundles by running a separate transform JVM over them, while keeping a
 * one-time copy of each original so that every run starts again from the originals. `run` first
 * refuses the retired EVOLVE_TRANSFORM_* variables and resolves a config file. It then checks the
 * jar, the config and the bundle dir, and copies each saved original back over its working bundle.
 * The child reads the bundle dir and writes replacement bundles into a temporary output dir. For
 * each output bundle, the original is saved under the pristine dir if it is not saved yet, and the
 * output then replaces the working copy. `jars` is also used by Launcher to find bundles by glob.
 */
package dev.dortetra.cloudready.launcher;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The runtime bundle transform. A copy, not a move: the pristine bundles are kept under
 * {@code <appDir>/.cloudready-pristine/} (or {@code EVOLVE_PRISTINE_DIR}), each written once
 * ({@code <bundle>.tmp}, then a rename), and restored over the working bundles before every run.
 * Returns the number of transformed bundles.
 */
final class BundleTransform {

  /**
   * Main class run in the transform JVM, named right after `-cp` and the transform jar.
   */
  private static final String CLI = "dev.dortetra.cloudready.transform.TransformCli";
  private static final String DEFAULT_CONFIG = "evolve-transform.yaml";
  private static final String LEGACY_DEFAULT_CONFIG = "cloudready-transform.yaml";
  /**
   * Matches a line that starts with `globs:` or `globs-global:`, with optional whitespace before
   * the colon, anywhere in the file. This is a text check, not a YAML parse, so an indented `
   * globs:` does not count.
   */
  private static final Pattern NAMES_BUNDLES =
      Pattern.compile("^globs(-global)?\\s*:", Pattern.MULTILINE);
  // former transform settings, each read as "EVOLVE_TRANSFORM_" + name; they now belong in the
  // config file and are refused when set
  private static final List<String> REPLACED_BY_THE_CONFIG =
      List.of("GLOBS", "GLOBS_GLOBAL", "ISOLATION", "OVERRIDES", "OSGI_IMPORT");
  /** Partial-copy and staging names: never treated as bundles. */
  private static final String PARTIAL = ".tmp";
  /**
   * Prefix of the sibling dir that a directory bundle is copied into before it is moved onto its
   * live name. Because the name starts with a dot, `bundles` never lists a leftover one.
   */
  private static final String STAGED = ".cloudready-staged-";

  private BundleTransform() {}

  /**
   * Runs the transform when EVOLVE_TRANSFORM is "1" and a config is found; otherwise returns 0.
   * A missing transform jar or config file is a {@link LaunchFailure}, not a silent skip.
   */
  static int run(Map<String, String> env, Path javaBin, Path appDir, Path bundleDir)
      throws IOException, InterruptedException {
    // the retired settings refuse instead of being ignored
    for (String legacy : REPLACED_BY_THE_CONFIG) {
      // With PREFIX "EVOLVE_", this builds names such as EVOLVE_TRANSFORM_GLOBS. An empty value
      // counts as unset, so only a non-empty one fails the launch.
      String name = Names.PREFIX + "TRANSFORM_" + legacy;
      if (!env.getOrDefault(name, "").isEmpty()) {
        throw new LaunchFailure(
            name + " is no longer read: move it into the file EVOLVE_TRANSFORM_CONFIG names");
      }
    }
    // an explicit EVOLVE_TRANSFORM_CONFIG wins; otherwise a config file in the app dir is
    // picked up by convention
    String configured = env.getOrDefault("EVOLVE_TRANSFORM_CONFIG", "");
    // Used only without an explicit config. The current name is tried before the legacy one, so
    // when both files exist the legacy file is ignored and no warning is logged.
    if (configured.isEmpty() && Files.isRegularFile(appDir.resolve(DEFAULT_CONFIG))) {
      configured = appDir.resolve(DEFAULT_CONFIG).toString();
    } else if (configured.isEmpty() && Files.isRegularFile(appDir.resolve(LEGACY_DEFAULT_CONFIG))) {
      configured = appDir.resolve(LEGACY_DEFAULT_CONFIG).toString();
      Launcher.log("WARNING: " + configured + " is deprecated: rename it " + DEFAULT_CONFIG);
    }
    // The config is resolved before this check, so a legacy config name warns even when the
    // transform is off. Any value other than "1" disables the transform, for example "0" or
    // "true"; unset or empty falls back to "1".
    if (!Launcher.env(env, "EVOLVE_TRANSFORM", "1").equals("1") || configured.isEmpty()) {
      return 0;
    }
    // The jar is looked for only once a config is known, so an image without a transform jar still
    // launches when no config is found.
    Path jar = Path.of(Launcher.env(env, "EVOLVE_TRANSFORM_JAR", "/opt/cloudready/transform.jar"));
    if (!Files.isRegularFile(jar)) {
      throw new LaunchFailure("transform config " + configured + " found, but no transform jar at " + jar);
    }
    Path config = Path.of(configured);
    if (!Files.isRegularFile(config)) {
      throw new LaunchFailure("EVOLVE_TRANSFORM_CONFIG points to a missing file: " + config);
    }
    // a config without a globs or globs-global key would transform nothing
    if (!NAMES_BUNDLES.matcher(Files.readString(config)).find()) {
      throw new LaunchFailure(config + " names no bundles: it needs a globs or globs-global key");
    }

    // Checked before anything is restored or written, so a read-only app fails without touching
    // any bundle.
    if (!Files.isWritable(bundleDir)) {
      throw new LaunchFailure(
          "cannot transform: " + bundleDir + " is not writable (a baked app under"
              + " readOnlyRootFilesystem \u2014 mount the app dir as a volume)");
    }
    // restore every saved pristine bundle over its working copy before transforming again
    String pristineDir = env.getOrDefault("EVOLVE_PRISTINE_DIR", "");
    // An empty EVOLVE_PRISTINE_DIR counts as unset. For the jar shape the bundle dir is the app
    // dir itself; the default name starts with a dot, so `bundles` never mistakes it for a bundle
    // there.
    Path pristine = pristineDir.isEmpty() ? appDir.resolve(".cloudready-pristine") : Path.of(pristineDir);
    Files.createDirectories(pristine);
    // staging dirs left behind by an interrupted run are discarded
    try (DirectoryStream<Path> leftovers = Files.newDirectoryStream(bundleDir, STAGED + "*")) {
      for (Path leftover : leftovers) {
        Launcher.deleteTree(leftover);
      }
    }
    // Restoring first means the child always reads originals; without it, a second launch would
    // transform already transformed bundles. A dir bundle is deleted before the copy, so files
    // that an earlier transform added do not survive.
    for (Path saved : bundles(pristine)) {
      Path bundle = bundleDir.resolve(saved.getFileName());
      if (Files.isDirectory(saved)) {
        Launcher.deleteTree(bundle);
        copyTree(saved, bundle);
      } else {
        Files.copy(
            saved, bundle, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      }
    }

    // Created in the default temp location and deleted in the finally block, on success and on
    // failure alike.
    Path out = Files.createTempDirectory("cloudready-out");
    final List<String> command = new ArrayList<>(List.of(
        javaBin.toString(),
        "-cp", jar.toString(),
        CLI,
        "--input", bundleDir.toString(),
        "--output", out.toString(),
        "--config", config.toString()));
    // "auto" (also when unset or empty) passes the bundle dir as `--classpath`, "off" leaves the
    // option out, and any other value is passed through unchanged.
    final String classpath = Launcher.env(env, "EVOLVE_TRANSFORM_CLASSPATH", "auto");
    if (!classpath.equals("off")) {
      command.addAll(List.of(
          "--classpath", classpath.equals("auto") ? bundleDir.toString() : classpath));
    }

    Launcher.log("transforming with " + config);
    try {
      // A nonzero exit fails the launch. The bundles restored above stay as originals, because
      // nothing in `out` has been applied yet.
      final int code = ChildJvm.run(command);
      if (code != 0) {
        throw new LaunchFailure("transform FAILED (exit " + code + ")");
      }

      int transformed = 0;
      // Only bundles the child wrote are counted and replaced; a bundle it left out stays as
      // restored.
      for (Path written : bundles(out)) {
        Path bundle = bundleDir.resolve(written.getFileName());
        // first transform only: save the still-pristine working bundle, copying to
        // <bundle>.tmp and then renaming it atomically onto the saved name
        Path saved = pristine.resolve(written.getFileName());
        // An existing saved copy means the working bundle was just restored from it, so it is not
        // saved again. Copying to `<name>.tmp` first means an interrupted copy never appears under
        // the saved name. `bundles` skips `.tmp` names, so a leftover partial is never restored,
        // and it is deleted here before reuse.
        if (!Files.exists(saved)) {
          Path partial = pristine.resolve(written.getFileName() + PARTIAL);
          Launcher.deleteTree(partial);
          copyBundle(bundle, partial);
          Files.move(partial, saved, StandardCopyOption.ATOMIC_MOVE);
        }
        // directory bundles are staged as a sibling and then moved onto the live name
        if (Files.isDirectory(written)) {
          // The output is copied into a sibling inside the bundle dir, and then the old bundle is
          // deleted and the copy moved into place. The atomic move therefore stays within one
          // directory. If the copy fails, the live bundle is still intact, and the next run
          // deletes the staged leftover.
          Path staged = bundleDir.resolve(STAGED + written.getFileName());
          Launcher.deleteTree(staged);
          copyTree(written, staged);
          Launcher.deleteTree(bundle);
          Files.move(staged, bundle, StandardCopyOption.ATOMIC_MOVE);
        } else {
          // A jar is moved straight from the temp dir; REPLACE_EXISTING overwrites the working
          // jar. Without ATOMIC_MOVE, `Files.move` may copy and delete across file stores.
          Files.move(written, bundle, StandardCopyOption.REPLACE_EXISTING);
        }
        Launcher.log("  transformed " + written.getFileName());
        transformed++;
      }
      Launcher.log(transformed + " bundle(s) transformed");
      return transformed;
    } finally {
      Launcher.deleteTree(out);
    }
  }

  /** The bundles in a directory: jars and dir-bundles, not working files. */
  static List<Path> bundles(Path dir) throws IOException {
    // Skips any name ending in `.tmp` and any dot name, such as the pristine dir or a staging dir.
    // It keeps directories and `.jar` files and ignores all other files. For example, `a.jar.tmp`,
    // `.cloudready-pristine` and `readme.txt` are dropped, while `b_1/` and `a.jar` give `[a.jar,
    // b_1]`.
    List<Path> bundles = new ArrayList<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
      for (Path p : stream) {
        String name = p.getFileName().toString();
        if (name.endsWith(PARTIAL) || name.startsWith(".")) {
          continue; // working files, never bundles
        }
        if (Files.isDirectory(p) || name.endsWith(".jar")) {
          bundles.add(p);
        }
      }
    }
    // Natural path order, so restoring and replacing go in the same fixed order on every run.
    bundles.sort(null);
    return bundles;
  }

  /** Copy a bundle (a dir-bundle recursively, a jar preserving attributes) to a save name. */
  private static void copyBundle(Path from, Path to) throws IOException {
    // Used only for the one-time save of an original under its `.tmp` name.
    if (Files.isDirectory(from)) {
      copyTree(from, to);
    } else {
      Files.copy(
          from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }
  }

  /**
   * `Files.walk` yields each directory before its contents, so every directory exists before its
   * files are copied into it. The root relativizes to an empty path and maps to `to` itself. For
   * example, `from=/o/x` and `p=/o/x/META-INF/M.MF` give `to/META-INF/M.MF`. Resolving a string
   * also works when `to` uses another file system provider.
   */
  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> walk = Files.walk(from)) {
      for (Path p : walk.toList()) {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(
              p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }
  }

  /**
   * Unlike `bundles`, this neither filters dot names nor directories; anything matching the glob
   * is kept. The sort is lexicographic on the path, so a version `_1.10` sorts before `_1.9`.
   * Callers that take the first or last entry depend on this order.
   */
  static List<Path> jars(Path dir, String glob) throws IOException {
    List<Path> jars = new ArrayList<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, glob)) {
      stream.forEach(jars::add);
    }
    jars.sort(null);
    return jars;
  }
}
