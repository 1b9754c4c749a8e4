/* Sample RCP-style app for the OSGi shape: an Equinox application that opens one shell. */
package sample;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RcpHello implements IApplication {
    @Override
    public Object start(IApplicationContext context) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Hello from RCP");
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
        return EXIT_OK;
    }

    @Override
    public void stop() {
    }
}
