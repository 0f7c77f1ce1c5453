/*
 * Runs an Applet subclass as a desktop program inside a JFrame, driving its lifecycle by hand:
 * init and start once the frame is shown, then stop and destroy when the window closes.
 */
package applet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class Main {
    public static void main(final String... args) {
        final JFrame frame = new JFrame();
        // Runs the applet outside a browser; the known parameters have no value here
        final Applet applet = new Applet() {
            @Override
            public String getParameter(final String name) {
                switch (name) {
                case "api-key":
                case "documentId":
                case "SlipURL":
                    return null;

                default:
                    // Any other parameter name throws at once instead of quietly returning null.
                    throw new IllegalArgumentException();
                }
            }
        };
        frame.getContentPane().add(applet);
        frame.setBounds(10, 10, 400, 400);
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // Stop must come before destroy, following the applet lifecycle order; the frame
                // is disposed last.
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
    }
}
