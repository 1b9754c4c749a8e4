/*
 * Writes cookies onto a Jetty response: setCookie maps each CookieAttrs field onto Jetty's
 * HttpCookie builder and adds the result as a Set-Cookie header.
 */
package dev.dortetra.cloudready.runtime;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Response;

/**
 * {@link SessionResponse} that writes Set-Cookie headers onto a Jetty
 * {@code org.eclipse.jetty.server.Response}.
 */
final class JettySessionResponse implements SessionResponse {

  private final Response response;

  JettySessionResponse(final Response response) {
    this.response = response;
  }

  @Override
  public void setCookie(final String name, final String value, final CookieAttrs attrs) {
    final HttpCookie cookie =
        HttpCookie.build(name, value)
            .path(attrs.path())
            .httpOnly(attrs.httpOnly())
            .secure(attrs.secure())
            .sameSite(toJetty(attrs.sameSite()))
            .maxAge(attrs.maxAgeSeconds())
            .build();
    Response.addCookie(response, cookie);
  }

  private static HttpCookie.SameSite toJetty(final CookieAttrs.SameSite sameSite) {
    // Exhaustive over the three SameSite values; a null sameSite throws NullPointerException.
    return switch (sameSite) {
      case STRICT -> HttpCookie.SameSite.STRICT;
      case LAX -> HttpCookie.SameSite.LAX;
      case NONE -> HttpCookie.SameSite.NONE;
    };
  }
}
