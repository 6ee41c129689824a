/*
 * Tests GameInstaller with the release published by the services that StandInServices starts. Each
 * test begins from a fresh install of that release. A wrong hash, a wrong size or an address that
 * is not HTTPS must be refused, and changing the installed jar must make the release count as not
 * installed.
 */
package com.weldanix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GameInstallerTest {
    /**
     * These tests ignore progress reports.
     */
    private static final GameInstaller.ProgressListener QUIET = (status, percent, indeterminate) -> {
    };
    private GameInstaller installer;
    private Models.GameRelease release;

    @BeforeEach
    void installThePublishedRelease() throws Exception {
        // Installing again before each test means GAME_JAR holds the published jar before any test
        // changes it.
        release = StandInServices.client().manifest().release();
        installer = new GameInstaller();
        installer.installGame(release, QUIET);
    }

    @Test
    void aDownloadThatDoesNotMatchTheReleaseIsRefusedAndTheInstalledGameKept() {
        // Only the first two characters are replaced, with 00, keeping the hash's length and the
        // rest of the release unchanged.
        Models.GameRelease wrongHash = new Models.GameRelease("2.0.1", "00" + release.sha256().substring(2),
                release.fileSize(), release.jarUrl());
        IOException hash = assertThrows(IOException.class, () -> installer.installGame(wrongHash, QUIET));
        assertEquals("The downloaded game failed its security check.", hash.getMessage());

        Models.GameRelease wrongSize = new Models.GameRelease("2.0.1", release.sha256(),
                release.fileSize() + 1, release.jarUrl());
        IOException size = assertThrows(IOException.class, () -> installer.installGame(wrongSize, QUIET));
        assertEquals("The downloaded game size did not match the release.", size.getMessage());
        // Neither refused install may disturb the earlier install of the real release.
        assertTrue(installer.isReleaseInstalled(release));
    }

    @Test
    void anAddressThatIsNotHttpsIsRefused() {
        Models.GameRelease plain = new Models.GameRelease("2.0.1", release.sha256(), release.fileSize(),
                release.jarUrl().replace("https:", "http:"));
        IOException refused = assertThrows(IOException.class, () -> installer.installGame(plain, QUIET));
        assertEquals("The published game download address is invalid.", refused.getMessage());
    }

    @Test
    void aJarChangedAfterInstallIsNoLongerInstalled() throws Exception {
        byte[] jar = Files.readAllBytes(LauncherPaths.GAME_JAR);
        // Flipping one bit in the middle keeps the file size unchanged, so the install check must
        // notice a change in content.
        jar[jar.length / 2] ^= 1;
        Files.write(LauncherPaths.GAME_JAR, jar, StandardOpenOption.TRUNCATE_EXISTING);
        assertFalse(installer.isReleaseInstalled(release));
    }
}
