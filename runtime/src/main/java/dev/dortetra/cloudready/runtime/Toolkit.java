package dev.dortetra.cloudready.runtime;

import java.lang.reflect.Method;

/**
 * Makes the toolkit classes the app links against functional on a server host.
 *
 * <ul>
 *   <li>{@link SwtToolkit} — pure SWT over the {@code swt-evolve-web} backend;</li>
 *   <li>{@link SwtSwingToolkit} — SWT plus swing-evolve hosted per session;</li>
 *   <li>{@link SwingToolkit} — pure Swing.</li>
 * </ul>
 *
 * <p>{@link #runner} wraps the launched app's main.
 *
 * @see Toolkits
 */
interface Toolkit {

    /**
     * Installs the backend's host wiring.
     *
     * @throws ToolkitException when the backend cannot be installed
     */
    void install() throws ToolkitException;

    /** Wraps the launched app's main. The returned runnable runs the app to completion. */
    Runnable runner(Method appMain, String[] appArgs);
}
