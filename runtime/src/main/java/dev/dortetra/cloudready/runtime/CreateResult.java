/*
 * Sealed set of session-request outcomes: created, reattached to an existing session, refused,
 * challenged with an HTTP action, or turned away at capacity.
 */
package dev.dortetra.cloudready.runtime;

public sealed interface CreateResult {

  record Created(Session session) implements CreateResult {
  }

  record Reattached(Session session) implements CreateResult {
  }

  record Unauthorized(String reason) implements CreateResult {
  }

  record Challenge(HttpAction action) implements CreateResult {
  }

  record AtCapacity() implements CreateResult {
  }

}
