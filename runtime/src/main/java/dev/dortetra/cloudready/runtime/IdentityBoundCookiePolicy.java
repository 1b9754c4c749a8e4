/*
 * Ties sessions to a browser through a random token cookie while re-checking the caller's identity
 * on every request. create derives the identity, reuses or mints a BrowserState keyed by that
 * token, creates a session and records it in the state; onResponse then writes the cookie for the
 * state holding the session. resolve and ownedSessionIds accept the cookie only when the freshly
 * derived subject equals the state's lastUser. Subclasses supply identify and the denial reason.
 */
package dev.dortetra.cloudready.runtime;

import java.security.SecureRandom;
import java.util.Optional;
import java.util.Set;

/**
 * Shared scaffolding for identity-derived, cookie-carried session policies such as
 * {@link JwtBoundCookiePolicy}. Uses {@link BrowserStateRegistry} and a cookie carrying an opaque
 * browser state token; the {@code lastUser} kept in the {@code BrowserState} must match the
 * identity re-derived from each request. A request without identity gets no state (the
 * {@link #unauthenticated} hook decides the result).
 *
 * <p>{@link #resolve} and {@link #create} both use {@link #identify}: without an identity nothing
 * resolves; an identity different from the state's user invalidates the state.
 */
abstract class IdentityBoundCookiePolicy implements SessionPolicy {

  static final String COOKIE_NAME = "cloudready-session";
  /**
   * 86 400 seconds, one day.
   */
  private static final long COOKIE_MAX_AGE_SECONDS = 24L * 3600L;
  private static final String COOKIE_PATH = "/";

  private final SessionManager sessionManager;

  private final BrowserStateRegistry registry;

  /** Whether to mark the state cookie {@code Secure}. */
  private final boolean secureCookies;

  /**
   * One generator per policy instance, used only to mint state tokens.
   */
  private final SecureRandom random = new SecureRandom();

  IdentityBoundCookiePolicy(
      final SessionManager sessionManager,
      final BrowserStateRegistry registry,
      final boolean secureCookies) {
    this.sessionManager = sessionManager;
    this.registry = registry;
    this.secureCookies = secureCookies;
  }

  /**
   * The identity of the request. {@link Optional#empty()} = no usable identity (missing or
   * invalid credential). Called once per request by each of {@code resolve} and {@code create}.
   */
  protected abstract Optional<Identity> identify(SessionRequest req);

  /** Subclass-specific denial reason. */
  protected abstract String unauthenticatedReason();

  @Override
  public Optional<Session> resolve(final SessionRequest req) {
    // Checks run cheapest first: cookie, registry lookup, then identity.
    final String token = req.cookie(COOKIE_NAME).orElse(null);
    if (token == null) {
      return Optional.empty();
    }
    final BrowserState bs = registry.get(token).orElse(null);
    if (bs == null) {
      return Optional.empty();
    }
    // identify runs only after a known token is found, so a request without a valid state cookie
    // never has its credential verified here.
    final String user = identify(req).map(Identity::subject).orElse(null);
    if (user == null) {
      return Optional.empty();
    }
    // Example: the cookie's state has lastUser "userA" and the request identifies as "userB": the
    // state is invalidated and nothing resolves; a later create then mints a fresh state for
    // userB.
    if (!user.equals(bs.lastUser())) {
      // Identity changed under the same cookie: invalidate the state.
      registry.invalidate(bs);
      return Optional.empty();
    }
    // Resume the newest reattachable session of the browser state.
    return registry.resolveNewestReattachable(bs);
  }

  @Override
  public CreateResult create(final SessionRequest req) {
    final Identity identity = identify(req).orElse(null);
    if (identity == null) {
      return unauthenticated(req);
    }
    // The state is settled before the session is created, so an at-capacity result may still have
    // minted or invalidated a state.
    final BrowserState bs = resolveOrMintBrowserState(req, identity);
    final Session session = sessionManager.createSession().orElse(null);
    if (session == null) {
      return new CreateResult.AtCapacity();
    }
    // The owner is recorded on the session itself as well as through the browser state.
    session.setOwnerIdentity(identity);
    registry.addSession(bs, session.sessionId());
    return new CreateResult.Created(session);
  }

  /** Result for a request with no usable identity. Default: unauthorized. */
  protected CreateResult unauthenticated(final SessionRequest req) {
    return new CreateResult.Unauthorized(unauthenticatedReason());
  }

  /**
   * The {@link BrowserState} a newly created session joins: the request's own existing state when
   * its user matches, otherwise a freshly minted one. A state belonging to another user is
   * invalidated first.
   */
  protected final BrowserState resolveOrMintBrowserState(
      final SessionRequest req, final Identity identity) {
    final String token = req.cookie(COOKIE_NAME).orElse(null);
    if (token != null) {
      final BrowserState existing = registry.get(token).orElse(null);
      if (existing != null) {
        // Only the subject is compared; differing claims or roles keep the same state.
        if (identity.subject().equals(existing.lastUser())) {
          return existing;
        }
        registry.invalidate(existing);
      }
    }
    // A new token is also minted when the cookie names a state the registry no longer has.
    return registry.create(newToken(), identity.subject());
  }

  @Override
  public void onResponse(
      final SessionRequest req, final SessionResponse resp, final Session session) {
    // No Set-Cookie when the session belongs to no state; otherwise every such response refreshes
    // the cookie with the full one-day max-age.
    registry.findBySession(session.sessionId())
        .ifPresent(bs -> resp.setCookie(COOKIE_NAME, bs.token(), cookieAttrs()));
  }

  @Override
  public Optional<Set<String>> ownedSessionIds(final SessionRequest req) {
    final String token = req.cookie(COOKIE_NAME).orElse(null);
    final String user = identify(req).map(Identity::subject).orElse(null);
    // A present but empty set, not an empty Optional, so the answer is "owns nothing" rather than
    // "no answer".
    if (token == null || user == null) {
      return Optional.of(Set.of());
    }
    final BrowserState bs = registry.get(token).orElse(null);
    if (bs == null || !user.equals(bs.lastUser())) {
      return Optional.of(Set.of());
    }
    // Copied so later changes to the state's sessions don't show through.
    return Optional.of(Set.copyOf(bs.sessionIdsSnapshot()));
  }

  protected final CookieAttrs cookieAttrs() {
    // HttpOnly is always on, SameSite is Lax and the path is the root; only Secure is
    // configurable.
    return new CookieAttrs(COOKIE_PATH, true, secureCookies, CookieAttrs.SameSite.LAX, COOKIE_MAX_AGE_SECONDS);
  }

  protected final boolean secureCookies() {
    return secureCookies;
  }

  /** The same cookie with a 0 max-age — for emitting a delete Set-Cookie. */
  protected final CookieAttrs deletionCookieAttrs() {
    final CookieAttrs base = cookieAttrs();
    // Keeps the live cookie's path, flags and SameSite so the browser matches it and removes it.
    return new CookieAttrs(base.path(), base.httpOnly(), base.secure(), base.sameSite(), 0L);
  }

  private String newToken() {
    // 16 random bytes, 128 bits; each byte becomes two lowercase hex digits, so a token is always
    // 32 characters, e.g. byte 0x0a gives "0a".
    final byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    final StringBuilder sb = new StringBuilder(32);
    for (byte b : bytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
