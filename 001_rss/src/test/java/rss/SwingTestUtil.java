package rss;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** For tests that answer the program's dialogs and windows as its user would; they need a display (CI runs Xvfb). */
public final class SwingTestUtil {

    private SwingTestUtil() {
    }

    /** Skips the test without a display. */
    public static void assumeDisplay() {
        // This must be set before AWT first reads the headless property. Otherwise isHeadless
        // keeps answering true for the rest of the JVM.
        if (System.getenv("DISPLAY") != null) {
            System.setProperty("java.awt.headless", "false");
        }
        assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless(), "needs a display");
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails the test once 20 s have passed without the condition
        // holding.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /** The showing window that matches. */
    @SuppressWarnings("unchecked")
    public static <T extends Window> T awaitWindow(Predicate<Window> matches) throws InterruptedException {
        // An array, because the lambda cannot assign a local. Each poll rescans, and the last
        // matching window wins.
        Window[] found = new Window[1];
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && matches.test(w)) {
                    found[0] = w;
                }
            }
            return found[0] != null;
        });
        // Unchecked: if the predicate accepts a window that is not a T, the caller gets a
        // ClassCastException.
        return (T) found[0];
    }

    /** Closes the window as its user does (a FileFrame's shutdown from outside the event thread would deadlock in dispose). */
    public static void close(Window window) throws Exception {
        // invokeAndWait runs WINDOW_CLOSING on the event thread and returns only after the window
        // has handled it.
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    /** The text of the window's text area. */
    public static String text(Container window) {
        // The first text area in depth-first order. Throws if the window has none.
        return components(window, JTextArea.class).get(0).getText();
    }

    public static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            // A matching container is searched too, so nested matches are also returned.
            if (c instanceof Container) {
                found.addAll(components((Container) c, type));
            }
        }
        return found;
    }
}
