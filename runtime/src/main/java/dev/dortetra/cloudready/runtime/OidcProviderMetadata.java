/*
 * Fetches the provider's discovery document and parses it into an immutable record.
 * OidcAuthenticator calls discover once through its cached metadata() and reuses the parse and
 * text helpers for the token response. Both requests go through the caller's HttpClient, and every
 * failure is reported as IOException.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * The discovery-derived descriptor of an OIDC provider — the four required endpoints plus the
 * optional {@code end_session_endpoint}. {@link #discover} throws on a failed request or a
 * malformed or incomplete {@code .well-known/openid-configuration}.
 */
record OidcProviderMetadata(
    String issuer,
    String authorizationEndpoint,
    String tokenEndpoint,
    String jwksUri,
    String endSessionEndpoint) {

  static OidcProviderMetadata discover(String issuer, HttpClient http) throws IOException {
    // OidcConfig has already removed one trailing slash from the issuer, so there is a single
    // slash before .well-known.
    String url = issuer + "/.well-known/openid-configuration";
    try {
      HttpResponse<String> resp =
          http.send(
              HttpRequest.newBuilder(URI.create(url))
                  .timeout(Duration.ofSeconds(10))
                  .GET()
                  .build(),
              HttpResponse.BodyHandlers.ofString());
      // Only 200 is accepted; a redirect status is rejected unless the HttpClient itself follows
      // redirects.
      if (resp.statusCode() != 200) {
        throw new IOException("OIDC discovery " + url + " returned HTTP " + resp.statusCode());
      }
      Map<String, Object> n = parseJsonObject(resp.body(), url);
      // The stored issuer is the document's own value, not the configured one, and the verifier
      // pins ID tokens to this value.
      String iss = text(n, "issuer");
      String authz = text(n, "authorization_endpoint");
      String token = text(n, "token_endpoint");
      String jwks = text(n, "jwks_uri");
      // May be null; buildLogoutUrl then returns null and logout stays local.
      String endSession = text(n, "end_session_endpoint");
      if (iss == null || authz == null || token == null || jwks == null) {
        throw new IOException(
            "OIDC discovery "
                + url
                + " missing required fields (issuer/authorization_endpoint/token_endpoint/jwks_uri)");
      }
      return new OidcProviderMetadata(iss, authz, token, jwks, endSession);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("OIDC discovery interrupted", e);
    }
  }

  /** Parses a JSON object body, wrapping a parse failure as {@link IOException}. */
  static Map<String, Object> parseJsonObject(String body, String source) throws IOException {
    Object parsed;
    try {
      // Jetty's parser returns a Map for a JSON object, so an array or bare value fails the
      // instanceof check below.
      parsed = new JSON().fromJSON(body);
    } catch (RuntimeException e) {
      throw new IOException(source + " returned malformed JSON", e);
    }
    if (!(parsed instanceof Map<?, ?>)) {
      throw new IOException(source + " did not return a JSON object");
    }
    // A parsed JSON object has string keys.
    @SuppressWarnings({"unchecked", "rawtypes"})
    Map<String, Object> m = (Map) parsed;
    return m;
  }

  static String text(Map<String, Object> n, String field) {
    Object v = n.get(field);
    // Calls toString on any JSON value, so a number 5 comes back as '5' instead of being rejected;
    // only a missing or null field gives null.
    return v == null ? null : v.toString();
  }
}
