/*
 * Hooks session support into an OSGi framework and prepares each session thread. wire hands the
 * bundle context to SessionServices and registers a fallback IApplicationContext, with empty args,
 * the platform product and no extra data, only when none is registered yet. prepareCurrentSession
 * runs the session runner with this bundle's class loader as the thread's context loader, then
 * restores the previous loader even if the runner throws.
 */
package dev.dortetra.cloudready.runtime;

import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;

public final class CloudReadyOsgiSessions {

	private CloudReadyOsgiSessions() {}

	public static void wire(BundleContext bc) {
		SessionServices.wire(bc);
		if (bc.getServiceReference(IApplicationContext.class) == null) {
			bc.registerService(
					IApplicationContext.class,
					new SimpleApplicationContext(new String[0], Platform.getProduct(), Map.of()),
					null);
		}
	}

	public static void prepareCurrentSession() {
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread()
				.setContextClassLoader(CloudReadyOsgiSessions.class.getClassLoader());
		try {
			OsgiSessionRunner.prepareCurrentSession();
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
