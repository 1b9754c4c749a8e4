/*
 * Checks JWTs with a nimbus-jose processor assembled once in build: forSecret uses a shared HMAC
 * secret with the HS algorithms, forJwksUrl takes keys from a JWKS URL and accepts the RS, PS and
 * ES algorithms. verifyClaims runs the signature and claim checks and maps any exception to empty;
 * verify then extracts the configured user claim as a non-blank scalar string.
 */
package dev.dortetra.cloudready.runtime;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.ImmutableSecret;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Verifies inbound request JWTs for the {@link JwtBoundCookiePolicy}, backed by nimbus-jose's
 * {@link DefaultJWTProcessor}:
 *
 * <ul>
 *   <li><b>Signature</b> — only the configured algorithm set is accepted by the key selector.
 *   <li><b>Time</b> — {@code exp} is <em>required</em>.
 *   <li><b>Issuer</b> — required when configured.
 *   <li><b>Audience</b> — required when configured.
 *   <li><b>User claim</b> — the configured user-id claim must be present and a non-blank scalar.
 * </ul>
 */
final class JwtVerifier {

  /**
   * Symmetric family only, so a secret-based verifier rejects tokens whose header names an
   * asymmetric algorithm.
   */
  private static final Set<JWSAlgorithm> HMAC_ALGS =
      Set.of(JWSAlgorithm.HS256, JWSAlgorithm.HS384, JWSAlgorithm.HS512);

  /**
   * Used for JWKS keys; no HMAC algorithm is in this set.
   */
  private static final Set<JWSAlgorithm> ASYMMETRIC_ALGS =
      Set.of(
          JWSAlgorithm.RS256,
          JWSAlgorithm.RS384,
          JWSAlgorithm.RS512,
          JWSAlgorithm.PS256,
          JWSAlgorithm.PS384,
          JWSAlgorithm.PS512,
          JWSAlgorithm.ES256,
          JWSAlgorithm.ES384,
          JWSAlgorithm.ES512);

  private final ConfigurableJWTProcessor<SecurityContext> processor;

  /** The claim holding the user id. */
  private final String userClaim;

  JwtVerifier(
      final ConfigurableJWTProcessor<SecurityContext> processor, final String userClaim) {
    this.processor = processor;
    this.userClaim = userClaim;
  }

  /**
   * The full verified claims set (signature, timing, issuer and audience checked). Empty for any
   * verification failure or a null/blank token.
   */
  Optional<JWTClaimsSet> verifyClaims(final String token) {
    if (token == null || token.isBlank()) {
      return Optional.empty();
    }
    try {
      return Optional.of(processor.process(token, null));
    } catch (Exception e) {
      // Bad signature / expired / wrong issuer or audience / malformed → reject.
      return Optional.empty();
    }
  }

  /** The configured user-claim value of a verified token; empty when absent or non-scalar. */
  Optional<String> verify(final String token) {
    return verifyClaims(token).flatMap(this::scalarUserClaim);
  }

  private Optional<String> scalarUserClaim(final JWTClaimsSet claims) {
    final Object value = claims.getClaim(userClaim);
    // Lists, maps and arrays are rejected so a multi-valued claim never becomes a user id; numbers
    // and booleans pass through toString, e.g. 42 becomes "42".
    if (value == null
        || value instanceof Iterable<?>
        || value instanceof Map<?, ?>
        || value.getClass().isArray()) {
      return Optional.empty();
    }
    final String user = value.toString();
    return user.isBlank() ? Optional.empty() : Optional.of(user);
  }

  /**
   * Build a verifier from a shared HMAC {@code secret}; {@code issuer}/{@code audience} are
   * enforced when non-blank. {@code userClaim} is the claim holding the user id.
   */
  static JwtVerifier forSecret(
      final byte[] secret, final String issuer, final String audience, final String userClaim) {
    return build(new ImmutableSecret<>(secret), HMAC_ALGS, issuer, audience, userClaim);
  }

  /** Build a verifier whose keys come from the JWKS document at {@code jwksUrl}. */
  static JwtVerifier forJwksUrl(
      final URL jwksUrl, final String issuer, final String audience, final String userClaim) {
    // Keys are obtained through nimbus-jose's JWK source for this URL rather than loaded here.
    final JWKSource<SecurityContext> source =
        JWKSourceBuilder.create(jwksUrl).build();
    return build(source, ASYMMETRIC_ALGS, issuer, audience, userClaim);
  }

  /** The asymmetric algorithms accepted: the RS, PS and ES families. */
  static Set<JWSAlgorithm> asymmetricAlgs() {
    return ASYMMETRIC_ALGS;
  }

  /**
   * Assemble the processor: a key selector over {@code algorithms} and {@code keySource}, and the
   * claims policy — issuer (exact, when configured), audience (when configured), and required
   * user claim and {@code exp}.
   */
  static JwtVerifier build(
      final JWKSource<SecurityContext> keySource,
      final Set<JWSAlgorithm> algorithms,
      final String issuer,
      final String audience,
      final String userClaim) {
    final DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
    processor.setJWSKeySelector(
        new JWSVerificationKeySelector<>(new LinkedHashSet<>(algorithms), keySource));

    // Exact issuer match when configured; audience when configured; the user claim and exp are
    // required, so a token without an expiry never verifies.
    final JWTClaimsSet.Builder exactMatch = new JWTClaimsSet.Builder();
    if (issuer != null && !issuer.isBlank()) {
      // A null or blank issuer means no issuer check at all.
      exactMatch.issuer(issuer);
    }
    final Set<String> requiredClaims = new LinkedHashSet<>();
    requiredClaims.add(userClaim);
    requiredClaims.add("exp");
    // A null audience turns off the audience check in DefaultJWTClaimsVerifier.
    final String requiredAudience = (audience != null && !audience.isBlank()) ? audience : null;
    processor.setJWTClaimsSetVerifier(
        new DefaultJWTClaimsVerifier<>(requiredAudience, exactMatch.build(), requiredClaims));

    return new JwtVerifier(processor, userClaim);
  }
}
