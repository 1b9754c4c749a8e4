/*
 * Stand-in for an OpenID Connect identity provider, which cannot be had on this machine. It is a
 * small working provider for the OIDC policy of the runtime module: discovery, an authorize endpoint
 * that signs in one configured user without asking, a token endpoint that checks the code, the
 * redirect URI, the client and the PKCE verifier, and a JWKS endpoint. ID tokens are RS256 JWTs
 * signed with an RSA key it makes at start; a restart makes a new key under the same key id.
 */
package stubs.idp;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a small OpenID Connect provider on the JDK HTTP server: discovery, JWKS, an authorize
 * endpoint that issues one-time codes, and a token endpoint that trades a code for an RS256 ID
 * token of the configured user. Unlike a real provider, it shows no sign-in page and keeps no
 * client registrations.
 */
public final class StubIdentityProvider {

    static final String KEY_ID = "stub-idp";

    private record Grant(String clientId, String redirectUri, String nonce, String challenge) {}

    private final String user;
    private final RSAKey key;
    private final HttpServer server;
    private final String issuer;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();

    public StubIdentityProvider(int port, String user) throws IOException, JOSEException {
        this.user = user;
        this.key = new RSAKeyGenerator(2048).keyID(KEY_ID).generate();
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.issuer = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/.well-known/openid-configuration", ex -> send(ex, 200, "{"
                + "\"issuer\":\"" + issuer + "\","
                + "\"authorization_endpoint\":\"" + issuer + "/authorize\","
                + "\"token_endpoint\":\"" + issuer + "/token\","
                + "\"jwks_uri\":\"" + issuer + "/jwks\"}"));
        server.createContext("/jwks", ex -> send(ex, 200, new JWKSet(key.toPublicJWK()).toString()));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    public String issuer() {
        return issuer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs the configured user in and sends the browser back with a one-time code. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String redirectUri = q.get("redirect_uri");
        // Any client_id and redirect_uri are accepted here, whereas a real provider rejects
        // clients and redirect URIs it has not registered.
        if (!"code".equals(q.get("response_type")) || redirectUri == null || q.get("client_id") == null
                || (q.get("code_challenge") != null && !"S256".equals(q.get("code_challenge_method")))) {
            send(ex, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(q.get("client_id"), redirectUri, q.get("nonce"), q.get("code_challenge")));
        String target = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Location", target);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** Exchanges a code once for a signed ID token. */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Grant grant = f.get("code") == null ? null : codes.remove(f.get("code"));
        // No client secret is checked here, unlike a real provider with confidential clients; a
        // code that is never redeemed stays in codes with no expiry.
        if (!"POST".equals(ex.getRequestMethod()) || !"authorization_code".equals(f.get("grant_type"))
                || grant == null || !grant.clientId().equals(f.get("client_id"))
                || !grant.redirectUri().equals(f.get("redirect_uri"))
                || (grant.challenge() != null && !grant.challenge().equals(s256(f.get("code_verifier"))))) {
            send(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        long now = System.currentTimeMillis();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .issuer(issuer).audience(grant.clientId()).subject(user)
                .claim("preferred_username", user).claim("name", user)
                .issueTime(new Date(now)).expirationTime(new Date(now + 300_000));
        if (grant.nonce() != null) claims.claim("nonce", grant.nonce());
        SignedJWT jwt = new SignedJWT(
                new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(KEY_ID).build(), claims.build());
        try {
            jwt.sign(new RSASSASigner(key));
        } catch (JOSEException e) {
            throw new IOException(e);
        }
        // The access token is a random UUID that no endpoint here accepts, and there is no
        // userinfo endpoint.
        send(ex, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + UUID.randomUUID()
                + "\",\"expires_in\":300,\"id_token\":\"" + jwt.serialize() + "\"}");
    }

    private static String s256(String verifier) {
        if (verifier == null) return null;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** {@code [port] [user]}: serves until stopped; the policy's issuer is the printed URL. */
    public static void main(String[] args) throws Exception {
        StubIdentityProvider idp = new StubIdentityProvider(
                args.length > 0 ? Integer.parseInt(args[0]) : 9090, args.length > 1 ? args[1] : "ann");
        System.out.println("Stub identity provider at " + idp.issuer() + " signing in " + idp.user);
    }
}
