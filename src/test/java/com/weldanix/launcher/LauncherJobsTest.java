/*
 * Tests the dashboard's jobs through ApiClient, GameInstaller and SkinPreview against the services
 * that StandInServices starts. Each test uses a freshly created account. The jobs covered are game
 * key activation, install and launch, skin upload and removal, and username change. Skin PNGs are
 * written into a JUnit temporary folder.
 */
package com.weldanix.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs behind the dashboard, through the classes as the launcher joins them. */
class LauncherJobsTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void services() throws Exception {
        StandInServices.start();
    }

    @Test
    void theLicenceServiceRefusesTheGameKey() throws Exception {
        ApiClient api = StandInServices.signedIn(StandInServices.newAccount());
        // The refusal reaches the caller with the licence service's own message.
        ApiException refused = assertThrows(ApiException.class, () -> api.activateKey("VOXEL-2222-3333"));
        assertEquals("The licence service refused this game key.", refused.getMessage());
    }

    /** Behind the game-key check: the services refuse a ticket, so the test hands the game its own. */
    @Test
    void installsThePublishedReleaseAndStartsItWithATicket() throws Exception {
        ApiClient api = StandInServices.signedIn(StandInServices.newAccount());
        // A new account has no game key, so the ticket request gets 403, and a made-up ticket is
        // used below.
        assertEquals(403, assertThrows(ApiException.class, api::createGameTicket).statusCode());

        Models.GameRelease release = api.manifest().release();
        List<Double> progress = new ArrayList<>();
        // Records each reported percentage.
        new GameInstaller().installGame(release, (status, percent, indeterminate) -> progress.add(percent));
        // getLast throws if nothing was reported; otherwise the last report must be 100.
        assertEquals(100, progress.getLast());
        assertTrue(new GameInstaller().isReleaseInstalled(release));

        // A unique ticket ensures the log check cannot match output from an earlier run.
        String ticket = "test-ticket-" + UUID.randomUUID();
        // start() is called again here to get the running services' baseAddress.
        URI services = URI.create(StandInServices.start().baseAddress());
        Process game = new GameInstaller().launchGame(ticket, services);
        // waitFor returns false if the game has not exited within 30 seconds, which fails the
        // test.
        assertTrue(game.waitFor(30, TimeUnit.SECONDS));
        // The launched game must have written both the ticket and the services address to
        // GAME_LOG.
        String log = Files.readString(LauncherPaths.GAME_LOG);
        assertTrue(log.contains("ticket: " + ticket), log);
        assertTrue(log.contains("services: " + services), log);
    }

    @Test
    void uploadsASkinAndShowsItFromTheAccountsSkinAddress() throws Exception {
        ApiClient api = StandInServices.signedIn(StandInServices.newAccount());
        Path skin = skin(64);
        // Loading the file here first shows it is a valid skin, so a failed upload cannot be
        // blamed on the file itself.
        SkinPreview.load(skin);
        Models.AccountResponse uploaded = api.uploadSkin(skin);
        assertFalse(uploaded.account().skinUrl().isBlank());
        // The served bytes must equal the uploaded file byte for byte, and they must still load
        // and render as a preview.
        byte[] served = api.downloadBytes(URI.create(uploaded.account().skinUrl()));
        assertArrayEquals(Files.readAllBytes(skin), served);
        assertNotNull(SkinPreview.build(SkinPreview.load(served)));

        // The services refuse a 32 by 32 PNG with 400.
        assertEquals(400, assertThrows(ApiException.class, () -> api.uploadSkin(skin(32))).statusCode());
    }

    @Test
    void removesTheUploadedSkin() throws Exception {
        ApiClient api = StandInServices.signedIn(StandInServices.newAccount());
        api.uploadSkin(skin(64));
        Models.AccountResponse removed = api.removeSkin();
        assertEquals("Your Voxel skin was reset to the default.", removed.message());
        // After removal the account's skin address is blank.
        assertTrue(removed.account().skinUrl().isBlank());
    }

    @Test
    void changesTheUsernameOnceEveryFourteenDays() throws Exception {
        String taken = StandInServices.newAccount();
        ApiClient api = StandInServices.signedIn(StandInServices.newAccount());
        // Asking for another account's username is refused with the services' message.
        ApiException refused = assertThrows(ApiException.class, () -> api.changeUsername(taken));
        assertEquals("That username is already taken.", refused.getMessage());

        String username = "c" + UUID.randomUUID().toString().substring(0, 8);
        Models.AccountInfo account = api.changeUsername(username).account();
        assertEquals(username, account.username());
        assertFalse(account.canChangeUsername());
        // Measured from now, so the next change time must fall within the last minute before 14
        // days from now.
        Duration untilNext = Duration.between(Instant.now(), account.nextUsernameChangeAt());
        assertTrue(untilNext.compareTo(Duration.ofDays(14).minusMinutes(1)) > 0, untilNext::toString);
        assertTrue(untilNext.compareTo(Duration.ofDays(14)) <= 0, untilNext::toString);
    }

    private Path skin(int size) throws Exception {
        // A transparent image of the given size with one pixel set at 8,8, inside the head area,
        // so the skin is not entirely blank.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(8, 8, 0xff336699);
        Path file = folder.resolve("skin-" + size + ".png");
        ImageIO.write(image, "png", file.toFile());
        return file;
    }
}
