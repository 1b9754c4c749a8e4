/*
 * The runtime's jobs as a user meets them: CloudReadyLauncher started in a child JVM with the
 * sample apps of this folder's sample package (an X display is needed: the CI runs under
 * xvfb-run), its capture archive, and a woven sample hosted in process through CloudReadyHost.
 */
package dev.dortetra.cloudready.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dortetra.cloudready.capture.Capture;
import dev.dortetra.cloudready.transform.TransformCli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostingJobsTest {

    /**
     * A client made by newHttpClient follows no redirects, so each status is seen exactly as the
     * server sent it, such as 503 at capacity or 404 for an unknown session.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path dir;

    /**
     * The child JVM from the latest launch call; it stays null in tests that host the app in
     * process.
     */
    private Process launcher;

    @AfterEach
    void stopLauncher() {
        // A launcher keeps serving until it is killed, so it is ended outright after each test and
        // a failed assertion leaves no child JVM holding a port.
        if (launcher != null) launcher.destroyForcibly();
    }

    /**
     * Copies each named compiled class of the sample package from the test class path into
     * dir/app.jar, so every call writes the same file again.
     */
    private Path sampleJar(String... classes) throws IOException {
        Path jar = dir.resolve("app.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String c : classes) {
                // The entry path must match the class's binary name, so that a class loader can
                // find sample.X at sample/X.class.
                out.putNextEntry(new ZipEntry("sample/" + c + ".class"));
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("sample/" + c + ".class")) {
                    in.transferTo(out);
                }
            }
        }
        return jar;
    }

    /** Starts CloudReadyLauncher on a free port and returns the base URL it prints. */
    private String launch(List<String> jvmOptions, String... args) throws Exception {
        // Runs the java binary of the test JVM with the test's own class path, so the child has
        // the same runtime and finds CloudReadyLauncher and the sample resources.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(jvmOptions);
        // With --port 0 the launcher takes a free port, which is why the URL has to be read back
        // from its output.
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), CloudReadyLauncher.class.getName(),
                "--app", sampleJar("SwtHello", "SwingHello").toString(), "--port", "0"));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout lets one reader see all output, and no unread stderr pipe can
        // fill up and stall the child.
        launcher = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(launcher.getInputStream(), StandardCharsets.UTF_8));
        Pattern open = Pattern.compile("Open in your browser: (http://localhost:\\d+/)");
        // Keeps all output read so far, so that a launcher which quits before serving shows its
        // reason in the assertion message.
        StringBuilder seen = new StringBuilder();
        for (String line; (line = out.readLine()) != null; ) {
            seen.append(line).append('\n');
            Matcher m = open.matcher(line);
            if (m.find()) {
                // The child goes on writing after the URL line, so a daemon thread reads and drops
                // the rest of it; otherwise the full pipe would block the launcher, and as a
                // daemon the thread does not keep the test JVM alive.
                Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
                drain.setDaemon(true);
                drain.start();
                return m.group(1);
            }
        }
        // readLine returned null because the child closed its output without ever printing the
        // URL.
        throw new AssertionError("launcher ended without serving:\n" + seen);
    }

    /**
     * Does not check the status, so tests can assert refusals such as 503 and 404 themselves.
     */
    private static HttpResponse<String> get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void swtAppRunsInABrowserSessionUpToMaxSessions() throws Exception {
        // With --max-sessions 1 the first browser GET takes the only slot.
        String base = launch(List.of(), "--main-class", "sample.SwtHello", "--toolkit", "swt", "--max-sessions", "1");
        HttpResponse<String> first = get(base);
        assertEquals(200, first.statusCode(), first.body());
        assertTrue(first.body().contains("State: RUNNING"), first.body());
        // A second GET at the base URL asks for a new session, and the slot is already taken.
        HttpResponse<String> refused = get(base);
        assertEquals(503, refused.statusCode());
        assertTrue(refused.body().contains("At capacity"));
        // The API and dashboard requests open no sessions: the count stays at 1.
        assertTrue(get(base + "api/status").body().contains("\"activeSessions\":1"));
        assertTrue(get(base + "api/sessions").body().contains("\"state\":\"RUNNING\""));
        assertEquals(200, get(base + "dashboard").statusCode());
        assertEquals(404, get(base + "session/nope/").statusCode());
    }

    @Test
    void swingAppRunsPerSessionWithItsWebDirServed() throws Exception {
        Path web = Files.createDirectories(dir.resolve("web"));
        Files.writeString(web.resolve("index.html"), "<p>web client</p>");
        // The Swing runs export java.desktop's sun.awt package to unnamed modules in the child
        // JVM, so code on the class path may use that internal package.
        String base = launch(List.of("--add-exports", "java.desktop/sun.awt=ALL-UNNAMED"), "--main-class",
                "sample.SwingHello", "--toolkit", "swing", "--web-dir", web.toString(), "--max-sessions", "2");
        assertEquals(200, get(base).statusCode());
        assertEquals(200, get(base).statusCode());
        // Two sessions fill --max-sessions 2, so the third GET is refused.
        assertEquals(503, get(base).statusCode());
        assertTrue(get(base + "api/status").body().contains("\"activeSessions\":2"));
        // An empty JSON array: no failure was recorded for either session.
        assertEquals("[]", get(base + "api/failures").body());
        // StaticBundleServer.start is also called in process on the same directory; its URL ends
        // in a slash, so appending index.html reaches the file written above.
        assertEquals("<p>web client</p>", get(StaticBundleServer.start(web) + "index.html").body());
    }

    @Test
    void systemExitEndsOnlyItsSession() throws Exception {
        // java.security.manager=allow lets a SecurityManager be installed at run time, the path
        // LegacyExitSecurityManager takes, and the sample gets the argument exit.
        String base = launch(List.of("--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Djava.security.manager=allow"),
                "--main-class", "sample.SwingHello", "--toolkit", "swing", "--args", "exit");
        assertEquals(200, get(base).statusCode());
        // Polls api/events every 200 ms for at most 20 s, about 100 polls, until the session's end
        // event appears.
        Instant deadline = Instant.now().plusSeconds(20);
        while (!get(base + "api/events").body().contains("ended by the application")) {
            assertTrue(Instant.now().isBefore(deadline), "the session did not end");
            Thread.sleep(200);
        }
        // The launcher process still lives, and no session remains active: the exit ended only the
        // session.
        assertTrue(launcher.isAlive());
        assertTrue(get(base + "api/status").body().contains("\"activeSessions\":0"));
        // The exit request is found however the app's call wrapped it.
        assertEquals(3, SessionExitException.in(new RuntimeException(
                new InvocationTargetException(new SessionExitException(3)))).requestedExitCode());
        // With no SessionExitException anywhere in the chain, in returns null.
        assertNull(SessionExitException.in(new RuntimeException(new IllegalStateException())));
    }

    @Test
    void captureRecordsTheRunsSessionsInItsFolder() throws Exception {
        // The capture folder is handed to the child JVM through the Capture.PROPERTY system
        // property.
        Path capture = dir.resolve("capture");
        String base = launch(List.of("--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
                "-D" + Capture.PROPERTY + "=" + capture), "--main-class", "sample.SwingHello", "--toolkit", "swing");
        assertEquals(200, get(base).statusCode());
        // The greedy (?s) pattern takes the last sessionId in the body; with one session that is
        // its id, and with no match the whole body comes back and the check below fails.
        String id = get(base + "api/sessions").body().replaceAll("(?s).*\"sessionId\":\"(\\w+)\".*", "$1");
        Path run;
        // Takes the first subdirectory of the capture folder as this run's folder; one launch is
        // expected to make exactly one.
        try (var runs = Files.list(capture)) {
            run = runs.filter(Files::isDirectory).findFirst().orElseThrow();
        }
        // Each record is a line of JSON, flushed as it is written.
        assertTrue(Files.readString(run.resolve("sessions.jsonl"))
                .contains("\"event\":\"created\",\"session\":\"" + id + "\""));
    }

    @Test
    void wovenAppKeepsItsStaticsPerHostedSession() throws Exception {
        Path woven = dir.resolve("woven.jar");
        // Weaves the jar with only sample.Visits into woven.jar.
        TransformCli.main(new String[] {"--input", sampleJar("Visits").toString(), "--output", woven.toString()});
        // Child first for sample classes only, so Visits is loaded from the woven jar and not from
        // the test class path, which holds the unwoven one; every other class, SessionContext
        // included, comes from the parent and is shared with the host.
        ClassLoader app = new URLClassLoader(new URL[] {woven.toUri().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("sample.")) return super.loadClass(name, resolve);
                // Takes the per-name lock and reuses an already loaded class, because defining the
                // same name twice in one loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        // Both methods come from the same Class, since this loader keeps the first class it
        // defines.
        Method main = app.loadClass("sample.Visits").getMethod("main", String[].class);
        Method visits = app.loadClass("sample.Visits").getMethod("visits");
        Map<String, Object> seen = new ConcurrentHashMap<>();
        // Each session calls main twice and records visits() under its own id; with statics kept
        // per session both record 2, while one static shared by the two sessions would give one of
        // them more than 2.
        Runnable runner = () -> {
            try {
                main.invoke(null, (Object) new String[0]);
                main.invoke(null, (Object) new String[0]);
                seen.put(SessionContext.current().sessionId(), visits.invoke(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        // Port 0 picks a free port, which is read back through host.port(), and the 2 matches the
        // two sessions this test opens.
        CloudReadyHost host = CloudReadyHost.start(runner, new AppMetadata(woven, "sample.Visits", "", Instant.now(), false),
                0, 2, List.of("/"), null);
        try {
            // Each GET opens a session that runs the runner.
            assertEquals(200, get("http://localhost:" + host.port() + "/").statusCode());
            assertEquals(200, get("http://localhost:" + host.port() + "/").statusCode());
            // Waits at most 10 s, polling every 50 ms; on a timeout the assertion below fails with
            // fewer than two values.
            Instant deadline = Instant.now().plusSeconds(10);
            while (seen.size() < 2 && Instant.now().isBefore(deadline)) Thread.sleep(50);
            // Each session counted its own two visits.
            assertEquals(List.of(2, 2), List.copyOf(seen.values()));
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            host.stop();
        }
    }

    /** A session's comm backend that answers each text with "echo: " and the text. */
    @org.eclipse.jetty.websocket.api.annotations.WebSocket
    public static final class EchoBackend {
        /**
         * Replies to each text frame with Callback.NOOP, so the result of the send is ignored.
         */
        @OnWebSocketMessage
        public void onMessage(org.eclipse.jetty.websocket.api.Session session, String text) {
            session.sendText("echo: " + text, Callback.NOOP);
        }
    }

    @Test
    void commWebSocketRelaysBrowserTextToTheSessionsBackend() throws Exception {
        // A separate Jetty server on a free port upgrades every path to a new EchoBackend socket.
        Server backend = new Server(0);
        backend.setHandler(WebSocketUpgradeHandler.from(backend, c -> c.addMapping("/*", (rq, rs, cb) -> new EchoBackend())));
        backend.start();
        // bound opens once the runner has attached the UI; ended keeps the runner, and so the
        // session, alive until cleanup.
        CountDownLatch bound = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        // Reports the backend's port as the session's comm port; ending and disposing do nothing.
        SessionUi ui = new SessionUi() {
            @Override public int commPort() { return backend.getURI().getPort(); }
            @Override public void requestEnd() { }
            @Override public void dispose() { }
        };
        Runnable runner = () -> {
            // Attaches the UI to the session running this code, which is how the host learns the
            // comm port.
            SessionContext.current().setUi(ui);
            bound.countDown();
            try {
                ended.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        CloudReadyHost host = CloudReadyHost.start(runner, new AppMetadata(dir, "comm", "", Instant.now(), false),
                0, 1, List.of("/"), null);
        try {
            String base = "ws://localhost:" + host.port();
            String comm = get("http://localhost:" + host.port() + "/").body().replaceAll("(?s).*data-comm=\"([^\"]+)\".*", "$1");
            // Connects only after the runner has attached the UI, since before that the session
            // has no comm port to relay to.
            assertTrue(bound.await(10, TimeUnit.SECONDS));
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            // Each text frame is queued as its own string; request(1) asks for the next one, and
            // returning null marks the frame as handled.
            WebSocket browser = HTTP.newWebSocketBuilder().buildAsync(URI.create(base + comm), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                    received.add(data.toString());
                    ws.request(1);
                    return null;
                }
            }).join();
            browser.sendText("hello", true).join();
            // poll returns null after 10 s without a reply, and then the comparison fails.
            assertEquals("echo: hello", received.poll(10, TimeUnit.SECONDS));
            // An unknown comm path fails the handshake; join wraps the WebSocketHandshakeException
            // in a CompletionException, and its response carries the 404.
            CompletionException unknown = assertThrows(CompletionException.class, () -> HTTP.newWebSocketBuilder()
                    .buildAsync(URI.create(base + "/comm/nope"), new WebSocket.Listener() { }).join());
            assertEquals(404, ((WebSocketHandshakeException) unknown.getCause()).getResponse().statusCode());
        } finally {
            // Releases the runner first so the session can end, then stops the host, and the
            // backend last.
            ended.countDown();
            host.stop();
            backend.stop();
        }
    }
}
