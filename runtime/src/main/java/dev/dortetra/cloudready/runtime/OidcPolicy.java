/*
 * Implements OIDC login as a cookie-bound session policy. identify looks up the
 * 'cloudready-session' cookie in the login store, and when that finds nothing, unauthenticated or
 * challenge start a login. beginLogin stores a PendingHandshake keyed by a random state and
 * redirects to the IdP with a binding cookie. route sends the callback path to handleCallback,
 * which either consumes and checks that handshake (finishStartedLogin) or, when enabled, accepts
 * an unsolicited response (finishIdpInitiatedLogin). Both flows end in loginAndRedirect, which
 * stores the Identity under the browser state's token and sets the session cookie; the injected
 * clock drives every expiry check and the reaper.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Policy that binds browser sessions to an OIDC login. A browser without a valid login is
 * redirected to the IdP's authorize endpoint (authorization code + PKCE, state, nonce and a
 * browser-binding cookie). On callback the code is exchanged for an ID token, which is verified
 * and mapped to an {@link Identity}; the login is then stored against the browser's session
 * cookie in an in-memory {@link OidcLoginStore}.
 *
 * <p>{@code /auth/logout} shows a confirmation page on GET; a POST drops the login, invalidates
 * the browser's state and redirects to the IdP's end-session endpoint when it has one.
 */
final class OidcPolicy extends IdentityBoundCookiePolicy {
  private static final Logger LOG = Logger.getLogger(OidcPolicy.class.getName());

  /** This resource's own logout route, inside the reserved {@code /auth/} prefix. */
  private static final String LOGOUT_PATH = "/auth/logout";

  /**
   * Carries the per-handshake browser binding, not the state value; its lifetime matches the
   * handshake TTL.
   */
  private static final String STATE_COOKIE = "cloudready-oidc-flow";

  private final OidcConfig config;
  private final OidcAuthenticator authenticator;
  private final OidcLoginStore store;
  private final BrowserStateRegistry registry;
  /**
   * Supplies milliseconds; all handshake timestamps, login expiry and reaping read time through
   * it.
   */
  private final LongSupplier clock;

  OidcPolicy(
      SessionManager sessionManager,
      BrowserStateRegistry registry,
      OidcConfig config,
      OidcAuthenticator authenticator,
      boolean secureCookies,
      LongSupplier clock) {
    super(sessionManager, registry, secureCookies);
    this.registry = registry;
    this.config = config;
    this.authenticator = authenticator;
    this.store = new OidcLoginStore();
    this.clock = clock;
    // Registers cleanup with the session manager, so expired logins and abandoned handshakes are
    // dropped even if they are never read again.
    sessionManager.onReap(() -> store.reap(clock.getAsLong()));
  }

  @Override
  protected Optional<Identity> identify(SessionRequest req) {
    // Only the session cookie identifies a login; a missing, unknown or expired token yields
    // empty.
    return req.cookie(COOKIE_NAME)
        .flatMap(token -> store.login(token, clock.getAsLong()))
        .map(OidcLoginStore.Login::identity);
  }

  @Override
  protected String unauthenticatedReason() {
    return "no valid OIDC login";
  }

  @Override
  protected CreateResult unauthenticated(SessionRequest req) {
    // Starts a login that lands on '/' once it completes.
    return new CreateResult.Challenge(beginLogin("/"));
  }

  // User scope reuses the identity cookie that login already set, so a returning user does not
  // have to log in again. Tab scope always creates a fresh session instead.
  @Override
  public CreateResult resolveOrCreate(SessionRequest req) {
    if (config.isTabScope()) {
      return create(req);
    }
    return super.resolveOrCreate(req);
  }

  @Override
  public Optional<HttpAction> challenge(SessionRequest req) {
    // A logged-in browser gets no challenge; otherwise the login later returns to the requested
    // path, after safeReturnTo has filtered it.
    if (identify(req).isPresent()) {
      return Optional.empty();
    }
    return Optional.of(beginLogin(req.path()));
  }

  @Override
  public boolean managementAuthorized(SessionRequest req) {
    if (config.adminRole().isEmpty()) {
      return true; // no admin role configured
    }
    // With a role configured, only a current login whose roles contain that exact string passes,
    // and no login means false.
    return identify(req).map(id -> id.roles().contains(config.adminRole())).orElse(false);
  }

  @Override
  public Optional<HttpAction> route(SessionRequest req) {
    String path = req.path();
    // Exact string match, so '/auth/callback/' with a trailing slash is not routed here.
    if (config.redirectPath().equals(path)) {
      return Optional.of(handleCallback(req));
    }
    if (LOGOUT_PATH.equals(path)) {
      return Optional.of(handleLogout(req));
    }
    return Optional.empty();
  }

  private HttpAction beginLogin(String returnTo) {
    // state keys the handshake in the store and comes back through the IdP; nonce travels inside
    // the ID token and is checked by verifyIdToken.
    String state = Pkce.randomToken();
    String nonce = Pkce.randomToken();
    // Browser binding: a handshake started in another browser cannot be consumed by this one
    // even given the state value.
    String binding = Pkce.randomToken();
    // The verifier stays on the server inside the handshake; only its challenge goes into the
    // authorize URL.
    Pkce pkce = Pkce.generate();
    // returnTo is sanitized before it is stored, and again in loginAndRedirect.
    boolean stored =
        store.putHandshake(
            state,
            new PendingHandshake(nonce, pkce.verifier(), safeReturnTo(returnTo), binding, clock.getAsLong()));
    // A full store answers 503 before any redirect or cookie, so the browser has nothing to
    // present later.
    if (!stored) {
      return HttpAction.html(503, "<h1>Authentication busy</h1><p>Try again in a moment.</p>");
    }
    try {
      // The binding cookie is set only on a successful redirect; if building the URL throws, the
      // stored handshake stays until it expires.
      return HttpAction.redirect(authenticator.buildAuthorizeUrl(state, nonce, pkce.challenge()))
          .withCookies(new HttpAction.SetCookie(STATE_COOKIE, binding, stateCookieAttrs()));
    } catch (IOException e) {
      // Discovery is lazy, so this is usually an unreachable IdP — fail the login attempt with a
      // generic body; the detail is in the server log.
      LOG.log(Level.WARNING, "OIDC login unavailable (IdP unreachable?)", e);
      return HttpAction.html(503, "<h1>Authentication unavailable</h1><p>Try again in a moment.</p>");
    }
  }

  private HttpAction handleCallback(SessionRequest req) {
    String error = req.queryParam("error");
    if (error != null) {
      // The IdP's error value comes straight from the query string, so it is HTML-escaped before
      // going into the page.
      return HttpAction.html(400, "<h1>Login failed</h1><p>" + CloudReadyHttpBridge.htmlEscape(error) + "</p>");
    }
    String state = req.queryParam("state");
    if (state != null) {
      // A present state selects the flow this resource started; a state that was never issued,
      // already used or expired gets the generic expired page.
      Optional<PendingHandshake> handshake = store.consumeHandshake(state, clock.getAsLong());
      // The browser binding is checked after the single-use consume: a mismatched browser
      // burns the handshake, so a leaked state value cannot be retried. Both failures get one
      // generic answer.
      if (handshake.isEmpty() || !bindingMatches(req, handshake.get())) {
        // Deletes the binding cookie so a stale one does not linger into the next attempt.
        return clearStateCookie(HttpAction.html(400,
            "<h1>Login expired</h1><p>The sign-in took too long, was already used, or was "
                + "started in another browser. <a href=\"/\">Try again</a>.</p>"));
      }
      return finishStartedLogin(req, handshake.get());
    }
    // No "state": an IdP-initiated response. Accepting a token with no matching authorization
    // request weakens CSRF protection, so it must be explicitly enabled.
    if (!config.idpInitiated()) {
      return HttpAction.html(400,
          "<h1>Login failed</h1>"
              + "<p>Missing authorization state, and IdP-initiated login is not enabled.</p>");
    }
    return finishIdpInitiatedLogin(req);
  }

  private HttpAction finishStartedLogin(SessionRequest req, PendingHandshake handshake) {
    String code = req.queryParam("code");
    // Checked after handleCallback consumed the handshake, so a callback without a code still uses
    // up the state.
    if (code == null || code.isBlank()) {
      return HttpAction.html(400, "<h1>Login failed</h1><p>Missing authorization code.</p>");
    }
    try {
      String idToken = authenticator.exchangeCode(code, handshake.pkceVerifier());
      // The nonce saved when the login began must equal the token's nonce claim, which ties the
      // token to this handshake.
      Identity identity = authenticator.verifyIdToken(idToken, handshake.nonce());
      return loginAndRedirect(req, identity, handshake.returnTo());
    } catch (IOException e) {
      return loginFailed(e);
    }
  }

  /**
   * Accepts an ID token in the query first, else a code to exchange; no nonce is checked because
   * none was issued.
   */
  private HttpAction finishIdpInitiatedLogin(SessionRequest req) {
    try {
      String idToken = req.queryParam("id_token");
      if (idToken != null && !idToken.isBlank()) {
        return loginAndRedirect(req, authenticator.verifyIdToken(idToken, null), "/");
      }
      String code = req.queryParam("code");
      if (code != null && !code.isBlank()) {
        // No authorization request was ever sent, so there is no PKCE verifier to present.
        String exchangedIdToken = authenticator.exchangeCode(code, null);
        return loginAndRedirect(req, authenticator.verifyIdToken(exchangedIdToken, null), "/");
      }
      return HttpAction.html(400,
          "<h1>Login failed</h1><p>Missing authorization response.</p>");
    } catch (IOException e) {
      return loginFailed(e);
    }
  }

  private HttpAction loginAndRedirect(SessionRequest req, Identity identity, String returnTo) {
    // Reuses or mints the browser state for this identity; its token is both the login-store key
    // and the session-cookie value that identify reads later.
    BrowserState bs = resolveOrMintBrowserState(req, identity);
    // Expiry is absolute: with the default 86400 s TTL, a login at clock 1000 expires at 1000 +
    // 86400000 = 86401000 ms, whatever the activity.
    store.putLogin(
        bs.token(),
        new OidcLoginStore.Login(
            identity, clock.getAsLong() + config.authSessionTtlSeconds() * 1000L));
    // returnTo is sanitized again, and an IdP-initiated login's constant '/' passes through
    // unchanged; the binding cookie is deleted because the handshake is finished.
    return HttpAction.redirect(safeReturnTo(returnTo))
        .withCookies(
            new HttpAction.SetCookie(COOKIE_NAME, bs.token(), cookieAttrs()),
            deleteStateCookie());
  }

  /** Compares the presented binding cookie against the handshake's. */
  private static boolean bindingMatches(SessionRequest req, PendingHandshake handshake) {
    String presented = req.cookie(STATE_COOKIE).orElse(null);
    // A missing cookie fails; otherwise the match is exact string equality.
    return presented != null && presented.equals(handshake.browserBinding());
  }

  /**
   * Max-age is 300000 / 1000 = 300 s, so the browser drops the cookie at about the time the
   * handshake expires.
   */
  private CookieAttrs stateCookieAttrs() {
    // Path=/ so the callback sees it; SameSite=Lax because the callback is a top-level GET
    // navigation back from the IdP.
    return new CookieAttrs(
        "/",
        true,
        secureCookies(),
        CookieAttrs.SameSite.LAX,
        OidcLoginStore.HANDSHAKE_TTL_MILLIS / 1000);
  }

  private HttpAction.SetCookie deleteStateCookie() {
    // An empty value with max-age 0 makes the browser delete the cookie; path and SameSite match
    // the attributes used to set it, so it targets the same cookie.
    return new HttpAction.SetCookie(
        STATE_COOKIE,
        "",
        new CookieAttrs("/", true, secureCookies(), CookieAttrs.SameSite.LAX, 0));
  }

  /** Re-wraps any action to also delete the handshake binding cookie. */
  private HttpAction clearStateCookie(HttpAction action) {
    return action.withCookies(deleteStateCookie());
  }

  private HttpAction loginFailed(IOException e) {
    // Logged at FINE and answered with a generic 401, so token-endpoint and verification details
    // never reach the page.
    LOG.log(Level.FINE, "OIDC login failed", e);
    return HttpAction.html(
        401, "<h1>Login failed</h1><p>Sign-in could not be completed. <a href=\"/\">Try again</a>.</p>");
  }

  private HttpAction handleLogout(SessionRequest req) {
    if (!"POST".equalsIgnoreCase(req.method())) {
      // Logging out is POST-only so a cross-site fetch cannot trigger it; a GET shows a
      // confirmation page whose form POSTs back.
      return HttpAction.html(
          200,
          ("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\">\n"
              + "<title>Sign out</title></head><body>\n"
              + "<h1>Sign out?</h1>\n"
              + "<p>This ends your login and closes this browser's running sessions.</p>\n"
              + "<form method=\"POST\" action=\"%s\"><button type=\"submit\">Sign out</button></form>\n"
              + "</body></html>")
                  .formatted(LOGOUT_PATH));
    }
    // Without a session cookie nothing is removed locally, but the browser is still sent to the
    // IdP's end-session URL.
    String token = req.cookie(COOKIE_NAME).orElse(null);
    if (token != null) {
      store.removeLogin(token);
      // Invalidates the browser state under the same token, which ends its running sessions along
      // with the login.
      registry.get(token).ifPresent(registry::invalidate);
    }
    // Local session is dead regardless of what the IdP says. If the IdP exposes an
    // end-session URL, redirect to it so the user's IdP session ends as well; otherwise
    // fall back to a simple redirect to the resource root.
    String target = "/";
    try {
      // With no configured post-logout URI, the resource root under publicBaseUrl is used, so the
      // IdP always receives a redirect target.
      String post = config.postLogoutRedirectUri().isEmpty() ? config.publicBaseUrl() + "/" : config.postLogoutRedirectUri();
      String idpLogout = authenticator.buildLogoutUrl(post);
      if (idpLogout != null) {
        target = idpLogout;
      }
    } catch (IOException e) {
      LOG.log(Level.FINE, "IdP end-session unavailable; local logout only", e);
    }
    // The session cookie is cleared on every POST, including when the end-session lookup failed.
    return HttpAction.redirect(target)
        .withCookies(new HttpAction.SetCookie(COOKIE_NAME, "", deletionCookieAttrs()));
  }

  /**
   * A safe post-login destination: a same-origin relative path that is not the reserved
   * {@code /auth/} namespace. Anything absolute (including scheme-relative {@code //host} and
   * backslash-smuggled {@code /\host}) would be an open redirect, and an {@code /auth/} path is
   * never a meaningful landing page — both fall back to {@code /}, as do control characters.
   */
  private static String safeReturnTo(String returnTo) {
    if (returnTo == null
        || returnTo.isEmpty()
        || returnTo.charAt(0) != '/'
        || returnTo.startsWith("/auth/")) {
      return "/";
    }
    // '/a' passes here, while '//h' and '/\h' both fall back to '/'.
    if (returnTo.length() >= 2) {
      char second = returnTo.charAt(1);
      if (second == '/' || second == '\\') {
        return "/";
      }
    }
    // Scans the whole path, so a backslash anywhere, or any character below 0x20 such as CR, LF or
    // tab, sends the user to '/'.
    for (int i = 0; i < returnTo.length(); i++) {
      char c = returnTo.charAt(i);
      if (c == '\\' || c < 0x20) {
        return "/";
      }
    }
    return returnTo;
  }
}
