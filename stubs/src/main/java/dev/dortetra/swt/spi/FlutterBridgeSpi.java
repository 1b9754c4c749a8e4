/*
 * Stand-in for the bridge SPI of the maker's SWT fork, which no registry serves. The fork runs a
 * per-Display web server and comm socket that draw the UI in the browser; stock SWT has neither,
 * so this keeps the listeners the runtime registers, never calls them, and reports no server:
 * no URL and comm port 0.
 */
package dev.dortetra.swt.spi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

public final class FlutterBridgeSpi {

    private static final List<BiConsumer<String, Throwable>> FAILURE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Object>> DISPLAY_LISTENERS = new CopyOnWriteArrayList<>();

    private FlutterBridgeSpi() {}

    public static void registerFailureListener(BiConsumer<String, Throwable> listener) {
        FAILURE_LISTENERS.add(listener);
    }

    public static void registerDisplayCreatedListener(Consumer<Object> listener) {
        DISPLAY_LISTENERS.add(listener);
    }

    /** The web server URL of the display's bridge: none in stock SWT. */
    public static String getWebServerUrl(Object display) {
        return null;
    }

    /** The comm port of the display's bridge: 0, none in stock SWT. */
    public static int getCommPort(Display display) {
        return 0;
    }
}
