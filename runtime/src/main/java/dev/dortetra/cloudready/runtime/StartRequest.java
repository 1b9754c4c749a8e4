/*
 * Captures the request that started a session as an immutable record. The compact constructor
 * copies the headers into a case-insensitive sorted map of unmodifiable lists. The gateway factory
 * takes the scheme and host from the first X-Forwarded-Proto and X-Forwarded-Host values when
 * present, and otherwise falls back to the request's own scheme and Host header.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.gateway.GatewayRequest;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** What an app has to know about the request that started its session. */
public record StartRequest(String path, String query, String basePath,
		String scheme, String host, String remoteAddress, Map<String, List<String>> headers) {

	public StartRequest {
		// With CASE_INSENSITIVE_ORDER, names that differ only in case collapse into one key, the
		// later entry's values replacing the earlier. A null headers map or a null value list
		// throws here.
		Map<String, List<String>> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		headers.forEach((name, values) -> byName.put(name, List.copyOf(values)));
		headers = Collections.unmodifiableMap(byName);
	}

	static StartRequest of(String path, String query) {
		// Fixed scheme http and an empty base path, with no host, remote address or headers.
		return new StartRequest(path, query, "", "http", null, null, Map.of());
	}

	static StartRequest of(GatewayRequest request, String path) {
		Map<String, List<String>> headers = request.headers();
		InetAddress remote = request.remoteAddress();
		return new StartRequest(path, request.query(),
				request.basePath() == null ? "" : request.basePath(),
				first(headers, "X-Forwarded-Proto", request.scheme()),
				first(headers, "X-Forwarded-Host", request.header("Host").orElse(null)),
				remote == null ? null : remote.getHostAddress(), headers);
	}

	/** The first value of a header, matched case-insensitively. */
	public String header(String name) {
		List<String> values = headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** The first comma-separated value of the named header, or {@code fallback} when it is absent. */
	private static String first(Map<String, List<String>> headers, String name, String fallback) {
		// The gateway's raw header map is scanned with equalsIgnoreCase, because it is not yet
		// normalized by the record constructor.
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (header.getKey().equalsIgnoreCase(name) && !header.getValue().isEmpty()) {
				// Example: X-Forwarded-Proto "https, http" yields "https". Only the first list
				// entry is split, so later entries are ignored.
				return header.getValue().get(0).split(",")[0].trim();
			}
		}
		return fallback;
	}
}
