/*
 * Keeps two concurrent maps keyed by opaque strings: pending handshakes by state value, and
 * completed logins by session-cookie token. A handshake is put when a login starts and removed
 * when the callback claims it. A login is put after a verified ID token and read on each request.
 * Expiry is checked lazily on read and also swept by reap, which the policy registers with the
 * session manager.
 */
package dev.dortetra.cloudready.runtime;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores backing {@link OidcPolicy}: in-flight authorization handshakes (pending → consumed,
 * they cannot be reused) and logins (the {@link Identity} behind the cookie token that
 * {@link OidcPolicy} presents on every request). The protocol state machine around it lives in
 * {@code OidcPolicy}. Thread-safe; the handshake map is capped, expired logins are reaped.
 */
final class OidcLoginStore {
  /**
   * Five minutes; the same constant sets the max-age of the browser-binding cookie, so the cookie
   * and the handshake expire together.
   */
  static final long HANDSHAKE_TTL_MILLIS = Duration.ofMinutes(5).toMillis();
  // Hard cap on the pending-handshake store. Without it, a flood of requests that each start a
  // login grows the map even though each entry self-expires. The eager sweep on insert only
  // runs once the cap is reached.
  static final int MAX_PENDING_HANDSHAKES = 50_000;

  /** A completed login's stored {@link Identity} plus its own absolute expiry. */
  record Login(Identity identity, long expiresAtMillis) {
    boolean isExpired(long nowMillis) {
      return nowMillis >= expiresAtMillis;
    }
  }

  private final Map<String, Login> logins = new ConcurrentHashMap<>();
  private final Map<String, PendingHandshake> handshakes = new ConcurrentHashMap<>();

  /** Stores a pending authorization-code handshake unless the store is full even after eager
   * expiry purge — then the handshake is refused and the caller sheds load (503). */
  boolean putHandshake(String state, PendingHandshake handshake) {
    if (handshakes.size() >= MAX_PENDING_HANDSHAKES) {
      // Takes the new handshake's creation time as the current time, so the sweep needs no clock
      // of its own.
      long now = handshake.createdMillis();
      handshakes.entrySet().removeIf(e -> now - e.getValue().createdMillis() > HANDSHAKE_TTL_MILLIS);
      if (handshakes.size() >= MAX_PENDING_HANDSHAKES) {
        return false;
      }
    }
    handshakes.put(state, handshake);
    return true;
  }

  /** Atomically claims the handshake for {@code state} exactly once, or empty when it was
   * never issued, already consumed, or expired — so a replayed callback finds nothing. */
  Optional<PendingHandshake> consumeHandshake(String state, long nowMillis) {
    // Removing before the age check means an expired handshake is also discarded on first use, and
    // two concurrent callbacks with the same state cannot both get it, because only one remove
    // returns the value.
    PendingHandshake h = handshakes.remove(state);
    if (h == null) {
      return Optional.empty();
    }
    // The comparison is strictly greater than, so a handshake exactly 300000 ms old is still
    // accepted.
    if (nowMillis - h.createdMillis() > HANDSHAKE_TTL_MILLIS) {
      return Optional.empty();
    }
    return Optional.of(h);
  }

  void putLogin(String token, Login login) {
    logins.put(token, login);
  }

  /** The login behind {@code token} if it is present and unexpired. */
  Optional<Login> login(String token, long nowMillis) {
    if (token == null) {
      return Optional.empty();
    }
    Login l = logins.get(token);
    if (l == null) {
      return Optional.empty();
    }
    if (l.isExpired(nowMillis)) {
      // An expired entry is deleted on read, so it does not wait for the next reap.
      logins.remove(token);
      return Optional.empty();
    }
    return Optional.of(l);
  }

  void removeLogin(String token) {
    if (token != null) {
      logins.remove(token);
    }
  }

  /** Drops every expired login and handshake — called from {@code SessionManager}'s reaper. */
  void reap(long nowMillis) {
    logins.entrySet().removeIf(e -> e.getValue().isExpired(nowMillis));
    // Uses the same strictly-greater age test as consumeHandshake, so reaping never drops a
    // handshake that a callback would still accept.
    handshakes.entrySet().removeIf(e -> nowMillis - e.getValue().createdMillis() > HANDSHAKE_TTL_MILLIS);
  }
}
