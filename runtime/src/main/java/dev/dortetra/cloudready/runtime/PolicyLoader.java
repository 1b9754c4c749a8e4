/*
 * Turns a JSON policy file into the session policy that guards incoming requests, plus a dashboard
 * access flag. readConfigFile locates and reads the file, parseCfg turns it into a map, and
 * policyFromCfg dispatches on the policy key to a builder. Each builder validates its fields,
 * resolves whole-value ${VAR} references through an injected environment lookup and creates a
 * fresh BrowserStateRegistry; where proxies are configured, it wraps the policy in a
 * TrustedProxyGuard. Config errors found here surface as IllegalArgumentException at load time.
 * configure installs the results on the bridge, while load and fromJson only return the policy.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Parses the policy config ({@code evolve.policy.json} by default, falling back to
 * {@code cloudready.policy.json}, overridable via the {@link Settings} property
 * {@code policy.file}) into a {@link SessionPolicy}.
 *
 * <p>Supported policies: {@code anonymous}, {@code user-bound-cookie} (requires
 * {@code userHeader} and a non-empty {@code trustedProxies}, optional
 * {@code trustToken}), {@code jwt-bound} (exactly one of {@code secret} or
 * {@code jwksUrl}, optional {@code issuer}/{@code audience}/{@code userClaim}
 * (default {@code sub}), optional {@code trustedProxies} + {@code trustToken}) and
 * {@code oidc} ({@code issuer}, {@code clientId}, {@code publicBaseUrl}, optional
 * {@code clientSecret}, {@code scopes}, {@code redirectPath},
 * {@code postLogoutRedirectUri}, {@code sessionScope}, {@code idpInitiated},
 * {@code authSessionTtlSeconds} (default 86400), {@code adminRole}). Values written
 * as {@code ${VAR}} are resolved from the environment.
 *
 * <p>The optional {@code dev} flag defaults to false; its negation is passed to the
 * interactive policies.
 *
 * <p>No policy file → {@link AnonymousPolicy}.
 *
 * <p>{@code "dashboardAccess"} is {@code "local"} (default) or {@code "open"}.
 */
public final class PolicyLoader {

    private static final Logger LOG = Logger.getLogger(PolicyLoader.class.getName());

    /** System property naming the policy file. */
    static final String FILE_PROPERTY = "evolve.policy.file";

    /** Default policy file name, and the legacy name used as a fallback. */
    static final String DEFAULT_FILE = "evolve.policy.json";
    static final String LEGACY_DEFAULT_FILE = "cloudready.policy.json";

    /** Absolute TTL handed to each {@link BrowserStateRegistry}. */
    private static final Duration REGISTRY_TTL = Duration.ofHours(25);

    private PolicyLoader() {}

    /**
     * Loads the policy file and installs the resulting {@link SessionPolicy} and the
     * dashboard access setting onto the bridge. No config file → Anonymous.
     */
    public static void configure(CloudReadyHttpBridge bridge) {
        // With no file, the bridge gets an anonymous policy and its management access setting is
        // left unchanged.
        String json = readConfigFile();
        if (json == null) {
            bridge.setPolicy(new AnonymousPolicy(bridge.sessionManager()));
            return;
        }
        Map<String, Object> cfg = parseCfg(json);
        // The live process environment is used here; fromJson lets other callers inject a
        // different lookup.
        bridge.setPolicy(policyFromCfg(cfg, bridge.sessionManager(), System::getenv));
        // This is set only after the policy is built, so an invalid policy throws before the
        // dashboard setting changes, while a bad dashboardAccess value throws after the policy is
        // already installed.
        bridge.setManagementOpenAccess(managementOpen(cfg));
    }

    /**
     * Loads and parses the policy file into a {@link SessionPolicy}.
     * Throws {@link IllegalArgumentException} on a malformed config or unresolved
     * {@code ${VAR}}. No file → Anonymous.
     */
    public static SessionPolicy load(SessionManager sessionManager) {
        String json = readConfigFile();
        if (json == null) {
            return new AnonymousPolicy(sessionManager);
        }
        return fromJson(json, sessionManager, System::getenv);
    }

    /** Reads the configured policy file, or returns {@code null} when none is present.
     * An explicitly configured file that is missing fails instead of falling back
     * to anonymous. */
    private static String readConfigFile() {
        // An explicit path comes from the Settings key policy.file; without it, Settings.file is
        // given the default and legacy file names to choose between.
        String override = Settings.property("policy.file");
        Path file = override != null ? Path.of(override)
                : Settings.file(Path.of(""), DEFAULT_FILE, LEGACY_DEFAULT_FILE);
        boolean explicit = override != null;
        if (!Files.exists(file)) {
            if (explicit) {
                throw new IllegalArgumentException(
                        "Configured policy file not found: " + file.toAbsolutePath()
                                + " (-Devolve.policy.file)");
            }
            LOG.info(() -> "No evolve.policy.json found; using the anonymous session policy");
            return null;
        }
        String json;
        try {
            // Files.readString decodes as UTF-8, and malformed input fails as an IOException. Read
            // failures are wrapped in the unchecked IllegalStateException, so configure and load
            // declare no checked exceptions.
            json = Files.readString(file);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read policy file: " + file.toAbsolutePath(), e);
        }
        LOG.info(() -> "Loading session policy from " + file.toAbsolutePath());
        return json;
    }

    /** Builds a {@link SessionPolicy} from a JSON config string. All env-var
     * resolution goes through {@code env}, so callers can pass a stub. */
    static SessionPolicy fromJson(String json, SessionManager sessionManager,
                                  Function<String, String> env) {
        Map<String, Object> cfg = parseCfg(json);
        // This makes load reject the same configs configure rejects, even though load never
        // installs the dashboard setting.
        managementOpen(cfg); // validate "dashboardAccess" only
        return policyFromCfg(cfg, sessionManager, env);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseCfg(String json) {
        Object parsed = new JSON().fromJSON(json);
        // Anything other than a JSON object at the top level, such as an array or a bare string,
        // is rejected before any key lookup.
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("Policy config must be a JSON object");
        }
        return (Map<String, Object>) parsed;
    }

    /**
     * Reads the top-level {@code "dashboardAccess": "local"|"open"} key; any other
     * value fails at config load.
     */
    static boolean managementOpen(Map<String, Object> cfg) {
        // Matching is exact and case-sensitive: an absent key gives local (false) and "open" gives
        // true. "Open", or a non-string like true that str turns into "true", throws.
        return switch (str(cfg, "dashboardAccess", "local")) {
            case "open" -> true;
            case "local" -> false;
            default -> throw new IllegalArgumentException(
                    "dashboardAccess must be \"local\" or \"open\", got: "
                            + str(cfg, "dashboardAccess", "local"));
        };
    }

    private static SessionPolicy policyFromCfg(Map<String, Object> cfg, SessionManager sessionManager,
                                               Function<String, String> env) {
        // A config without a policy key yields anonymous, the same as having no file, though
        // configure still applies dashboardAccess.
        String policy = str(cfg, "policy", "anonymous");
        return switch (policy) {
            case "anonymous" -> new AnonymousPolicy(sessionManager);
            case "user-bound-cookie" -> buildUserBound(cfg, sessionManager, env);
            case "jwt-bound" -> buildJwtBound(cfg, sessionManager, env);
            case "oidc" -> buildOidc(cfg, sessionManager, env);
            default -> throw new IllegalArgumentException("Unknown policy: " + policy);
        };
    }

    private static SessionPolicy buildUserBound(Map<String, Object> cfg, SessionManager sessionManager,
                                                Function<String, String> env) {
        // Blank or missing userHeader fails through requireStr before proxies are checked.
        String userHeader = requireStr(cfg, "userHeader");
        // An empty trustedProxies list would refuse every request, so reject it here.
        List<CidrRange> trustedProxies = parseCidrs(cfg.get("trustedProxies"));
        if (trustedProxies.isEmpty()) {
            throw new IllegalArgumentException(
                    "user-bound-cookie requires a non-empty trustedProxies list (no trusted proxy means every request is refused)");
        }
        // Only a JSON boolean true enables dev mode; a quoted "true" or any other value leaves it
        // off.
        boolean devMode = Boolean.TRUE.equals(cfg.get("dev"));
        // Each builder call creates its own registry with the 25-hour TTL and the system clock.
        BrowserStateRegistry registry = new BrowserStateRegistry(sessionManager, REGISTRY_TTL, Instant::now);
        UserBoundCookiePolicy inner = new UserBoundCookiePolicy(sessionManager, registry,
                userHeader, !devMode);
        // Without trustToken, both the header and value passed to the guard are null.
        return new TrustedProxyGuard(inner, trustedProxies,
                trustTokenHeader(cfg, env), trustTokenValue(cfg, env));
    }

    private static SessionPolicy buildJwtBound(Map<String, Object> cfg, SessionManager sessionManager,
                                               Function<String, String> env) {
        String issuer = optStr(cfg, "issuer");
        String audience = optStr(cfg, "audience");
        String userClaim = str(cfg, "userClaim", "sub");
        String authCookie = optStr(cfg, "authCookie");
        boolean devMode = Boolean.TRUE.equals(cfg.get("dev"));
        // The verifier is built before trustedProxies is read, so a key misconfiguration is
        // reported ahead of any proxy error.
        JwtVerifier verifier = buildVerifier(cfg, env, issuer, audience, userClaim);
        BrowserStateRegistry registry = new BrowserStateRegistry(sessionManager, REGISTRY_TTL, Instant::now);
        JwtBoundCookiePolicy inner = new JwtBoundCookiePolicy(sessionManager, registry, verifier, authCookie,
                !devMode);
        List<CidrRange> trustedProxies = parseCidrs(cfg.get("trustedProxies"));
        if (trustedProxies.isEmpty()) {
            // The test is on the raw value, so with no proxies listed even a malformed trustToken
            // produces this error rather than a parse error.
            if (cfg.get("trustToken") != null) {
                throw new IllegalArgumentException(
                        "jwt-bound trustToken requires a non-empty trustedProxies list "
                        + "(the trust token is enforced by the proxy guard)");
            }
            // With no proxies, the cookie policy is returned without a guard.
            return inner;
        }
        return new TrustedProxyGuard(inner, trustedProxies,
                trustTokenHeader(cfg, env), trustTokenValue(cfg, env));
    }

    private static SessionPolicy buildOidc(Map<String, Object> cfg, SessionManager sessionManager,
                                           Function<String, String> env) {
        // A JSON number is truncated by longValue (3600.9 becomes 3600); a quoted "3600" is not a
        // Number and falls back to 86400.
        long ttl = cfg.get("authSessionTtlSeconds") instanceof Number n ? n.longValue() : OidcConfig.DEFAULT_AUTH_SESSION_TTL_SECONDS;
        // Arguments are positional and must follow the OidcConfig constructor order. Of these
        // fields, only clientSecret goes through expandEnv; an absent or blank secret becomes an
        // empty string rather than null, and postLogoutRedirectUri uses str, so a blank value is
        // kept as given.
        OidcConfig oidc = new OidcConfig(
                requireStr(cfg, "issuer"),
                requireStr(cfg, "clientId"),
                optStr(cfg, "clientSecret") == null ? "" : expandEnv(optStr(cfg, "clientSecret"), env),
                optStr(cfg, "scopes"),
                optStr(cfg, "redirectPath"),
                requireStr(cfg, "publicBaseUrl"),
                str(cfg, "postLogoutRedirectUri", ""),
                optStr(cfg, "sessionScope"),
                Boolean.TRUE.equals(cfg.get("idpInitiated")),
                ttl,
                optStr(cfg, "adminRole"));
        boolean devMode = Boolean.TRUE.equals(cfg.get("dev"));
        BrowserStateRegistry registry = new BrowserStateRegistry(sessionManager, REGISTRY_TTL, Instant::now);
        // The policy uses the real wall clock.
        return new OidcPolicy(sessionManager, registry, oidc, new OidcAuthenticator(oidc),
                !devMode, System::currentTimeMillis);
    }

    /** Selects the verification key source: exactly one of {@code secret} (resolved
     * through {@code env}, at least 32 bytes) for HMAC, or {@code jwksUrl} for a JWKS
     * key set. Throws when neither or both are set. */
    private static JwtVerifier buildVerifier(Map<String, Object> cfg, Function<String, String> env,
                                             String issuer, String audience, String userClaim) {
        String secretRef = optStr(cfg, "secret");
        String jwksUrlRef = optStr(cfg, "jwksUrl");
        // The equality holds when both are null or both are set, so configuring neither key or
        // both keys throws.
        if ((secretRef == null) == (jwksUrlRef == null)) {
            throw new IllegalArgumentException(
                    "jwt-bound requires exactly one of 'secret' or 'jwksUrl'");
        }
        if (secretRef != null) {
            // The length counts UTF-8 bytes after env resolution, so 32 ASCII characters pass, 31
            // fail, and each multi-byte character counts as several bytes.
            byte[] secret = expandEnv(secretRef, env).getBytes(StandardCharsets.UTF_8);
            if (secret.length < 32) {
                throw new IllegalArgumentException(
                        "jwt-bound 'secret' must be at least 32 bytes (256 bits) for HMAC");
            }
            return JwtVerifier.forSecret(secret, issuer, audience, userClaim);
        }
        String jwksUrl = expandEnv(jwksUrlRef, env);
        try {
            // URI.create rejects bad syntax with IllegalArgumentException; toURL rejects a
            // relative URI the same way and an unknown scheme with MalformedURLException. Both are
            // rewrapped with the URL in the message.
            return JwtVerifier.forJwksUrl(URI.create(jwksUrl).toURL(), issuer, audience, userClaim);
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid jwksUrl: " + jwksUrl, e);
        }
    }

    private static String trustTokenHeader(Map<String, Object> cfg, Function<String, String> env) {
        // Each accessor parses trustToken again, so env resolution runs twice, and a missing
        // variable fails on the header call first.
        String[] tt = parseTrustToken(cfg.get("trustToken"), env);
        return tt == null ? null : tt[0];
    }

    private static String trustTokenValue(Map<String, Object> cfg, Function<String, String> env) {
        String[] tt = parseTrustToken(cfg.get("trustToken"), env);
        return tt == null ? null : tt[1];
    }

    private static List<CidrRange> parseCidrs(Object value) {
        List<CidrRange> ranges = new ArrayList<>();
        // An absent key gives an empty list, which callers treat as no proxies. A non-array value
        // throws from asArray, and each string entry goes to CidrRange.parse.
        if (value == null) return ranges;
        for (Object item : asArray(value)) {
            if (!(item instanceof String s)) {
                throw new IllegalArgumentException("trustedProxies entries must be CIDR strings");
            }
            ranges.add(CidrRange.parse(s));
        }
        return ranges;
    }

    /** Parses an optional {@code {header, value}} trust token; returns
     * {@code {header, resolvedValue}} or {@code null} when unconfigured. */
    private static String[] parseTrustToken(Object value, Function<String, String> env) {
        if (value == null) return null;
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("trustToken must be a JSON object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> tt = (Map<String, Object>) value;
        // Only the value is env-resolved; the header name is used literally.
        String header = requireStr(tt, "header");
        String rawValue = requireStr(tt, "value");
        return new String[] {header, expandEnv(rawValue, env)};
    }

    /** Resolves a {@code ${VAR}} reference through {@code env}; any other value is
     * returned as-is. */
    private static String expandEnv(String value, Function<String, String> env) {
        // Only a value that is entirely one reference is resolved: "${JWT_SECRET}" looks up
        // JWT_SECRET, while "Bearer ${T}" is returned unchanged.
        if (value.startsWith("${") && value.endsWith("}")) {
            String name = value.substring(2, value.length() - 1);
            String resolved = env.apply(name);
            if (resolved == null) {
                // An unset variable fails the load rather than falling back to the literal text.
                throw new IllegalArgumentException("Environment variable not set: " + name);
            }
            return resolved;
        }
        return value;
    }

    /** Accepts a JSON array parsed either as {@code Object[]} or as a {@code List}. */
    private static Object[] asArray(Object value) {
        if (value instanceof Object[] arr) return arr;
        if (value instanceof List<?> list) return list.toArray();
        throw new IllegalArgumentException("Expected a JSON array");
    }

    private static String str(Map<String, Object> cfg, String key, String defaultValue) {
        Object v = cfg.get(key);
        // Non-string JSON values are accepted through toString, so a number or boolean becomes its
        // printed form rather than an error.
        return v == null ? defaultValue : v.toString();
    }

    /** Optional string field: absent, JSON {@code null}, or blank → {@code null}. */
    private static String optStr(Map<String, Object> cfg, String key) {
        Object v = cfg.get(key);
        if (v == null) return null;
        String s = v.toString();
        return s.isBlank() ? null : s;
    }

    private static String requireStr(Map<String, Object> cfg, String key) {
        Object v = cfg.get(key);
        // Blank counts as missing, so "  " fails just like an absent key or a JSON null.
        if (v == null || v.toString().isBlank()) {
            throw new IllegalArgumentException("Missing required config field: " + key);
        }
        return v.toString();
    }
}
