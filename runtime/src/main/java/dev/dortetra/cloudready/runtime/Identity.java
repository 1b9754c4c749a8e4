/*
 * Value type for the caller of a request, validated on construction; of builds one from a subject
 * alone, as the JWT policy does with a verified user claim.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Map;
import java.util.Set;

/**
 * Who a request is. {@code subject} is required and is what session continuity keys on;
 * {@code claims} and {@code roles} are carried as immutable copies.
 */
public record Identity(
    String subject,
    String externalSessionId,
    Map<String, String> claims,
    Set<String> roles) {

  public Identity {
    // isBlank treats whitespace-only as missing, so " " is rejected like null.
    if (subject == null || subject.isBlank()) {
      throw new IllegalArgumentException("subject must not be null/blank");
    }
    claims = claims == null ? Map.of() : Map.copyOf(claims);
    roles = roles == null ? Set.of() : Set.copyOf(roles);
  }

  public static Identity of(final String subject) {
    return new Identity(subject, null, Map.of(), Set.of());
  }
}
