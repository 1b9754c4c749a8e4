/*
 * Prepares the host for Swing sessions and hands out the runner each session executes. install
 * must run before runner: it installs the System.exit supervisor and per-session AWT bridging.
 * When a web directory is given, it also starts a static server whose URL runner passes on;
 * without a directory the URL stays null.
 */
package dev.dortetra.cloudready.runtime;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;

/** The per-session flavour of Swing: every session runs the app's {@code main} on its own EDT. */
final class SwingToolkit implements Toolkit {

	private final String webDir;
	private String webBundleUrl;

	SwingToolkit(String webDir) {
		this.webDir = webDir;
	}

	@Override public void install() {
		// System.exit from an app must end its session, not the JVM.
		HostWiring.installSessionExitSupervisor();
		// Host-wide, before any session's EDT starts.
		AwtSessionContext.bridgePerSession();
		if (webDir != null) {
			try {
				webBundleUrl = StaticBundleServer.start(Path.of(webDir));
			} catch (IOException e) {
				// Failure to serve the directory aborts install with a ToolkitException carrying
				// code 1.
				throw new ToolkitException("Cloud Ready: cannot serve --web-dir " + webDir + ": " + e, 1);
			}
		}
	}

	@Override public Runnable runner(Method appMain, String[] appArgs) {
		return SwingSessionUi.runner(appMain, appArgs, webBundleUrl);
	}
}
