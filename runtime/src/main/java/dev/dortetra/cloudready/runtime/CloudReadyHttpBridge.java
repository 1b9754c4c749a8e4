/*
 * The HTTP and WebSocket front of the runtime, on Jetty 12 core handlers. Every plain request is
 * adapted by JettySessionRequest and answered by handle, the GatewayHandler: the policy's own
 * routes first, then the management routes (/dashboard and /api/...), the session routes
 * (/session/<id>/...), and the entry paths, where the policy resolves or creates a session and a
 * created one is started on its SessionThread. /comm/<id> upgrades to a WebSocket through
 * upgradeComm, the CommGateway, and a CommProxy relays it to the session's backend comm socket.
 * Management routes need the policy's consent and, unless open access is set, a loopback caller.
 */
package dev.dortetra.cloudready.runtime;

import dev.dortetra.cloudready.gateway.CommBridge;
import dev.dortetra.cloudready.gateway.CommGateway;
import dev.dortetra.cloudready.gateway.CommSink;
import dev.dortetra.cloudready.gateway.CommUpgrade;
import dev.dortetra.cloudready.gateway.GatewayHandler;
import dev.dortetra.cloudready.gateway.GatewayRequest;
import dev.dortetra.cloudready.gateway.GatewayResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.websocket.api.Session.Listener;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/** The runtime's HTTP/WebSocket server: sessions, management and comm relay. */
public final class CloudReadyHttpBridge implements GatewayHandler, CommGateway {

  private static final Logger LOG = Logger.getLogger(CloudReadyHttpBridge.class.getName());
  private static final String SESSION_PREFIX = "/session/";
  private static final String COMM_PREFIX = "/comm/";

  private final SessionManager sessionManager;
  private final int maxSessions;
  private final AppMetadata appMetadata;
  private volatile SessionPolicy policy;
  private volatile boolean managementOpenAccess;
  private volatile Set<String> entryPaths = Set.of("/");
  private volatile SessionRoutes sessionRoutes;
  private Server server;
  private WebSocketClient commClient;

  public CloudReadyHttpBridge(int maxSessions, AppMetadata appMetadata) {
    this.maxSessions = maxSessions;
    this.appMetadata = appMetadata;
    this.sessionManager = new SessionManager(maxSessions, Duration.ofMinutes(5));
    this.policy = new AnonymousPolicy(sessionManager);
  }

  public SessionManager sessionManager() { return sessionManager; }

  public SessionPolicy policy() { return policy; }

  public void setPolicy(SessionPolicy policy) { this.policy = policy; }

  public void setManagementOpenAccess(boolean open) { this.managementOpenAccess = open; }

  public void setEntryPaths(Collection<String> paths) { this.entryPaths = Set.copyOf(paths); }

  public void setSessionRoutes(SessionRoutes routes) { this.sessionRoutes = routes; }

  /** Starts the server on {@code port} (0 for any) and returns the port bound. */
  public synchronized int startStandalone(int port) throws IOException {
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setPort(port);
    server.addConnector(connector);
    WebSocketUpgradeHandler upgrade = WebSocketUpgradeHandler.from(server, container -> {
      container.setMaxBinaryMessageSize(MAX_MESSAGE_BYTES);
      container.setMaxTextMessageSize(MAX_MESSAGE_BYTES);
      container.setIdleTimeout(IDLE_TIMEOUT);
      container.addMapping(COMM_PREFIX + "*", (req, resp, callback) -> {
        CommUpgrade upgraded = upgradeComm(new JettySessionRequest(req));
        if (upgraded instanceof CommUpgrade.Accepted accepted) return new CommEndpoint(accepted.bridge());
        Response.writeError(req, resp, callback, upgraded instanceof CommUpgrade.Refused refused ? refused.status() : 404);
        return null;
      });
    });
    upgrade.setHandler(new Handler.Abstract() {
      @Override
      public boolean handle(Request request, Response response, Callback callback) {
        write(CloudReadyHttpBridge.this.handle(new JettySessionRequest(request)), response, callback);
        return true;
      }
    });
    server.setHandler(upgrade);
    commClient = new WebSocketClient();
    try {
      commClient.start();
      server.start();
    } catch (Exception e) {
      stop();
      throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
    }
    return connector.getLocalPort();
  }

  public synchronized void stop() {
    try {
      if (server != null) server.stop();
      if (commClient != null) commClient.stop();
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Stopping the HTTP bridge failed", e);
    }
  }

  /** The client that CommProxy dials the sessions' backend comm sockets with. */
  WebSocketClient commClient() { return commClient; }

  void commConnectionOpened(String sessionId) {
    sessionManager.getSession(sessionId).ifPresent(Session::markClientConnected);
  }

  void commConnectionClosed(String sessionId) {
    LOG.fine("Comm connection of session " + sessionId + " closed");
  }

  @Override
  public CommUpgrade upgradeComm(GatewayRequest request) {
    if (!request.path().startsWith(COMM_PREFIX)) return new CommUpgrade.NotComm();
    String sessionId = request.path().substring(COMM_PREFIX.length());
    if (sessionManager.getSession(sessionId).isEmpty()) return new CommUpgrade.Refused(404);
    if (!owns(GatewaySessionRequest.of(request), sessionId)) return new CommUpgrade.Refused(403);
    return new CommUpgrade.Accepted(new CommProxy(this, sessionId));
  }

  @Override
  public GatewayResponse handle(GatewayRequest request) {
    SessionRequest req = GatewaySessionRequest.of(request);
    SessionPolicy current = policy;
    Optional<HttpAction> own = current.route(req);
    if (own.isPresent()) return GatewayResponses.of(own.get());
    String path = request.path();
    if (path.equals("/dashboard") || path.startsWith("/api/")) return management(request, req, current);
    if (path.startsWith(SESSION_PREFIX)) return sessionRoute(request, req, path.substring(SESSION_PREFIX.length()));
    if (entryPaths.contains(path)) return entry(request, req, current);
    return GatewayResponses.text(404, "Not found: " + path);
  }

  private GatewayResponse entry(GatewayRequest request, SessionRequest req, SessionPolicy current) {
    CreateResult result = current.resolveOrCreate(req);
    Session session;
    if (result instanceof CreateResult.Created created) {
      session = created.session();
      session.setStart(StartRequest.of(request, request.path()));
      SessionThread thread = new SessionThread(sessionManager, session);
      thread.start();
      try {
        thread.awaitStarted(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    } else if (result instanceof CreateResult.Reattached reattached) {
      session = reattached.session();
    } else if (result instanceof CreateResult.Challenge challenge) {
      return GatewayResponses.of(challenge.action());
    } else if (result instanceof CreateResult.Unauthorized unauthorized) {
      return current.challenge(req).map(GatewayResponses::of).orElseGet(() ->
          GatewayResponses.html(403, "<h1>Unauthorized</h1><p>" + htmlEscape(unauthorized.reason()) + "</p>"));
    } else {
      return GatewayResponses.html(503, "<h1>At capacity</h1><p>All " + maxSessions
          + " sessions are in use. Try again later.</p>");
    }
    session.touch();
    GatewayResponses.CookieJar jar = new GatewayResponses.CookieJar();
    current.onResponse(req, jar, session);
    String url = session.getApplicationUrl();
    GatewayResponse response = url != null ? GatewayResponses.redirect(url) : sessionPage(session);
    return GatewayResponses.withCookies(response, jar.cookies());
  }

  private GatewayResponse sessionRoute(GatewayRequest request, SessionRequest req, String rest) {
    int slash = rest.indexOf('/');
    String sessionId = slash < 0 ? rest : rest.substring(0, slash);
    Optional<Session> session = sessionManager.getSession(sessionId);
    if (session.isEmpty() || !owns(req, sessionId)) return GatewayResponses.text(404, "No such session: " + sessionId);
    session.get().touch();
    String path = slash < 0 ? "/" : rest.substring(slash);
    SessionRoutes routes = sessionRoutes;
    return routes == null ? sessionPage(session.get())
        : routes.handle(request, session.get(), path, () -> sessionPage(session.get()));
  }

  private boolean owns(SessionRequest req, String sessionId) {
    return policy.ownedSessionIds(req).map(ids -> ids.contains(sessionId)).orElse(true);
  }

  private static GatewayResponse sessionPage(Session session) {
    String id = htmlEscape(session.sessionId());
    return GatewayResponses.html(200, "<!DOCTYPE html><html><head><title>Cloud Ready session " + id
        + "</title></head><body data-session=\"" + id + "\" data-comm=\"" + COMM_PREFIX + id + "\"><h1>Session "
        + id + "</h1><p>State: " + session.state() + "</p></body></html>");
  }

  private GatewayResponse management(GatewayRequest request, SessionRequest req, SessionPolicy current) {
    InetAddress remote = request.remoteAddress();
    boolean local = remote != null && remote.isLoopbackAddress();
    if (!(managementOpenAccess || local) || !current.managementAuthorized(req)) {
      return current.challenge(req).map(GatewayResponses::of)
          .orElseGet(() -> GatewayResponses.text(403, "Forbidden"));
    }
    String path = request.path();
    boolean post = "POST".equals(request.method());
    if (path.equals("/dashboard")) return GatewayResponses.html(200, dashboard());
    if (path.equals("/api/status")) return json(status());
    if (path.equals("/api/sessions")) return json(sessionManager.allSessions().stream().map(s -> sessionJson(s)).toList());
    if (path.equals("/api/events")) return json(sessionManager.recentEvents().stream().map(e -> Map.of(
        "type", e.type().name(), "sessionId", e.sessionId(), "timestamp", e.timestamp().toString(),
        "detail", e.detail() == null ? "" : e.detail())).toList());
    if (path.equals("/api/failures")) return json(sessionManager.failedSessions().stream().map(f -> Map.of(
        "sessionId", f.sessionId(), "failedAt", f.failedAt().toString(), "started", f.started(),
        "cause", String.valueOf(f.cause()))).toList());
    if (post && path.equals("/api/drain")) {
      sessionManager.startDraining();
      return json(status());
    }
    String[] parts = path.split("/");
    // "/api/sessions/<id>/<action>" splits into "", "api", "sessions", id, action.
    if (post && parts.length == 5 && parts[2].equals("sessions")) {
      Boolean done = switch (parts[4]) {
        case "terminate" -> sessionManager.terminateSession(parts[3]);
        case "suspend" -> sessionManager.suspendSession(parts[3]);
        case "resume" -> sessionManager.resumeSession(parts[3]);
        default -> null;
      };
      if (done != null) return json(Map.of("sessionId", parts[3], "action", parts[4], "done", done));
    }
    return GatewayResponses.text(404, "Not found: " + path);
  }

  private Map<String, Object> status() {
    Map<String, Object> status = new LinkedHashMap<>();
    status.put("activeSessions", sessionManager.activeSessionCount());
    status.put("totalSessions", sessionManager.totalSessionCount());
    status.put("maxSessions", maxSessions);
    status.put("draining", sessionManager.isDraining());
    if (appMetadata != null) {
      status.put("mainClass", appMetadata.mainClass());
      status.put("sha256", appMetadata.sha256());
      status.put("loadedAt", String.valueOf(appMetadata.loadedAt()));
    }
    return status;
  }

  private static Map<String, Object> sessionJson(Session s) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("sessionId", s.sessionId());
    m.put("state", s.state().name());
    m.put("createdAt", s.createdAt().toString());
    m.put("lastActivity", s.lastActivity().toString());
    m.put("applicationUrl", s.getApplicationUrl());
    return m;
  }

  private String dashboard() {
    StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Cloud Ready dashboard</title></head><body>");
    html.append("<h1>Cloud Ready</h1><p>").append(htmlEscape(appMetadata == null ? "" : appMetadata.mainClass()))
        .append(" — ").append(sessionManager.activeSessionCount()).append(" active of ")
        .append(maxSessions == 0 ? "unlimited" : String.valueOf(maxSessions)).append("</p>");
    html.append("<table><tr><th>Session</th><th>State</th><th>Created</th><th>Last activity</th></tr>");
    for (Session s : sessionManager.allSessions()) {
      html.append("<tr><td>").append(htmlEscape(s.sessionId())).append("</td><td>").append(s.state())
          .append("</td><td>").append(s.createdAt()).append("</td><td>").append(s.lastActivity()).append("</td></tr>");
    }
    html.append("</table><h2>Failed sessions</h2><ul>");
    for (FailedSession f : sessionManager.failedSessions()) {
      html.append("<li>").append(htmlEscape(f.sessionId())).append(": ").append(htmlEscape(String.valueOf(f.cause()))).append("</li>");
    }
    return html.append("</ul></body></html>").toString();
  }

  private static GatewayResponse json(Object value) {
    return GatewayResponses.json(200, new JSON().toJSON(value));
  }

  /** Escapes the five HTML-special characters. */
  public static String htmlEscape(String s) {
    if (s == null) return "";
    StringBuilder out = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append("&quot;");
        case '\'' -> out.append("&#39;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }

  private static void write(GatewayResponse gw, Response response, Callback callback) {
    response.setStatus(gw.status());
    gw.headers().forEach(h -> response.getHeaders().add(h.name(), h.value()));
    JettySessionResponse cookies = new JettySessionResponse(response);
    gw.cookies().forEach(c -> cookies.setCookie(c.name(), c.value(), GatewayResponses.attrs(c)));
    response.write(true, gw.hasBody() ? ByteBuffer.wrap(gw.body()) : null, callback);
  }

  /** The browser side of a comm channel, driving the accepted {@link CommBridge}. */
  public static final class CommEndpoint implements Listener.AutoDemanding {
    private final CommBridge bridge;

    CommEndpoint(CommBridge bridge) { this.bridge = bridge; }

    @Override
    public void onWebSocketOpen(org.eclipse.jetty.websocket.api.Session session) {
      bridge.onOpen(new CommSink() {
        @Override public void sendText(String data) { session.sendText(data, org.eclipse.jetty.websocket.api.Callback.NOOP); }
        @Override public void sendBinary(ByteBuffer data, Runnable done) {
          session.sendBinary(data, org.eclipse.jetty.websocket.api.Callback.from(done, failure -> done.run()));
        }
        @Override public void close(int statusCode, String reason) { session.close(statusCode, reason, org.eclipse.jetty.websocket.api.Callback.NOOP); }
        @Override public boolean isOpen() { return session.isOpen(); }
      });
    }

    @Override
    public void onWebSocketPartialText(String payload, boolean last) { bridge.onText(payload, last); }

    @Override
    public void onWebSocketPartialBinary(ByteBuffer payload, boolean last, org.eclipse.jetty.websocket.api.Callback callback) {
      bridge.onBinary(payload, last, callback::succeed);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason, org.eclipse.jetty.websocket.api.Callback callback) {
      bridge.onClose(statusCode, reason);
      callback.succeed();
    }
  }
}
