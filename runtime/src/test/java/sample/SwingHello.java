/* Sample Swing app for the hosting tests: one frame; the argument "exit" makes it call System.exit(3). */
package sample;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SwingHello {
    static int frames;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Hello from Swing");
            frame.add(new JLabel("frame " + (++frames)));
            frame.pack();
            frame.setVisible(true);
        });
        if (args.length > 0 && args[0].equals("exit")) System.exit(3);
    }
}
