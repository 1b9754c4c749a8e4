/*
 * Adapts a Jetty request to both the runtime's SessionRequest and the gateway's GatewayRequest,
 * reading from the wrapped request on each call. Nothing is cached, so repeated calls repeat the
 * lookups and query parsing.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.gateway.GatewayRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;

/**
 * {@link SessionRequest} and {@link GatewayRequest} view over a Jetty
 * {@code org.eclipse.jetty.server.Request}.
 */
final class JettySessionRequest implements SessionRequest, GatewayRequest {

  private final Request request;

  JettySessionRequest(final Request request) {
    this.request = request;
  }

  @Override
  public Optional<String> header(final String name) {
    // Absent header gives empty; with repeated headers Jetty's get returns a single value.
    return Optional.ofNullable(request.getHeaders().get(name));
  }

  @Override
  public Optional<String> cookie(final String name) {
    // Guards a null cookie list as well as an empty one.
    final List<HttpCookie> cookies = Request.getCookies(request);
    if (cookies == null) {
      return Optional.empty();
    }
    // Names match case-sensitively, and when a name repeats the first cookie wins.
    return cookies.stream()
        .filter(c -> c.getName().equals(name))
        .map(HttpCookie::getValue)
        .findFirst();
  }

  @Override
  public Optional<String> principal() {
    // No principal is exposed; identity is derived by the SessionPolicy.
    return Optional.empty();
  }

  @Override
  public Map<String, List<String>> headers() {
    final Map<String, List<String>> headers = new LinkedHashMap<>();
    // Keeps arrival order, and a repeated header name collects all its values in one list.
    request.getHeaders().forEach(field ->
        headers.computeIfAbsent(field.getName(), name -> new ArrayList<>())
            .add(field.getValue()));
    return headers;
  }

  @Override
  public String scheme() {
    final String scheme = request.getHttpURI().getScheme();
    // Defaults to http when the URI carries no scheme.
    return scheme == null ? "http" : scheme;
  }

  @Override
  public InetAddress remoteAddress() {
    final SocketAddress remote = request.getConnectionMetaData().getRemoteSocketAddress();
    // A non-IP remote address gives null.
    if (remote instanceof InetSocketAddress inet) {
      return inet.getAddress();
    }
    return null;
  }

  @Override
  public String path() {
    return Request.getPathInContext(request);
  }

  // Served at the root context, so there is no base path.
  @Override
  public String basePath() {
    return "";
  }

  @Override
  public String query() {
    return request.getHttpURI().getQuery();
  }

  // Query parameters are parsed on demand.
  @Override
  public String queryParam(final String name) {
    // Re-parsed on every call; yields the first value, or null when the parameter is absent.
    return Request.extractQueryParameters(request).getValue(name);
  }

  @Override
  public String method() {
    return request.getMethod();
  }

  // The full request body.
  @Override
  public byte[] body() throws IOException {
    // Reads the entire body into one array and closes the stream afterwards.
    try (InputStream in = Content.Source.asInputStream(request)) {
      return in.readAllBytes();
    }
  }
}
