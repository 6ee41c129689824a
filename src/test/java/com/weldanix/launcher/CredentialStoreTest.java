/*
 * Tests that CredentialStore writes a refresh token to refresh-token.bin in the real launcher
 * state folder and reads it back. A changed file must read as no token and be deleted, and saving
 * a blank token must remove the stored one.
 */
package com.weldanix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CredentialStoreTest {
    /**
     * This name has to match the file CredentialStore writes, or the tamper checks below would
     * touch the wrong file.
     */
    private static final Path TOKEN_FILE = LauncherPaths.LAUNCHER_STATE_DIRECTORY.resolve("refresh-token.bin");
    private final CredentialStore store = new CredentialStore();

    @BeforeAll
    static void folders() throws Exception {
        // The store writes into the state folder, which is created once before any test.
        LauncherPaths.ensureDirectories();
    }

    @Test
    void aSavedTokenReadsBack() throws Exception {
        store.saveRefreshToken("refresh-token-1");
        assertEquals("refresh-token-1", store.readRefreshToken());
    }

    @Test
    void aTamperedFileOrAnotherVersionReadsAsNothingAndIsDeleted() throws Exception {
        // For each index, a fresh file is saved and one bit of that byte is flipped. Either change
        // must make the read return null and delete the file.
        for (int index : new int[] {0, 20}) {
            store.saveRefreshToken("refresh-token-2");
            byte[] stored = Files.readAllBytes(TOKEN_FILE);
            stored[index] ^= 1;
            Files.write(TOKEN_FILE, stored);
            assertNull(store.readRefreshToken());
            assertFalse(Files.exists(TOKEN_FILE));
        }
    }

    @Test
    void savingABlankTokenDeletesTheStoredOne() throws Exception {
        store.saveRefreshToken("refresh-token-3");
        // A blank token is not stored; it removes the token saved just before.
        store.saveRefreshToken(" ");
        assertFalse(Files.exists(TOKEN_FILE));
    }
}
