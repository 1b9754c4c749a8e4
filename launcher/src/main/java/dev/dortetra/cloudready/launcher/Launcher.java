/*
 * Builds and runs the container's application in a child JVM. `main` constructs a Launcher over
 * the process environment, merging legacy names and filling defaults. `run` picks the app shape,
 * optionally starts Xvfb and builds the child's environment from the EVOLVE_* variables. `launch`
 * then transforms bundles and assembles an Equinox, host-jar or classpath command. Settings come
 * from the environment first, then from files in the app dir. `main` exits with the value the
 * child run returns, or with 1 on a LaunchFailure, IOException or interrupt.
 */
package dev.dortetra.cloudready.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The container's launcher: determines the app shape, optionally starts an Xvfb display,
 * runs the bundle transform, and runs the application in a child JVM.
 */
public final class Launcher {

  /** The bundle file-name prefixes and the application id the launch reads. */
  private static final String RUNTIME_BUNDLE_PREFIX = "dev.dortetra.cloudready.runtime_";
  private static final String EQUINOX_LAUNCHER_PREFIX = "org.eclipse.equinox.launcher_";
  /**
   * Application id passed to Equinox with `-application`.
   */
  private static final String RCP_APPLICATION = "dev.dortetra.cloudready.runtime.cloudready";
  /** The class whose presence marks a jar as the runtime jar carrying the exit agent. */
  private static final String AGENT_CLASS = "dev/dortetra/cloudready/runtime/ExitAgent.class";
  /** The main class of the non-RCP (jar) shape. */
  private static final String JAR_SHAPE_MAIN = "dev.dortetra.cloudready.runtime.CloudReadyLauncher";

  /** The app's property file whose entries are passed to the child JVM as -D options. */
  static final String EVOLVE_PROPERTIES = "evolve.properties";

  /** The env properties file in the app dir. */
  static final String ENV_PROPERTIES = "evolve-env.properties";
  /** The older name of {@link #ENV_PROPERTIES}: read with a deprecation note. */
  static final String LEGACY_ENV_PROPERTIES = "cloudready-env.properties";

  // defaults applied when the variable is unset or empty
  private static final Map<String, String> DEFAULTS =
      Map.of("EVOLVE_PORT", "8080", "EVOLVE_MAX_SESSIONS", "10");

  /**
   * The merged environment built in the constructor, which every lookup in this class reads.
   */
  private final Map<String, String> env;
  private final Path java;
  private final Path tmp;
  /**
   * Command handed to `VirtualDisplay.start`; the three-argument constructor uses "Xvfb".
   */
  private final String xvfb;

  Launcher(Map<String, String> env, Path java, Path tmp) {
    this(env, java, tmp, "Xvfb");
  }

  Launcher(Map<String, String> env, Path java, Path tmp, String xvfb) {
    // CLOUDREADY_* variables fill in unset EVOLVE_* ones
    this.env = Names.withLegacy(env);
    // Defaults are applied after the legacy merge, so a CLOUDREADY_PORT still beats 8080. `put`
    // works here because `withLegacy` returns a new HashMap rather than the unmodifiable
    // `System.getenv()` map.
    DEFAULTS.forEach(
        (name, value) -> {
          if (this.env.getOrDefault(name, "").isEmpty()) {
            this.env.put(name, value);
          }
        });
    this.java = java;
    this.tmp = tmp;
    this.xvfb = xvfb;
  }

  /** The container entry point: run, report a failure, exit with the child's code. */
  public static void main(String[] args) {
    // The child runs with the same java binary as this JVM, and `tmp` comes from `java.io.tmpdir`.
    Launcher launcher = new Launcher(
        System.getenv(), Path.of(System.getProperty("java.home"), "bin", "java"),
        Path.of(System.getProperty("java.io.tmpdir")));
    int code;
    try {
      code = launcher.run();
    } catch (LaunchFailure e) {
      System.err.println("Cloud Ready: " + e.getMessage());
      code = 1;
    } catch (IOException e) {
      System.err.println("Cloud Ready: " + e);
      code = 1;
    } catch (InterruptedException e) {
      // An interrupt exits with 1 and prints nothing.
      code = 1;
    }
    System.exit(code);
  }

  /**
   * Assemble the launch and run it to completion, with an optional Xvfb around it that is
   * stopped afterwards.
   */
  int run() throws IOException, InterruptedException {
    // An empty EVOLVE_APP_DIR counts as unset, like every `env(...)` lookup.
    Path appDir = Path.of(env(env, "EVOLVE_APP_DIR", "/opt/cloudready/app"));
    String shape = shape(appDir);
    // The display is started before the child environment is built, so that DISPLAY can be added
    // to it. The finally block stops the display even when `launch` throws.
    VirtualDisplay display = startDisplay(appDir);
    try {
      // Holds only the EVOLVE_* variables and their CLOUDREADY_* twins, plus DISPLAY when Xvfb was
      // started here.
      Map<String, String> childEnv = runtimeEnvironment();
      if (display != null) {
        childEnv.put("DISPLAY", display.display);
      }
      return launch(appDir, shape, childEnv);
    } finally {
      if (display != null) {
        display.stop();
      }
    }
  }

  /** The shape-dependent assembly and execution of the launch, under the prepared environment. */
  private int launch(Path appDir, String shape, Map<String, String> childEnv)
      throws IOException, InterruptedException {
    int run;
    switch (shape) {
      case "rcp":
        Path plugins = appDir.resolve("plugins");
        if (!Files.isDirectory(plugins) || !Files.isDirectory(appDir.resolve("configuration"))) {
          throw new LaunchFailure(appDir
              + " does not look like an Eclipse product dir (missing plugins/ or configuration/)");
        }
        // The transform runs on `plugins`. A count above zero makes `rcpCommand` discard the
        // cached OSGi configuration.
        int transformed = BundleTransform.run(env, java, appDir, plugins);
        // EVOLVE_HOST_JAR, when set, runs that jar instead of the Equinox launcher
        String hostJar = env.getOrDefault("EVOLVE_HOST_JAR", "");
        // The host jar path is checked only inside `hostCommand`. The transform has already run
        // either way.
        run =
            ChildJvm.run(
                hostJar.isEmpty()
                    ? rcpCommand(appDir, plugins, transformed > 0)
                    : hostCommand(appDir, Path.of(hostJar)),
                childEnv);
        break;
      case "jar":
        // the bundles of a jar-shaped app sit directly in the app dir
        BundleTransform.run(env, java, appDir, appDir);
        run = ChildJvm.run(jarCommand(appDir), childEnv);
        break;
      default:
        throw new LaunchFailure("unknown shape '" + shape + "' (expected jar|rcp)");
    }
    return run;
  }

  /** Starts Xvfb when the display setting asks for it; returns null when none is started. */
  private VirtualDisplay startDisplay(Path appDir) throws IOException, InterruptedException {
    // EVOLVE_DISPLAY wins over the "display" key of the env properties file; only "xvfb"
    // is accepted
    String display = env.getOrDefault("EVOLVE_DISPLAY", "").strip();
    if (display.isEmpty()) {
      // A missing env properties file yields empty Properties, so no display is started.
      display = properties(Names.envProperties(appDir)).getProperty("display", "").strip();
    }
    if (display.isEmpty()) {
      return null;
    }
    if (!display.equals("xvfb")) {
      throw new LaunchFailure("unknown display '" + display + "' (expected xvfb)");
    }
    // an existing DISPLAY is kept; no second server is started
    if (!env.getOrDefault("DISPLAY", "").isEmpty()) {
      log("display=xvfb, but DISPLAY is already " + env.get("DISPLAY") + "; no Xvfb started");
      return null;
    }
    VirtualDisplay started = VirtualDisplay.start(xvfb, tmp.resolve("xvfb.log"));
    log("Xvfb on " + started.display);
    return started;
  }

  /**
   * A missing or non-regular file gives empty Properties instead of an error.
   */
  private static Properties properties(Path file) throws IOException {
    Properties properties = new Properties();
    if (Files.isRegularFile(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        properties.load(in);
      }
    }
    return properties;
  }

  /**
   * The application's runtime environment: every EVOLVE_* variable, each also under its
   * CLOUDREADY_ name.
   */
  Map<String, String> runtimeEnvironment() {
    // The result is sorted by name. For example, EVOLVE_PORT=8080 yields both EVOLVE_PORT=8080 and
    // CLOUDREADY_PORT=8080. CLOUDREADY_* values always mirror the merged EVOLVE_* ones, even when
    // the original CLOUDREADY_* variable held something else.
    Map<String, String> result = new TreeMap<>();
    env.forEach((name, value) -> {
      if (!name.startsWith(Names.PREFIX)) {
        return;
      }
      result.put(name, value);
      result.put(Names.LEGACY_PREFIX + name.substring(Names.PREFIX.length()), value);
    });
    return result;
  }

  /** The app shape: EVOLVE_SHAPE, else the marker file's "shape", else {@code jar}. */
  private String shape(Path appDir) throws IOException {
    return setting(appDir, "EVOLVE_SHAPE", "shape", "jar");
  }

  /**
   * A setting from the environment variable, else from the app's marker file field, else the
   * fallback.
   */
  private String setting(Path appDir, String variable, String field, String fallback)
      throws IOException {
    // Stripping means a whitespace-only variable counts as unset.
    String value = env.getOrDefault(variable, "").strip();
    if (!value.isEmpty()) {
      return value;
    }
    // The marker is looked up again on each call, so `shape` and `toolkit` each read it
    // separately.
    Path marker = Names.marker(appDir);
    if (marker != null) {
      Properties properties = new Properties();
      try (InputStream in = Files.newInputStream(marker)) {
        properties.load(in);
      }
      value = properties.getProperty(field, "").strip();
    }
    return value.isEmpty() ? fallback : value;
  }

  /** The command that runs the Eclipse product through the Equinox launcher. */
  private List<String> rcpCommand(Path appDir, Path plugins, boolean transformed)
      throws IOException {
    // The first match in lexicographic order is used when several launcher jars exist.
    Path launcher = first(plugins, EQUINOX_LAUNCHER_PREFIX);
    if (launcher == null) {
      throw new LaunchFailure("no equinox launcher in " + plugins);
    }
    // The OSGi configuration area lives under `tmp`, not in the app dir.
    Path configuration = tmp.resolve("configuration");

    final List<String> command = new ArrayList<>(List.of(java.toString()));
    // Options are added in this order: EVOLVE_JAVA_OPTS, the fixed `-D` options,
    // evolve.properties, then EXTRA_JVM_OPTS.
    command.addAll(words("EVOLVE_JAVA_OPTS"));
    command.addAll(List.of(
        "-Dosgi.arch=wasm",
        "-Dosgi.configuration.area=" + configuration,
        "-Duser.home=" + tmp,
        "-Djava.io.tmpdir=" + tmp));
    command.addAll(evolveProperties(appDir));
    command.addAll(words("EXTRA_JVM_OPTS"));
    // transformed bundles: discard the old configuration area and have Equinox recheck it
    if (transformed) {
      // After a transform the cached configuration is deleted, and `osgi.checkConfiguration` asks
      // Equinox to check its cached bundle state against the bundle files.
      deleteTree(configuration);
      command.add("-Dosgi.checkConfiguration=true");
    }
    command.addAll(List.of(
        "-Dosgi.instance.area=@none",
        "-Dosgi.instance.area.default=@none",
        "-Dosgi.noShutdown=true"));
    // Lexicographic order decides which runtime bundle counts as the last one.
    final List<Path> runtimes = BundleTransform.jars(plugins, RUNTIME_BUNDLE_PREFIX + "*.jar");
    // the last runtime bundle in sort order carries the agent
    addAgent(command, runtimes.isEmpty() ? null : runtimes.get(runtimes.size() - 1),
        "no dev.dortetra.cloudready.runtime bundle in " + plugins);
    command.addAll(List.of(
        "-jar", launcher.toString(),
        "-application", RCP_APPLICATION,
        "-consoleLog", "-nosplash"));
    // Placed after `-jar`, so these go to the application, not to the JVM.
    command.addAll(runtimeArgs());
    return command;
  }

  /** The command that runs the jar named by EVOLVE_HOST_JAR against the product dir. */
  private List<String> hostCommand(Path appDir, Path hostJar) throws IOException {
    if (!Files.isRegularFile(hostJar)) {
      throw new LaunchFailure("EVOLVE_HOST_JAR points to a missing file: " + hostJar);
    }
    final List<String> command = new ArrayList<>(List.of(java.toString()));
    command.addAll(words("EVOLVE_JAVA_OPTS"));
    // Unlike `rcpCommand`, this adds no OSGi options, no agent and no `runtimeArgs`. The port
    // comes from EVOLVE_HOST_PORT, defaulting to 8081, not from EVOLVE_PORT.
    command.addAll(List.of(
        "--add-opens", "java.base/java.net=ALL-UNNAMED",
        "-Djava.security.manager=allow"));
    command.addAll(evolveProperties(appDir));
    command.addAll(words("EXTRA_JVM_OPTS"));
    command.addAll(List.of(
        "-jar", hostJar.toString(),
        "--server.port=" + env(env, "EVOLVE_HOST_PORT", "8081"),
        "--evolve.product-dir=" + appDir,
        // passed under both the evolve and the cloudready names
        "--evolve.max-sessions=" + required("EVOLVE_MAX_SESSIONS"),
        "--cloudready.product-dir=" + appDir,
        "--cloudready.max-sessions=" + required("EVOLVE_MAX_SESSIONS")));
    command.addAll(words("EVOLVE_EXTRA_ARGS"));
    return command;
  }

  /** The entries of the app's evolve.properties as -D options, sorted by key. */
  static List<String> evolveProperties(Path appDir) throws IOException {
    // Keys are sorted through a TreeSet, so the order is stable. For example, a file holding `b=2`
    // and `a=1` gives `["-Da=1", "-Db=2"]`.
    Path file = appDir.resolve(EVOLVE_PROPERTIES);
    if (!Files.isRegularFile(file)) {
      return List.of();
    }
    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      properties.load(in);
    }
    List<String> options = new ArrayList<>();
    for (String key : new TreeSet<>(properties.stringPropertyNames())) {
      options.add("-D" + key + "=" + properties.getProperty(key));
    }
    return options;
  }

  private static Path first(Path dir, String prefix) throws IOException {
    List<Path> jars = BundleTransform.jars(dir, prefix + "*.jar");
    // Returns null when no jar matches; `rcpCommand` turns that into a LaunchFailure.
    return jars.isEmpty() ? null : jars.get(0);
  }

  /** The command that runs a jar-shaped app: its jars on the classpath and a direct main. */
  private List<String> jarCommand(Path appDir) throws IOException {
    final List<String> command = new ArrayList<>(List.of(java.toString()));
    // the agent comes from the first jar holding the exit-agent class
    Path runtime = null;
    // Jars are scanned in sorted name order, and the first one holding the agent class wins.
    for (Path jar : BundleTransform.jars(appDir, "*.jar")) {
      if (holdsTheAgent(jar)) {
        runtime = jar;
        break;
      }
    }
    addAgent(command, runtime, "no Cloud Ready runtime jar in " + appDir);
    // swt is the default toolkit; swing needs the assembled <appDir>/swing/ directory and
    // refuses to start without it
    String toolkit = setting(appDir, "EVOLVE_TOOLKIT", "toolkit", "swt");
    String classpath = appDir + "/*";
    List<String> toolkitArgs = List.of();
    switch (toolkit) {
      case "swt" -> { }
      case "swing" -> {
        Path swing = appDir.resolve("swing");
        Path jvmArgs = swing.resolve("swing-evolve.args");
        Path modulePatch = swing.resolve("modpatch.jar");
        Path web = swing.resolve("web");
        // All three files must exist; otherwise the launch fails instead of starting a
        // half-assembled swing app.
        if (!Files.isRegularFile(jvmArgs) || !Files.isRegularFile(modulePatch)
            || !Files.isRegularFile(web.resolve("index.html"))) {
          throw new LaunchFailure("toolkit=swing but swing-evolve is not assembled in " + swing
              + " (swing-evolve.args, modpatch.jar, web/index.html)");
        }
        // `@file` makes java read further options from that file, and `--patch-module` adds
        // `modpatch.jar` to the `java.desktop` module.
        command.addAll(List.of(
            "@" + jvmArgs,
            "--patch-module", "java.desktop=" + modulePatch));
        classpath = classpath + File.pathSeparator + swing.resolve("lib") + "/*";
        toolkitArgs = List.of("--toolkit", "swing", "--web-dir", web.toString());
      }
      default -> throw new LaunchFailure("unknown toolkit '" + toolkit + "' (expected swt|swing)");
    }
    // The jar shape uses neither evolve.properties nor EXTRA_JVM_OPTS; only EVOLVE_JAVA_OPTS is
    // added, after the agent and the swing options.
    command.addAll(words("EVOLVE_JAVA_OPTS"));
    command.addAll(List.of(
        "-cp", classpath,
        JAR_SHAPE_MAIN));
    command.addAll(toolkitArgs);
    command.addAll(runtimeArgs());
    return command;
  }

  /** Adds the runtime jar as a java agent, or warns when there is none. */
  private static void addAgent(List<String> command, Path runtime, String missing) {
    if (runtime != null) {
      command.add("-javaagent:" + runtime);
    } else {
      // The child is still launched without an agent.
      log("WARNING: " + missing + "; a Quit in one session will end the JVM");
    }
  }

  /** Whether the jar contains {@link #AGENT_CLASS}; unreadable files count as no. */
  private static boolean holdsTheAgent(Path jar) {
    // A file that is not a valid zip fails to open with an IOException, which counts as no agent.
    try (JarFile file = new JarFile(jar.toFile())) {
      return file.getEntry(AGENT_CLASS) != null;
    } catch (IOException notAJar) {
      return false;
    }
  }

  private List<String> runtimeArgs() {
    // The constructor's defaults keep both variables set, so `required` fails here only if they
    // were emptied later.
    List<String> args = new ArrayList<>(
        List.of("--port", required("EVOLVE_PORT"), "--max-sessions", required("EVOLVE_MAX_SESSIONS")));
    args.addAll(words("EVOLVE_EXTRA_ARGS"));
    return args;
  }

  /** A variable that must be set and non-empty. */
  private String required(String name) {
    String value = env.getOrDefault(name, "");
    if (value.isEmpty()) {
      throw new LaunchFailure(name + " is not set");
    }
    return value;
  }

  private List<String> words(String name) {
    String value = env.getOrDefault(name, "").strip();
    // Splits on runs of whitespace after stripping, with no quoting, so one option cannot contain
    // a space. For example, `" -Xmx1g  -Dx=1 "` gives `["-Xmx1g", "-Dx=1"]`.
    return value.isEmpty() ? List.of() : List.of(value.split("\\s+"));
  }

  static String env(Map<String, String> env, String name, String fallback) {
    // Empty and unset are treated alike and both give the fallback.
    String value = env.getOrDefault(name, "");
    return value.isEmpty() ? fallback : value;
  }

  static void log(String message) {
    System.out.println("Cloud Ready: " + message);
  }

  static void deleteTree(Path dir) throws IOException {
    // A missing path is a no-op; a plain file is deleted as a one-entry walk.
    if (!Files.exists(dir)) {
      return;
    }
    try (Stream<Path> walk = Files.walk(dir)) {
      // children before parents: delete deepest first
      for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
        // Reverse path order puts each child before its parent: `/d`, `/d/a`, `/d/a/f` become
        // `/d/a/f`, `/d/a`, `/d`.
        Files.delete(path);
      }
    }
  }
}
