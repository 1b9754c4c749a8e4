/*
 * Sample host for the embedding API: an Equinox application that starts Cloud Ready through
 * CloudReadyEmbedded and serves its handler() on the JDK's HTTP server (port: -Dsample.port).
 */
package sample;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.dortetra.cloudready.gateway.GatewayRequest;
import dev.dortetra.cloudready.gateway.GatewayResponse;
import dev.dortetra.cloudready.runtime.CloudReadyEmbedded;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
            public String queryParam(String name) { return null; }
            public Optional<String> header(String name) { return Optional.ofNullable(exchange.getRequestHeaders().getFirst(name)); }
            public Optional<String> cookie(String name) {
                return header("Cookie").flatMap(all -> HttpCookie.parse("Set-Cookie2:" + all).stream()
                        .filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst());
            }
            public InetAddress remoteAddress() { return exchange.getRemoteAddress().getAddress(); }
        });
        response.headers().forEach(h -> exchange.getResponseHeaders().add(h.name(), h.value()));
        response.cookies().forEach(c -> exchange.getResponseHeaders().add("Set-Cookie", c.name() + "=" + c.value() + "; Path=" + c.path()));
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
