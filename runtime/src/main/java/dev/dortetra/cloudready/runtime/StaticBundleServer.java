/*
 * Serves a built web client directory over HTTP on a port of its own, for the Swing toolkit's
 * --web-dir, and hands back the URL it is reached at.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

/** A static file server for one directory. */
final class StaticBundleServer {

    private StaticBundleServer() {}

    /** Starts serving {@code webDir} on a free port and returns its base URL. */
    static String start(Path webDir) throws IOException {
        if (!Files.isDirectory(webDir)) throw new IOException("not a directory: " + webDir);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(0);
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(webDir.toAbsolutePath()));
        files.setWelcomeFiles("index.html");
        server.setHandler(files);
        try {
            server.start();
        } catch (Exception e) {
            throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
        }
        return "http://localhost:" + connector.getLocalPort() + "/";
    }
}
