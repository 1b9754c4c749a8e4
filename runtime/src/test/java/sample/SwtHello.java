/* Sample SWT app for the hosting tests: one shell; the argument "exit" makes it call System.exit(3). */
package sample;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SwtHello {
    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Hello from SWT");
        shell.open();
        if (args.length > 0 && args[0].equals("exit")) System.exit(3);
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
    }
}
