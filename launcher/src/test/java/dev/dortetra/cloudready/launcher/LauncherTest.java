package dev.dortetra.cloudready.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.nio.file.attribute.PosixFilePermissions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

  private static final Path JAVA = Path.of(System.getProperty("java.home"), "bin", "java");

  @TempDir Path dir;

  /** A stand-in java binary: records its arguments and environment, exits with 7. */
  private Path fakeJava() throws IOException {
    Path java = dir.resolve("java");
    Files.writeString(java, "#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > \"$0.args\"\n"
        + "env > \"$0.env\"\nexit 7\n");
    Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));
    return java;
  }

  private List<String> run(Map<String, String> env) throws Exception {
    Path java = fakeJava();
    Path tmp = Files.createDirectories(dir.resolve("tmp"));
    Map<String, String> all = new HashMap<>(env);
    all.put("PATH", System.getenv("PATH"));
    assertEquals(7, new Launcher(all, java, tmp).run());
    return Files.readAllLines(dir.resolve("java.args"));
  }

  @Test
  void jarShapeStartsTheRuntimeLauncherWithPortAndSessions() throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    List<String> args = run(Map.of("EVOLVE_APP_DIR", app.toString(), "EVOLVE_PORT", "9000",
        "CLOUDREADY_MAX_SESSIONS", "3"));
    assertEquals(List.of("-cp", app + "/*", "dev.dortetra.cloudready.runtime.CloudReadyLauncher",
        "--port", "9000", "--max-sessions", "3"), args);
    List<String> env = Files.readAllLines(dir.resolve("java.env"));
    assertTrue(env.containsAll(List.of("EVOLVE_PORT=9000", "CLOUDREADY_PORT=9000",
        "EVOLVE_MAX_SESSIONS=3")), env.toString());
  }

  @Test
  void rcpShapeFromTheMarkerRunsEquinoxWithEvolveProperties() throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    Files.writeString(app.resolve("evolve-app.properties"), "shape=rcp\n");
    Files.writeString(app.resolve("evolve.properties"), "b=2\na=1\n");
    Path plugins = Files.createDirectories(app.resolve("plugins"));
    Files.createDirectories(app.resolve("configuration"));
    Files.createFile(plugins.resolve("org.eclipse.equinox.launcher_1.0.jar"));
    List<String> args = run(Map.of("EVOLVE_APP_DIR", app.toString()));
    int a = args.indexOf("-Da=1");
    assertTrue(a > 0 && args.get(a + 1).equals("-Db=2"), args.toString());
    assertEquals(List.of("-jar", plugins.resolve("org.eclipse.equinox.launcher_1.0.jar").toString(),
        "-application", "dev.dortetra.cloudready.runtime.cloudready", "-consoleLog", "-nosplash",
        "--port", "8080", "--max-sessions", "10"),
        args.subList(args.indexOf("-jar"), args.size()));
  }

  @Test
  void refusesAnUnknownShapeAndAHalfAssembledSwingApp() throws IOException {
    Path app = Files.createDirectories(dir.resolve("app"));
    Path tmp = Files.createDirectories(dir.resolve("tmp"));
    LaunchFailure shape = assertThrows(LaunchFailure.class, () -> new Launcher(
        Map.of("EVOLVE_APP_DIR", app.toString(), "EVOLVE_SHAPE", "war"), fakeJava(), tmp).run());
    assertTrue(shape.getMessage().contains("unknown shape 'war'"));
    LaunchFailure swing = assertThrows(LaunchFailure.class, () -> new Launcher(
        Map.of("EVOLVE_APP_DIR", app.toString(), "EVOLVE_TOOLKIT", "swing"), fakeJava(), tmp).run());
    assertTrue(swing.getMessage().contains("swing-evolve is not assembled"));
  }

  @Test
  void anXvfbDisplayAskedForInTheEnvFileReachesTheChildAndIsStoppedAfter() throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    Files.writeString(app.resolve("evolve-env.properties"), "display=xvfb\n");
    run(Map.of("EVOLVE_APP_DIR", app.toString()));
    String display = Files.readAllLines(dir.resolve("java.env")).stream()
        .filter(line -> line.startsWith("DISPLAY=")).findFirst().orElseThrow().substring("DISPLAY=".length());
    assertTrue(display.matches(":\\d+"), display);
    assertTrue(ProcessHandle.current().descendants().noneMatch(p -> p.info().command().orElse("").endsWith("Xvfb")));
    LaunchFailure missing = assertThrows(LaunchFailure.class, () -> new Launcher(
        Map.of("EVOLVE_APP_DIR", app.toString()), fakeJava(), dir.resolve("tmp"), "no-such-xvfb").run());
    assertTrue(missing.getMessage().contains("no-such-xvfb cannot be started"), missing.getMessage());
  }

  @Test
  void childJvmReturnsTheChildsExitCodeWithItsExtraEnvironment() throws Exception {
    assertEquals(5, ChildJvm.run(List.of("sh", "-c", "exit $CODE"), Map.of("CODE", "5")));
  }

  private static String hitsClass(Path jar) throws IOException {
    try (JarFile file = new JarFile(jar.toFile())) {
      return new String(file.getInputStream(file.getEntry("sample/Hits.class")).readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  @Test
  void bundleTransformWeavesTheConfiguredBundleFromItsPristineCopyOnEveryRun() throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    Path bundle = app.resolve("hits_1.0.0.jar");
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(bundle));
        InputStream in = getClass().getResourceAsStream("/sample/Hits.class")) {
      jar.putNextEntry(new ZipEntry("sample/Hits.class"));
      in.transferTo(jar);
    }
    byte[] original = Files.readAllBytes(bundle);
    Files.writeString(app.resolve("evolve-transform.yaml"), "globs:\n  - hits_*\n");
    Map<String, String> env = Map.of("EVOLVE_TRANSFORM_JAR",
        Path.of("../transform/target/cloudready-transform-1.0.0-SNAPSHOT.jar").toAbsolutePath().toString());
    assertEquals(1, BundleTransform.run(env, JAVA, app, app));
    String woven = hitsClass(bundle);
    assertTrue(woven.contains("dev/dortetra/cloudready/transform/rt/"), "not woven");
    assertArrayEquals(original, Files.readAllBytes(app.resolve(".cloudready-pristine/hits_1.0.0.jar")));
    // The next run weaves the restored original again, not the woven bundle.
    assertEquals(1, BundleTransform.run(env, JAVA, app, app));
    assertEquals(woven, hitsClass(bundle));
    LaunchFailure retired = assertThrows(LaunchFailure.class,
        () -> BundleTransform.run(Map.of("EVOLVE_TRANSFORM_GLOBS", "hits"), JAVA, app, app));
    assertTrue(retired.getMessage().contains("no longer read"));
  }

  /** The product of target/product/plugins, the sample.rcp bundle and the sample config.ini. */
  private Path rcpProduct() throws IOException {
    Path app = dir.resolve("rcp");
    BundleTransform.copyTree(Path.of("target", "product", "plugins"), app.resolve("plugins"));
    Manifest manifest;
    try (InputStream in = getClass().getResourceAsStream("/rcp/MANIFEST.MF")) {
      manifest = new Manifest(in);
    }
    try (JarOutputStream jar = new JarOutputStream(
        Files.newOutputStream(app.resolve("plugins/sample.rcp_1.0.0.jar")), manifest)) {
      for (String entry : List.of("sample/RcpHello.class", "sample/EmbeddedHost.class", "sample/EmbeddedHost$1.class",
          "rcp/plugin.xml")) {
        jar.putNextEntry(new ZipEntry(entry.replace("rcp/", "")));
        try (InputStream in = getClass().getResourceAsStream("/" + entry)) {
          in.transferTo(jar);
        }
      }
    }
    try (InputStream in = getClass().getResourceAsStream("/rcp/config.ini")) {
      Files.copy(in, Files.createDirectories(app.resolve("configuration")).resolve("config.ini"));
    }
    return app;
  }

  private static int freePort() throws IOException {
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  /** Asks for a session on the port until the gateway lists it RUNNING, while {@code alive} holds. */
  private static void awaitRunningSession(int port, java.util.function.BooleanSupplier alive) throws Exception {
    HttpClient http = HttpClient.newHttpClient();
    String base = "http://localhost:" + port + "/";
    long deadline = System.currentTimeMillis() + 60_000;
    String sessions = "";
    while (!sessions.contains("\"state\":\"RUNNING\"")) {
      assertTrue(alive.getAsBoolean() && System.currentTimeMillis() < deadline, "no running session: " + sessions);
      Thread.sleep(500);
      try {
        if (sessions.isEmpty()) {
          assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(base)).build(),
              HttpResponse.BodyHandlers.discarding()).statusCode());
        }
        sessions = http.send(HttpRequest.newBuilder(URI.create(base + "api/sessions")).build(),
            HttpResponse.BodyHandlers.ofString()).body();
      } catch (IOException notYetListening) {
        // the child JVM is still starting Equinox
      }
    }
  }

  @Test
  void rcpShapeRunsTheRuntimeApplicationUnderEquinoxWithASessionOfTheSampleApp() throws Exception {
    int port = freePort();
    // Stock SWT's gtk fragment resolves only on its own arch, not the SWT fork's wasm.
    Launcher launcher = new Launcher(Map.of("EVOLVE_APP_DIR", rcpProduct().toString(), "EVOLVE_SHAPE", "rcp",
        "EVOLVE_PORT", String.valueOf(port), "EXTRA_JVM_OPTS", "-Dosgi.arch=x86_64"),
        JAVA, Files.createDirectories(dir.resolve("tmp")));
    Thread run = new Thread(() -> {
      try {
        launcher.run();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    run.setDaemon(true);
    run.start();
    try {
      awaitRunningSession(port, run::isAlive);
    } finally {
      ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }
  }

  @Test
  void embeddedHostServesSessionsThroughCloudReadyEmbeddedUnderEquinox() throws Exception {
    int port = freePort();
    Process host = new ProcessBuilder(JAVA.toString(),
        "-Dosgi.arch=x86_64", "-Dsample.port=" + port,
        "-jar", rcpProduct().resolve("plugins/org.eclipse.equinox.launcher_1.7.100.jar").toString(),
        "-application", "sample.rcp.host").redirectOutput(dir.resolve("host.log").toFile()).redirectErrorStream(true).start();
    try {
      awaitRunningSession(port, host::isAlive);
    } finally {
      host.destroyForcibly();
    }
  }
}
