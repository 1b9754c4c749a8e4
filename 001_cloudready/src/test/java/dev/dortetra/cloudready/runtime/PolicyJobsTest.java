/*
 * The policy file as CloudReadyLauncher joins it: PolicyLoader.configure reads the file named by
 * -Devolve.policy.file and installs its policy on the bridge, which then serves loopback requests.
 */
package dev.dortetra.cloudready.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolicyJobsTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path dir;

    private CloudReadyHttpBridge bridge;

    @AfterEach
    void stop() {
        System.clearProperty("evolve.policy.file");
        if (bridge != null) {
            bridge.sessionManager().shutdown();
            bridge.stop();
        }
    }

    private String serve(String policyJson) throws Exception {
        Path file = dir.resolve("policy.json");
        Files.writeString(file, policyJson);
        System.setProperty("evolve.policy.file", file.toString());
        bridge = new CloudReadyHttpBridge(2, null);
        PolicyLoader.configure(bridge);
        return "http://localhost:" + bridge.startStandalone(0) + "/";
    }

    private static HttpResponse<String> get(String url, String... headers) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url));
        if (headers.length > 0) req.headers(headers);
        return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void userBoundPolicyServesTrustedProxiesOnlyAndRebindsTheUsersSession() throws Exception {
        String base = serve("{\"policy\":\"user-bound-cookie\",\"userHeader\":\"X-User\","
                + "\"trustedProxies\":[\"127.0.0.0/8\"],\"dev\":true}");
        HttpResponse<String> first = get(base, "X-User", "ann");
        assertEquals(200, first.statusCode(), first.body());
        String cookie = first.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertTrue(cookie.startsWith("cloudready-session="), cookie);
        HttpResponse<String> again = get(base, "X-User", "ann", "Cookie", cookie);
        assertEquals(first.body(), again.body());
        assertEquals(1, bridge.sessionManager().activeSessionCount());
        // Management stays local: loopback passes.
        assertEquals(200, get(base + "api/status").statusCode());
    }

    @Test
    void requestsFromOutsideTheTrustedRangesAreRefused() throws Exception {
        String base = serve("{\"policy\":\"user-bound-cookie\",\"userHeader\":\"X-User\","
                + "\"trustedProxies\":[\"10.0.0.0/8\", \"::1\"]}");
        HttpResponse<String> refused = get(base, "X-User", "ann");
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains("trusted proxy"), refused.body());
        assertEquals(0, bridge.sessionManager().activeSessionCount());
    }

    @Test
    void badPolicyFilesFailAtLoad() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> serve("{\"policy\":\"user-bound-cookie\","
                + "\"userHeader\":\"X-User\",\"trustedProxies\":[\"10.0.0.0/33\"]}"));
        assertThrows(IllegalArgumentException.class, () -> serve("{\"policy\":\"anonymous\",\"dashboardAccess\":\"Open\"}"));
        assertThrows(IllegalArgumentException.class, () -> serve("[\"not an object\"]"));
    }
}
