/*
 * Holds cookie settings: path, HttpOnly and Secure flags, SameSite mode and max age in seconds.
 */
package dev.dortetra.cloudready.runtime;

public record CookieAttrs(String path, boolean httpOnly, boolean secure, CookieAttrs.SameSite sameSite, long maxAgeSeconds) {

  public enum SameSite {
    STRICT, LAX, NONE
  }

}
