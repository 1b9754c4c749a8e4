/*
 * The policy file as CloudReadyLauncher joins it: PolicyLoader.configure reads the file named by
 * -Devolve.policy.file and installs its policy on the bridge, which then serves loopback requests.
 */
package dev.dortetra.cloudready.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.idp.StubIdentityProvider;

/**
 * Each test writes a policy file, points evolve.policy.file at it and starts its own bridge; stop
 * clears the property and stops the provider and the bridge.
 */
class PolicyJobsTest {

    /**
     * The default client follows no redirects, so location can read each 3xx hop of the login
     * itself.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path dir;

    private CloudReadyHttpBridge bridge;
    private StubIdentityProvider idp;

    @AfterEach
    void stop() {
        // System properties are global to the JVM, so a leftover value would feed this file to the
        // next test.
        System.clearProperty("evolve.policy.file");
        if (idp != null) idp.stop();
        if (bridge != null) {
            bridge.sessionManager().shutdown();
            bridge.stop();
        }
    }

    /** Serves the policy ({@code {base}} stands for the bridge's own URL) and returns that URL. */
    private String serve(String policyJson) throws Exception {
        // A free port is found first because the policy must hold the bridge's URL before the
        // bridge starts; the socket is closed again so that the bridge can bind the port.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String base = "http://localhost:" + port;
        Path file = dir.resolve("policy.json");
        Files.writeString(file, policyJson.replace("{base}", base));
        System.setProperty("evolve.policy.file", file.toString());
        bridge = new CloudReadyHttpBridge(2, null);
        // The policy is loaded before the bridge starts listening, so a bad file fails this call
        // while no port is bound yet.
        PolicyLoader.configure(bridge);
        bridge.startStandalone(port);
        return base + "/";
    }

    private static String location(HttpResponse<String> redirect) {
        // Integer division makes 301, 302, 303 and 307 all give 3; the body is shown when the
        // check fails.
        assertEquals(3, redirect.statusCode() / 100, redirect.body());
        return redirect.headers().firstValue("Location").orElseThrow();
    }

    private static String cookie(HttpResponse<String> resp, String name) {
        // "cloudready-session=abc; Path=/; HttpOnly" becomes "cloudready-session=abc", ready for a
        // Cookie header, and the trailing "=" keeps a cookie whose name merely begins with the
        // same text from matching.
        return resp.headers().allValues("Set-Cookie").stream().map(c -> c.split(";")[0])
                .filter(c -> c.startsWith(name + "=")).findFirst().orElseThrow();
    }

    private static HttpResponse<String> get(String url, String... headers) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url));
        // Headers come as name, value pairs; the guard leaves headers unset when none are given.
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
        // Same user, same cookie: the bridge serves the same page again and makes no second
        // session.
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
        // Three load failures: a /33 prefix, which is longer than IPv4's 32 bits; a
        // dashboardAccess value the loader rejects; and a top level that is an array, not an
        // object.
        assertThrows(IllegalArgumentException.class, () -> serve("{\"policy\":\"user-bound-cookie\","
                + "\"userHeader\":\"X-User\",\"trustedProxies\":[\"10.0.0.0/33\"]}"));
        assertThrows(IllegalArgumentException.class, () -> serve("{\"policy\":\"anonymous\",\"dashboardAccess\":\"Open\"}"));
        assertThrows(IllegalArgumentException.class, () -> serve("[\"not an object\"]"));
    }

    @Test
    void oidcLoginWithPkceBindsTheSessionAndRefusesWrongStateAndBadSignature() throws Exception {
        // Port 0 starts the stub provider on a free port, with ann as its user.
        idp = new StubIdentityProvider(0, "ann");
        String base = serve("{\"policy\":\"oidc\",\"issuer\":\"" + idp.issuer() + "\","
                + "\"clientId\":\"cloudready\",\"publicBaseUrl\":\"{base}\",\"dev\":true}");
        HttpResponse<String> login = get(base);
        // A request without a session is sent to the issuer's authorize endpoint with an S256 PKCE
        // challenge.
        String authorize = location(login);
        assertTrue(authorize.startsWith(idp.issuer() + "/authorize?") && authorize.contains("code_challenge_method=S256"),
                authorize);
        // The flow cookie ties this browser to the login it began, so it has to be sent back on
        // the callback.
        String flow = cookie(login, "cloudready-oidc-flow");
        // The stub provider answers authorize with a redirect to the bridge's callback, carrying
        // code and state.
        String callback = location(get(authorize));
        // The right flow cookie with a forged state is refused with 400.
        assertEquals(400, get(callback.replaceFirst("state=[^&]+", "state=forged"), "Cookie", flow).statusCode());

        // The real callback logs in and sets the session cookie.
        String session = cookie(get(callback, "Cookie", flow), "cloudready-session");
        HttpResponse<String> page = get(base, "Cookie", session);
        assertEquals(200, page.statusCode(), page.body());
        assertEquals(page.body(), get(base, "Cookie", session).body());
        assertEquals(1, bridge.sessionManager().activeSessionCount());

        // The provider restarts with a new key under the same key id; the runtime still holds the
        // old key, so the new token's signature does not verify.
        int port = idp.port();
        idp.stop();
        // Restarting on the same port keeps the issuer URL and so matches the configured policy.
        idp = new StubIdentityProvider(port, "ann");
        HttpResponse<String> again = get(base);
        // A fresh login: the bridge redirects to authorize, the provider redirects to the
        // callback, and the callback sent with the new flow cookie is refused.
        HttpResponse<String> refused = get(location(get(location(again))), "Cookie", cookie(again, "cloudready-oidc-flow"));
        assertEquals(401, refused.statusCode(), refused.body());
    }
}
