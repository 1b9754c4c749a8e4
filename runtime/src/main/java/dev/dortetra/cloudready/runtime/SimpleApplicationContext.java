/*
 * Implements the Equinox application context for launching an application in-process. The
 * arguments map holds the command-line array under application.args, branding properties come from
 * the overrides first and then the product, and the branding bundle is the product's defining
 * bundle. Branding name, id, description and application are null, and the running signal and the
 * result are ignored.
 */
package dev.dortetra.cloudready.runtime;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;

/** Context with product-declared properties in-process. */
final class SimpleApplicationContext implements IApplicationContext {

	private final Map<String, Object> arguments = new HashMap<>();
	private final IProduct product;
	private final Map<String, String> brandingOverrides;

	SimpleApplicationContext(String[] args, IProduct product, Map<String, String> brandingOverrides) {
		// A null args array is stored as an empty array, so readers of application.args never get
		// null.
		arguments.put("application.args", args != null ? args : new String[0]);
		this.product = product;
		// Null overrides become an empty map, so getBrandingProperty needs no null check.
		this.brandingOverrides = brandingOverrides != null ? brandingOverrides : Map.of();
	}

	@Override public Map<?, ?> getArguments() {
		// The map itself is returned, not a copy.
		return arguments;
	}

	@Override public void applicationRunning() {
		// nothing to signal in-process
	}

	@Override public String getBrandingApplication() {
		return null;
	}

	@Override public String getBrandingName() {
		return null;
	}

	@Override public String getBrandingDescription() {
		return null;
	}

	@Override public String getBrandingId() {
		return null;
	}

	/** Overrides first, then the product's own property. */
	@Override public String getBrandingProperty(String key) {
		// Example: with override title=A and product property title=B, title yields A. A key found
		// in neither yields null, as does any key missing from the overrides when there is no
		// product.
		String override = brandingOverrides.get(key);
		if (override != null) {
			return override;
		}
		return product == null ? null : product.getProperty(key);
	}

	@Override public Bundle getBrandingBundle() {
		return product == null ? null : product.getDefiningBundle();
	}

	@Override public void setResult(Object result, IApplication application) {
		// result is ignored
	}
}
