/*
 * Holds the validated, normalized OIDC settings as an immutable record. Its compact constructor
 * rewrites the components before they are stored, so every accessor returns the trimmed, defaulted
 * value. OidcAuthenticator and OidcPolicy read these fields, and redirectUri joins the two
 * normalized URL parts.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Locale;

/**
 * Parsed and defaulted configuration for the OIDC policy.
 *
 * <p>Construction is the fail-fast seam: a missing {@code issuer}/{@code clientId}/{@code
 * publicBaseUrl}, a {@code redirectPath} outside the reserved {@code /auth/} prefix, an unknown
 * {@code sessionScope} or a non-positive session TTL throws. Null and blank values count as
 * "not set". Trailing slashes are stripped so {@code publicBaseUrl + redirectPath} is always
 * well-formed; an absent {@code clientSecret} is stored as empty and then not sent.
 *
 * <p>{@code sessionScope} selects how browser identity is bound for OIDC-authenticated users:
 * {@code "user"} (default) reuses the identity cookie set by login; {@code "tab"} creates a
 * fresh session every time. Stored lowercased.
 */
record OidcConfig(
    String issuer,
    String clientId,
    String clientSecret,
    String scopes,
    String redirectPath,
    String publicBaseUrl,
    String postLogoutRedirectUri,
    String sessionScope,
    boolean idpInitiated,
    long authSessionTtlSeconds,
    String adminRole) {

  /**
   * Space-separated; sent URL-encoded as the scope parameter of the authorize request.
   */
  static final String DEFAULT_SCOPES = "openid profile email";
  static final String DEFAULT_REDIRECT_PATH = "/auth/callback";
  static final String SCOPE_USER = "user";
  static final String SCOPE_TAB = "tab";
  /**
   * One day in seconds; OidcPolicy multiplies the TTL by 1000 to get a login's expiry in
   * milliseconds.
   */
  static final long DEFAULT_AUTH_SESSION_TTL_SECONDS = 86400L;

  OidcConfig {
    // requireNonBlank also trims, so stripTrailingSlash below sees the trimmed value; in the other
    // order, a value ending in '/ ' would keep its slash.
    issuer = requireNonBlank(issuer, "issuer");
    clientId = requireNonBlank(clientId, "clientId");
    publicBaseUrl = requireNonBlank(publicBaseUrl, "publicBaseUrl");
    // Removes only one trailing slash, so a value ending in '//' keeps one; discovery appends
    // '/.well-known/...' directly to this issuer.
    issuer = stripTrailingSlash(issuer);
    publicBaseUrl = stripTrailingSlash(publicBaseUrl);
    clientSecret = clientSecret == null ? "" : clientSecret;
    scopes = scopes == null || scopes.isBlank() ? DEFAULT_SCOPES : scopes.trim();
    redirectPath =
        redirectPath == null || redirectPath.isBlank()
            ? DEFAULT_REDIRECT_PATH
            : redirectPath.trim();
    // Checked after defaulting and trimming, so the default '/auth/callback' always passes, while
    // a bare '/auth' fails because the slash after it is required.
    if (!redirectPath.startsWith("/auth/")) {
      throw new IllegalArgumentException(
          "oidc redirectPath must start with '/auth/': " + redirectPath);
    }
    // Empty means unset; OidcPolicy then uses publicBaseUrl plus '/' as the post-logout target.
    postLogoutRedirectUri =
        postLogoutRedirectUri == null ? "" : postLogoutRedirectUri.trim();
    // Lowercased with Locale.ROOT, so ' TAB ' becomes 'tab' whatever the default locale is, and
    // the check below sees only the two canonical values.
    sessionScope =
        sessionScope == null || sessionScope.isBlank()
            ? SCOPE_USER
            : sessionScope.trim().toLowerCase(Locale.ROOT);
    if (!SCOPE_USER.equals(sessionScope) && !SCOPE_TAB.equals(sessionScope)) {
      throw new IllegalArgumentException(
          "oidc sessionScope must be 'user' or 'tab': " + sessionScope);
    }
    // Zero is rejected as well as negative values.
    if (authSessionTtlSeconds <= 0) {
      throw new IllegalArgumentException(
          "oidc authSessionTtlSeconds must be positive: " + authSessionTtlSeconds);
    }
    // Empty means no admin role; OidcPolicy then lets every caller through its management check.
    adminRole = adminRole == null ? "" : adminRole.trim();
  }

  /** Same as the canonical constructor, with no admin role. */
  OidcConfig(
      String issuer,
      String clientId,
      String clientSecret,
      String scopes,
      String redirectPath,
      String publicBaseUrl,
      String postLogoutRedirectUri,
      String sessionScope,
      boolean idpInitiated,
      long authSessionTtlSeconds) {
    this(
        issuer,
        clientId,
        clientSecret,
        scopes,
        redirectPath,
        publicBaseUrl,
        postLogoutRedirectUri,
        sessionScope,
        idpInitiated,
        authSessionTtlSeconds,
        "");
  }

  /** True when every launch gets a fresh session instead of reusing the login's identity. */
  boolean isTabScope() {
    return SCOPE_TAB.equals(sessionScope);
  }

  /** The redirect URI sent to the IdP and re-sent on the token exchange. */
  String redirectUri() {
    // Both parts are normalized by the constructor: a base 'B/' loses its slash, so with the
    // default path the result is 'B/auth/callback', with no doubled slash.
    return publicBaseUrl + redirectPath;
  }

  private static String requireNonBlank(String v, String key) {
    if (v == null || v.isBlank()) {
      throw new IllegalArgumentException("oidc policy requires '" + key + "'");
    }
    return v.trim();
  }

  private static String stripTrailingSlash(String s) {
    // Removes at most one trailing slash.
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }
}
