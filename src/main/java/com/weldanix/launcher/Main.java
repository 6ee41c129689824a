/*
 * Starts the launcher by building the window on the Swing event thread, showing it, then calling
 * start on it.
 */
package com.weldanix.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.swing.SwingUtilities;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        // An IOException from building or starting the window is rethrown unchecked on the event
        // thread, since this lambda cannot throw checked exceptions.
        SwingUtilities.invokeLater(() -> {
            try {
                LauncherFrame frame = new LauncherFrame();
                frame.setVisible(true);
                frame.start();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }
}
