/*
 * Supplies the JWT half of the identity-bound cookie policy: identify reads a token from the
 * Authorization header or an optional named cookie, and JwtVerifier turns it into a user claim
 * that becomes the Identity subject. Session lookup, cookie handling and state rules come from the
 * parent class.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Locale;
import java.util.Optional;

/**
 * JWT identity policy: a valid JWT (in {@code Authorization: Bearer} or, when configured, a named
 * cookie) creates a resumable session bound to the JWT's user claim, via the shared
 * {@link IdentityBoundCookiePolicy} machinery.
 */
final class JwtBoundCookiePolicy extends IdentityBoundCookiePolicy {

  /** The inbound header a JWT arrives on. */
  private static final String AUTHORIZATION = "Authorization";
  private static final String BEARER_PREFIX = "Bearer ";

  private final JwtVerifier verifier;

  /**
   * Optional cookie the JWT arrives on — fallback when no {@code Authorization: Bearer} header is
   * present. {@code null} when not configured.
   */
  private final String authCookieName;

  JwtBoundCookiePolicy(
      final SessionManager sessionManager,
      final BrowserStateRegistry registry,
      final JwtVerifier verifier,
      final String authCookieName,
      final boolean secureCookies) {
    super(sessionManager, registry, secureCookies);
    this.verifier = verifier;
    // The continuity cookie carries a state token, not a JWT, so its name cannot also be the JWT
    // cookie.
    if (IdentityBoundCookiePolicy.COOKIE_NAME.equals(authCookieName)) {
      throw new IllegalArgumentException(
          "authCookie must not be '" + IdentityBoundCookiePolicy.COOKIE_NAME
              + "' (the continuity cookie)");
    }
    this.authCookieName = authCookieName;
  }

  @Override
  protected Optional<Identity> identify(final SessionRequest req) {
    // The header wins; the cookie is consulted only when there is no usable Bearer token.
    String token = bearerToken(req).orElse(null);
    if (token == null && authCookieName != null) {
      token = req.cookie(authCookieName).orElse(null);
    }
    if (token == null) {
      return Optional.empty();
    }
    // A failed verification stays empty, which the parent treats as no identity.
    return verifier.verify(token).map(Identity::of);
  }

  @Override
  protected String unauthenticatedReason() {
    return "no valid JWT presented";
  }

  /** {@code Authorization: Bearer <token>} → the token; empty when absent or another scheme. */
  private Optional<String> bearerToken(final SessionRequest req) {
    // Example: "bearer abc " passes the length check, its first seven characters lowercase to
    // "bearer " and it yields "abc"; "Bearer " alone fails the length check and "Basic xyz" fails
    // the prefix check.
    return req.header(AUTHORIZATION)
        .filter(h -> h.length() > BEARER_PREFIX.length())
        .filter(h -> h.substring(0, BEARER_PREFIX.length())
            .toLowerCase(Locale.ROOT)
            .equals(BEARER_PREFIX.toLowerCase(Locale.ROOT)))
        .map(h -> h.substring(BEARER_PREFIX.length()).trim())
        .filter(t -> !t.isEmpty());
  }
}
