package dev.dortetra.cloudready.runtime;

/**
 * State for one in-flight login round-trip to the identity provider, held until
 * the browser is redirected back.
 *
 * @param nonce           random token sent to the IdP as {@code state} and used to
 *                        look up this handshake on return
 * @param pkceVerifier    PKCE {@code code_verifier} presented to redeem the code
 * @param returnTo        path to send the user to after the callback, or {@code null}
 * @param browserBinding  value binding the handshake to the browser that started it
 * @param createdMillis   wall-clock creation time
 */
record PendingHandshake(String nonce, String pkceVerifier, String returnTo,
                        String browserBinding, long createdMillis) {
}
