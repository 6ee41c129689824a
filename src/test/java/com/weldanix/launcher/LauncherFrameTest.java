/*
 * Tests LauncherFrame end to end against the services that StandInServices starts, filling fields
 * and pressing buttons as a user would. Components are reached by reflection on LauncherFrame's
 * own private fields by name, so renaming a field breaks these tests. All Swing access goes
 * through onEdt on the event thread, while waitFor polls from the test thread for work that
 * finishes later. After each test the windows are disposed and the stored refresh token is
 * deleted.
 */
package com.weldanix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives the window as a user would: fields filled, buttons pressed, labels read. */
class LauncherFrameTest {
    /**
     * Holds every window a test opens, so closeWindows can dispose of them even after a failed
     * assertion.
     */
    private final List<Frame> frames = new ArrayList<>();

    @BeforeAll
    static void services() throws Exception {
        StandInServices.start();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Windows are disposed on the event thread, where Swing work belongs.
        onEdt(() -> {
            frames.forEach(Frame::dispose);
            return null;
        });
        // Deletes any token a test saved, so the next test starts signed out.
        new CredentialStore().deleteRefreshToken();
    }

    @Test
    void mainOpensTheWindowOnTheSignInView() throws Exception {
        // Cleared first so that main finds no remembered session and stays on the sign-in view.
        new CredentialStore().deleteRefreshToken();
        // main returns at once and builds the window later on the event thread, hence the polling
        // below.
        Main.main(new String[0]);
        Frame frame = waitFor(() -> {
            for (Frame open : Frame.getFrames()) {
                // The frame is found by visibility and title, since main keeps no reference to it.
                if (open.isVisible() && open.getTitle().equals("Voxel 2 Launcher - Java Edition")) {
                    return open;
                }
            }
            return null;
        });
        frames.add(frame);
        assertNotNull(frame.getIconImage());
        // The sign-in view is expected to be the first card in rootCards.
        assertTrue(onEdt(() -> this.<Container>field(frame, "rootCards").getComponent(0).isVisible()));
    }

    @Test
    void createsAnAccountAndFillsInTheSignInForm() throws Exception {
        LauncherFrame frame = frame();
        // A random suffix keeps the username from clashing with accounts made by earlier runs.
        String username = "n" + UUID.randomUUID().toString().substring(0, 8);
        type(frame, "registerUsername", username);
        type(frame, "registerEmail", username + "@example.org");
        type(frame, "registerPassword", StandInServices.PASSWORD);
        type(frame, "registerConfirmPassword", "something-else");
        press(frame, "registerButton");
        // Read at once, without waiting, so the mismatch must already be reported when the click
        // returns.
        assertEquals("The passwords do not match.", text(frame, "authStatus"));

        type(frame, "registerPassword", "short");
        type(frame, "registerConfirmPassword", "short");
        press(frame, "registerButton");
        // This message can appear after the click returns, so it is polled rather than read at
        // once.
        waitForText(frame, "authStatus", "Your password needs at least 10 characters.");

        type(frame, "registerPassword", StandInServices.PASSWORD);
        type(frame, "registerConfirmPassword", StandInServices.PASSWORD);
        press(frame, "registerButton");
        waitForText(frame, "authStatus", "Your Voxel account was created. Sign in to continue.");
        // After the account is created, the form copies the new username into the sign-in field.
        assertEquals(username, text(frame, "loginIdentifier"));
    }

    @Test
    void signsInToTheDashboardWithoutRememberingTheSession() throws Exception {
        String username = StandInServices.newAccount();
        LauncherFrame frame = frame();
        press(frame, "loginButton");
        // Empty fields are reported at once, with no waiting.
        assertEquals("Enter your username or email and password.", text(frame, "authStatus"));

        type(frame, "loginIdentifier", username);
        type(frame, "loginPassword", "wrong-password");
        press(frame, "loginButton");
        waitForText(frame, "authStatus", "The username, email or password is incorrect.");

        // Signs in by email without remembering, so no token may be stored afterwards, as the last
        // assertion checks.
        signIn(frame, username + "@example.org", false);
        assertEquals(username + "@example.org", text(frame, "emailText"));
        // A new account has no game key, so the badge and the play button say so.
        assertEquals("NO GAME KEY", text(frame, "licenseBadge"));
        assertEquals("Game Key Required", text(frame, "playButton"));
        assertEquals("Using default Voxel skin", text(frame, "skinFileText"));
        assertNotNull(onEdt(() -> this.<JLabel>field(frame, "skinPreview").getIcon()));
        assertNull(new CredentialStore().readRefreshToken());
    }

    @Test
    void remembersTheSessionEncryptedAndRestoresItAtTheNextStart() throws Exception {
        String username = StandInServices.newAccount();
        LauncherFrame first = frame();
        signIn(first, username, true);
        // Read from the frame's private field so the stored file can be searched for it.
        String refreshToken = field(first, "refreshToken");
        byte[] stored = Files.readAllBytes(LauncherPaths.LAUNCHER_STATE_DIRECTORY.resolve("refresh-token.bin"));
        // ISO-8859-1 maps each byte to one char, so a plain copy of the token anywhere in the file
        // would show up as a substring.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(refreshToken));

        LauncherFrame second = frame();
        // start runs in the same event-thread task that reads the label, so the label is read
        // before any later update can replace the restoring message.
        assertEquals("Restoring your Voxel account...", onEdt(() -> {
            second.start();
            return this.<JLabel>field(second, "authStatus").getText();
        }));
        // The restore finishes later, so the welcome text is polled.
        waitForText(second, "welcomeText", "Welcome, " + username);
    }

    @Test
    void forgetsARememberedTokenThatTheServicesReject() throws Exception {
        // A token the services never issued must make start show the expiry message and delete the
        // stored token.
        new CredentialStore().saveRefreshToken("a-token-the-services-never-issued");
        LauncherFrame frame = frame();
        onEdt(() -> {
            frame.start();
            return null;
        });
        waitForText(frame, "authStatus", "Your remembered session has expired. Please sign in again.");
        assertNull(new CredentialStore().readRefreshToken());
    }

    @Test
    void signsOutEndingTheSessionAndForgettingTheToken() throws Exception {
        String username = StandInServices.newAccount();
        LauncherFrame frame = frame();
        signIn(frame, username, true);
        String refreshToken = field(frame, "refreshToken");

        press(frame, "signOutButton");
        waitForText(frame, "authStatus", "Signed out.");
        assertTrue(onEdt(() -> this.<Container>field(frame, "rootCards").getComponent(0).isVisible()));
        assertNull(new CredentialStore().readRefreshToken());
        // The old refresh token is refused with 401 after sign out, so the session was ended at
        // the services too.
        ApiException rejected = assertThrows(ApiException.class,
                () -> StandInServices.client().refresh(refreshToken));
        assertEquals(401, rejected.statusCode());
    }

    /**
     * Fills in the sign-in form, sets the remember box and presses sign in. It returns only once
     * the welcome text starts with "Welcome, ".
     */
    private void signIn(LauncherFrame frame, String identifier, boolean remember) throws Exception {
        type(frame, "loginIdentifier", identifier);
        type(frame, "loginPassword", StandInServices.PASSWORD);
        onEdt(() -> {
            this.<JCheckBox>field(frame, "rememberCheck").setSelected(remember);
            return null;
        });
        press(frame, "loginButton");
        // null keeps waitFor polling and true ends it.
        waitFor(() -> text(frame, "welcomeText").startsWith("Welcome, ") ? true : null);
    }

    private LauncherFrame frame() throws Exception {
        // The frame is built on the event thread but start is not called, so tests that need the
        // restore step call it themselves.
        LauncherFrame frame = onEdt(LauncherFrame::new);
        frames.add(frame);
        return frame;
    }

    private void type(LauncherFrame frame, String name, String value) throws Exception {
        onEdt(() -> {
            this.<JTextComponent>field(frame, name).setText(value);
            return null;
        });
    }

    private void press(LauncherFrame frame, String name) throws Exception {
        onEdt(() -> {
            // doClick runs the button's listeners synchronously on the event thread.
            this.<AbstractButton>field(frame, name).doClick();
            return null;
        });
    }

    private String text(LauncherFrame frame, String name) throws Exception {
        return onEdt(() -> {
            Object component = field(frame, name);
            // Labels, buttons and text components are read by their text; any other type fails the
            // cast.
            return component instanceof JLabel label ? label.getText()
                    : component instanceof AbstractButton button ? button.getText()
                    : ((JTextComponent) component).getText();
        });
    }

    private void waitForText(LauncherFrame frame, String name, String expected) throws Exception {
        try {
            // On timeout the assertion is repeated, so the failure shows the expected and the
            // actual text instead of a bare timeout.
            waitFor(() -> expected.equals(text(frame, name)) ? true : null);
        } catch (AssertionError timeout) {
            assertEquals(expected, text(frame, name));
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // Only fields declared on LauncherFrame itself are found, not inherited ones.
        Field field = LauncherFrame.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // 200 tries 100 ms apart allow about 20 seconds before the AssertionError.
        for (int attempt = 0; attempt < 200; attempt++) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for the window.");
    }

    private static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait blocks until the action ends on the event thread. The result and any
        // exception come back through atomic references, and the exception is rethrown on the test
        // thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception exception) {
                failure.set(exception);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }
}
