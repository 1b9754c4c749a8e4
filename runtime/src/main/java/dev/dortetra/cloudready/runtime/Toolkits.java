/*
 * Chooses a Toolkit from the toolkit setting. "swt" gives the SWT-plus-Swing toolkit when the
 * swing-evolve engine is present and plain SWT otherwise; "swing" gives the Swing toolkit over the
 * web directory.
 */
package dev.dortetra.cloudready.runtime;

/** Maps the {@code toolkit} setting to a {@link Toolkit} implementation. */
final class Toolkits {

    private Toolkits() {}

    /**
     * Picks the toolkit for {@code toolkit}, reading the swing-evolve engine's
     * presence from {@link AwtSessionContext#hasEngine()}.
     *
     * @param toolkit {@code "swt"} or {@code "swing"}
     * @param webDir  the web content directory handed to the swing toolkit
     * @return the matching {@link Toolkit}
     * @throws IllegalArgumentException for an unknown {@code toolkit}
     */
    static Toolkit forName(String toolkit, String webDir) {
        return forName(toolkit, webDir, AwtSessionContext.hasEngine());
    }

    /** {@link #forName(String, String)} with the engine presence supplied. */
    static Toolkit forName(String toolkit, String webDir, boolean swingEngine) {
        return switch (toolkit) {
            case "swt" -> swingEngine ? new SwtSwingToolkit() : new SwtToolkit();
            case "swing" -> new SwingToolkit(webDir);
            // Matching is exact, so "SWT" or "Swing" is rejected here; a null name makes the
            // switch itself throw NullPointerException.
            default -> throw new IllegalArgumentException(toolkit);
        };
    }
}
