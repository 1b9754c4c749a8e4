/*
 * Drives the client side of OIDC against one provider. The first call to any public method runs
 * discovery through metadata(), which also builds the ID-token verifier. Every later method reads
 * its endpoints from that cached metadata. The authorize URL and the token-exchange form are built
 * by hand with UTF-8 URL encoding, and the token endpoint gets a form POST over the shared
 * HttpClient. The returned ID token goes through the verifier and then the nonce and azp checks
 * before its claims become an Identity. The metadata and verifier fields are shared across threads
 * and set only under the object's lock.
 */
package dev.dortetra.cloudready.runtime;

import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jwt.JWTClaimsSet;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * OIDC token plumbing for {@link OidcPolicy}: provider discovery, the authorization-code token
 * exchange, ID-token verification and logout-URL construction. Discovery and the
 * {@link JwtVerifier} built from the provider's JWKS are cached after first use.
 */
class OidcAuthenticator {
  private final OidcConfig config;
  private final HttpClient http;
  /**
   * Written only inside the synchronized block in metadata(), after verifier; volatile so the
   * unlocked first read sees a fully set value.
   */
  private volatile OidcProviderMetadata metadata;
  /**
   * Set just before metadata, so any thread that reads metadata as non-null also sees this
   * verifier; verifyIdToken reads it only after calling metadata().
   */
  private volatile JwtVerifier verifier;

  OidcAuthenticator(OidcConfig config) {
    // Default client with a 10-second connect timeout; each request sets its own overall timeout
    // on top.
    this(config, HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build());
  }

  // Injectable HTTP client.
  OidcAuthenticator(OidcConfig config, HttpClient http) {
    this.config = config;
    this.http = http;
  }

  /**
   * Provider metadata, discovered lazily on first use and memoised; the ID-token verifier is
   * built at the same time. A discovery failure is thrown to the caller and retried on the
   * next call.
   */
  OidcProviderMetadata metadata() throws IOException {
    // Double-checked locking: the unlocked read skips the lock once discovery has succeeded, and
    // the second read inside the lock keeps two threads that both saw null from discovering twice.
    OidcProviderMetadata m = metadata;
    if (m == null) {
      synchronized (this) {
        m = metadata;
        if (m == null) {
          // If discover or the verifier build throws, neither field is written, so metadata stays
          // null and the next call tries again.
          m = OidcProviderMetadata.discover(config.issuer(), http);
          // algs/issuer/client_id are configuration (safe to pin now); the signing key is data
          // (from the JWKS URL) and is never hard-coded.
          verifier =
              JwtVerifier.build(
                  JWKSourceBuilder.create(URI.create(m.jwksUri()).toURL()).build(),
                  JwtVerifier.asymmetricAlgs(),
                  m.issuer(),
                  config.clientId(),
                  "sub");
          // Published last: because the field is volatile and written after verifier, a thread
          // that reads it as non-null also sees the verifier.
          metadata = m;
        }
      }
    }
    return m;
  }

  /** The authorization-code (+ PKCE) redirect the browser is sent to. */
  String buildAuthorizeUrl(String state, String nonce, String codeChallenge) throws IOException {
    OidcProviderMetadata m = metadata();
    StringBuilder sb = new StringBuilder(m.authorizationEndpoint());
    // Keeps any query string already in the endpoint: one ending in ?tenant=x gets '&', a bare one
    // gets '?'. response_type is then written without its own separator because appendParam always
    // adds a leading '&'.
    sb.append(m.authorizationEndpoint().contains("?") ? '&' : '?');
    sb.append("response_type=code");
    appendParam(sb, "client_id", config.clientId());
    appendParam(sb, "redirect_uri", config.redirectUri());
    // URLEncoder turns the spaces of the default scope into '+', giving
    // scope=openid+profile+email.
    appendParam(sb, "scope", config.scopes());
    appendParam(sb, "state", state);
    appendParam(sb, "nonce", nonce);
    appendParam(sb, "code_challenge", codeChallenge);
    // The method is fixed as S256, so the caller's codeChallenge has to be derived that way from
    // the verifier stored for this state.
    appendParam(sb, "code_challenge_method", "S256");
    return sb.toString();
  }

  /**
   * Exchanges an authorization code for tokens, returning the raw {@code id_token}. A null
   * {@code pkceVerifier} covers IdP-initiated login, where this resource never sent a
   * challenge.
   */
  String exchangeCode(String code, String pkceVerifier) throws IOException {
    OidcProviderMetadata m = metadata();
    StringBuilder form = new StringBuilder();
    appendForm(form, "grant_type", "authorization_code");
    appendForm(form, "code", code);
    appendForm(form, "redirect_uri", config.redirectUri());
    appendForm(form, "client_id", config.clientId());
    // clientSecret is never null after OidcConfig's constructor; an empty string means no secret,
    // and the field is left out of the form.
    if (!config.clientSecret().isEmpty()) {
      appendForm(form, "client_secret", config.clientSecret());
    }
    // Omitted entirely when null, which matches a code whose authorization request carried no
    // challenge.
    if (pkceVerifier != null) {
      appendForm(form, "code_verifier", pkceVerifier);
    }
    try {
      HttpResponse<String> resp =
          http.send(
              HttpRequest.newBuilder(URI.create(m.tokenEndpoint()))
                  .timeout(Duration.ofSeconds(15))
                  .header("Content-Type", "application/x-www-form-urlencoded")
                  .header("Accept", "application/json")
                  .POST(HttpRequest.BodyPublishers.ofString(form.toString()))
                  .build(),
              HttpResponse.BodyHandlers.ofString());
      // Only 200 counts as success; an error body is not parsed, so the exception reports only the
      // status.
      if (resp.statusCode() != 200) {
        throw new IOException("token endpoint returned HTTP " + resp.statusCode());
      }
      Map<String, Object> n = OidcProviderMetadata.parseJsonObject(resp.body(), "token endpoint");
      // text() turns any non-null JSON value into its string form, so only an absent or null
      // id_token is rejected here.
      String idToken = OidcProviderMetadata.text(n, "id_token");
      if (idToken == null) {
        throw new IOException("token response had no id_token");
      }
      return idToken;
    } catch (InterruptedException e) {
      // Restores the interrupt flag before converting to IOException, so callers further up can
      // still see the interruption.
      Thread.currentThread().interrupt();
      throw new IOException("token exchange interrupted", e);
    }
  }

  /**
   * Verifies an ID token (signature plus {@code iss}/{@code aud} pinning) and the OIDC nonce
   * match, mapping it onto the {@link Identity} to bind.
   */
  Identity verifyIdToken(String idToken, String expectedNonce) throws IOException {
    // The return value is ignored; the call only makes sure discovery ran and the verifier field
    // is set, and it throws if discovery fails.
    metadata(); // ensures the verifier exists
    JWTClaimsSet claims =
        verifier
            .verifyClaims(idToken)
            .orElseThrow(() -> new IOException("ID token verification failed"));
    try {
      // A null expectedNonce skips the check, which is how both IdP-initiated paths call this;
      // otherwise a missing nonce claim compares as null and fails.
      if (expectedNonce != null && !expectedNonce.equals(claims.getStringClaim("nonce"))) {
        throw new IOException("ID token nonce mismatch");
      }
      // A multi-audience ID token must name a matching azp.
      if (claims.getAudience() != null
          && claims.getAudience().size() > 1
          && !config.clientId().equals(claims.getStringClaim("azp"))) {
        throw new IOException("ID token has multiple audiences without a matching azp");
      }
      Map<String, String> selected = new LinkedHashMap<>();
      // Only these three claims are copied, kept in this order by the LinkedHashMap; absent ones
      // are left out rather than stored as null.
      for (String name : new String[] {"email", "name", "preferred_username"}) {
        String v = claims.getStringClaim(name);
        if (v != null) {
          selected.put(name, v);
        }
      }
      List<String> roleList = claims.getStringListClaim("roles");
      // A missing roles claim becomes an empty set, so any role check fails; duplicate role names
      // collapse into one.
      Set<String> roles = roleList == null ? Set.of() : Set.copyOf(roleList);
      return new Identity(claims.getSubject(), claims.getStringClaim("sid"), selected, roles);
    } catch (ParseException e) {
      throw new IOException("ID token claim malformed", e);
    } catch (IllegalArgumentException e) {
      throw new IOException("ID token subject unusable", e);
    }
  }

  /**
   * The IdP's end-session URL, or null when it advertises none (then local-only logout stands).
   */
  String buildLogoutUrl(String postLogoutRedirectUri) throws IOException {
    OidcProviderMetadata m = metadata();
    if (m.endSessionEndpoint() == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(m.endSessionEndpoint());
    // Without a post-logout redirect the bare end-session URL is returned, and client_id is left
    // off too, since it is only added together with the redirect.
    if (postLogoutRedirectUri != null && !postLogoutRedirectUri.isEmpty()) {
      sb.append(m.endSessionEndpoint().contains("?") ? '&' : '?');
      sb.append("post_logout_redirect_uri=")
          .append(URLEncoder.encode(postLogoutRedirectUri, StandardCharsets.UTF_8));
      appendParam(sb, "client_id", config.clientId());
    }
    return sb.toString();
  }

  /**
   * Always writes a leading '&', so it must follow a builder that already holds a query parameter;
   * the value is URL-encoded but the key is written as given.
   */
  private static void appendParam(StringBuilder sb, String key, String value) {
    sb.append('&')
        .append(key)
        .append('=')
        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
  }

  /**
   * The separator is added only when the builder is non-empty, so the first field has no leading
   * '&'; both key and value are form-encoded, and spaces become '+'.
   */
  private static void appendForm(StringBuilder sb, String key, String value) {
    if (sb.length() > 0) {
      sb.append('&');
    }
    sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
        .append('=')
        .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
  }
}
