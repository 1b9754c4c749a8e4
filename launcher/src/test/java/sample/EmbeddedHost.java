/*
 * Sample host for the embedding API: an Equinox application that starts Cloud Ready through
 * CloudReadyEmbedded and serves its handler() on the JDK's HTTP server (port: -Dsample.port).
 */
package sample;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.dortetra.cloudready.gateway.GatewayRequest;
import dev.dortetra.cloudready.gateway.GatewayResponse;
import dev.dortetra.cloudready.runtime.CloudReadyEmbedded;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class EmbeddedHost implements IApplication {
    private final CountDownLatch stopped = new CountDownLatch(1);

    @Override
    public Object start(IApplicationContext context) throws Exception {
        CloudReadyEmbedded.start(2, "sample.rcp.app");
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.getInteger("sample.port", 8080)), 0);
        server.createContext("/", this::serve);
        server.start();
        context.applicationRunning();
        stopped.await();
        server.stop(0);
        CloudReadyEmbedded.stop();
        return EXIT_OK;
    }

    private void serve(HttpExchange exchange) throws IOException {
        GatewayResponse response = CloudReadyEmbedded.handler().handle(new GatewayRequest() {
            public String method() { return exchange.getRequestMethod(); }
            public String path() { return exchange.getRequestURI().getPath(); }
            public String basePath() { return ""; }
            public String query() { return exchange.getRequestURI().getRawQuery(); }
            public String queryParam(String name) {
                for (String pair : query() == null ? new String[0] : query().split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (URLDecoder.decode(kv[0], UTF_8).equals(name)) return kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
                }
                return null;
            }
            public Optional<String> header(String name) { return Optional.ofNullable(exchange.getRequestHeaders().getFirst(name)); }
            public Optional<String> cookie(String name) {
                for (String pair : header("Cookie").orElse("").split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return Optional.of(kv[1]);
                }
                return Optional.empty();
            }
            public InetAddress remoteAddress() { return exchange.getRemoteAddress().getAddress(); }
        });
        response.headers().forEach(h -> exchange.getResponseHeaders().add(h.name(), h.value()));
        response.cookies().forEach(c -> exchange.getResponseHeaders().add("Set-Cookie", c.name() + "=" + c.value()
                + "; Path=" + c.path() + (c.maxAgeSeconds() < 0 ? "" : "; Max-Age=" + c.maxAgeSeconds()) + (c.httpOnly() ? "; HttpOnly" : "")
                + (c.secure() ? "; Secure" : "") + (c.sameSite() == null ? "" : "; SameSite=" + c.sameSite())));
        exchange.sendResponseHeaders(response.status(), response.hasBody() ? response.body().length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (response.hasBody()) out.write(response.body());
        }
    }

    @Override
    public void stop() {
        stopped.countDown();
    }
}
