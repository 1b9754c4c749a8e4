/*
 * Immutable description of an HTTP reply: status, headers, cookies with their attributes, an
 * optional body and content type. redirect and html are factories for the two common shapes, and
 * withCookies derives a new action rather than mutating this one. body and contentType may be
 * null, as redirect shows.
 */
package dev.dortetra.cloudready.runtime;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A complete HTTP response instruction: status, headers, cookies to set, body and content type.
 *
 * <p>Cookies are carried with their {@link CookieAttrs}, never as concatenated strings.
 *
 * <p>The compact constructor makes immutable copies of the headers and cookies (nulls become
 * empty containers; null entries are rejected).
 */
public record HttpAction(
    int status,
    Map<String, String> headers,
    List<SetCookie> cookies,
    byte[] body,
    String contentType) {

  /** A cookie attached to the response; {@code attrs.maxAgeSeconds == 0} deletes it. */
  public record SetCookie(String name, String value, CookieAttrs attrs) {}

  /** Compact constructor: defensive immutable copies of the containers. */
  public HttpAction {
    // Map.copyOf rejects null keys and values, so a header with a null value fails here.
    headers = headers == null ? Map.of() : Map.copyOf(headers);
    cookies = cookies == null ? List.of() : List.copyOf(cookies);
  }

  /** A copy of this action with {@code more} cookies appended (order preserved). */
  public HttpAction withCookies(SetCookie... more) {
    // Copied into a mutable list; the constructor then copies it again into an immutable one.
    final List<SetCookie> merged = new ArrayList<>(cookies);
    // A null cookie in more makes the constructor's List.copyOf throw.
    for (final SetCookie c : more) {
      merged.add(c);
    }
    return new HttpAction(status, headers, merged, body, contentType);
  }

  /** A {@code 303 See Other} to {@code location} with the given cookies. Never cacheable. */
  public static HttpAction redirect(final String location, final SetCookie... cookies) {
    final Map<String, String> h = new LinkedHashMap<>();
    h.put("Location", location);
    h.put("Cache-Control", "no-store");
    // List.of(cookies) rejects null elements; the body is null and no content type is set.
    return new HttpAction(303, h, List.of(cookies), null, null);
  }

  /** A UTF-8 HTML response with the given status. */
  public static HttpAction html(final int status, final String body) {
    // A null body throws NullPointerException at getBytes.
    return new HttpAction(
        status, Map.of(), List.of(), body.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
  }
}
