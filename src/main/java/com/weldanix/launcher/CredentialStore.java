/*
 * Keeps the remembered refresh token on disk, encrypted with AES-256-GCM under a random key stored
 * as a separate file in the launcher state directory. saveRefreshToken creates the key on first
 * use and writes a version byte, a fresh 12-byte IV and the ciphertext with its 16-byte tag;
 * readRefreshToken reverses this layout. Missing files give null. Malformed data or a failed tag
 * check deletes the token file and also gives null, so a read yields the decrypted token or null
 * unless file I/O itself fails.
 */
package com.weldanix.launcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CredentialStore {
    /**
     * First byte of the token file; reading rejects any other value.
     */
    private static final byte FORMAT_VERSION = 1;
    /**
     * Standard GCM nonce length. A new random IV is drawn on every save, because GCM must not
     * reuse an IV with the same key.
     */
    private static final int IV_BYTES = 12;
    private static final Path KEY_FILE = LauncherPaths.LAUNCHER_STATE_DIRECTORY.resolve("credential.key");
    private static final Path TOKEN_FILE = LauncherPaths.LAUNCHER_STATE_DIRECTORY.resolve("refresh-token.bin");

    private final SecureRandom secureRandom = new SecureRandom();

    void saveRefreshToken(String refreshToken) throws IOException {
        // Saving null or blank forgets the session: the token file is removed and the key is kept.
        if (refreshToken == null || refreshToken.isBlank()) {
            deleteRefreshToken();
            return;
        }

        try {
            SecretKey key = loadOrCreateKey();
            byte[] iv = new byte[IV_BYTES];
            secureRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(refreshToken.getBytes(StandardCharsets.UTF_8));
            // Layout example: a 40-byte token gives 1 + 12 + (40 + 16) = 69 bytes, since doFinal
            // appends the 128-bit tag to the ciphertext.
            ByteBuffer output = ByteBuffer.allocate(1 + iv.length + encrypted.length);
            output.put(FORMAT_VERSION).put(iv).put(encrypted);
            Files.write(TOKEN_FILE, output.array());
            restrictFile(TOKEN_FILE);
        } catch (GeneralSecurityException exception) {
            throw new IOException("Your remembered Voxel session could not be protected.", exception);
        }
    }

    String readRefreshToken() throws IOException {
        // Without both files there is nothing to decrypt, and reading never generates a key.
        if (!Files.isRegularFile(KEY_FILE) || !Files.isRegularFile(TOKEN_FILE)) {
            return null;
        }
        try {
            byte[] keyBytes = Files.readAllBytes(KEY_FILE);
            byte[] stored = Files.readAllBytes(TOKEN_FILE);
            // A key of the wrong length, a file too short to hold the version byte plus IV, or an
            // unknown version discards the token. Files longer than 13 bytes but too short for the
            // 16-byte tag still fail later in doFinal.
            if (keyBytes.length != 32 || stored.length <= 1 + IV_BYTES || stored[0] != FORMAT_VERSION) {
                deleteRefreshToken();
                return null;
            }
            ByteBuffer input = ByteBuffer.wrap(stored);
            input.get();
            byte[] iv = new byte[IV_BYTES];
            input.get(iv);
            byte[] encrypted = new byte[input.remaining()];
            input.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The raw key bytes are used here instead of loadOrCreateKey, so a read never creates
            // or replaces the key file.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            deleteRefreshToken();
            return null;
        }
    }

    void deleteRefreshToken() throws IOException {
        Files.deleteIfExists(TOKEN_FILE);
    }

    /**
     * A key file of the wrong length is overwritten with a new key. After that, any token saved
     * under the old key fails its tag check on read and is deleted.
     */
    private SecretKey loadOrCreateKey() throws IOException, GeneralSecurityException {
        if (Files.isRegularFile(KEY_FILE)) {
            byte[] encoded = Files.readAllBytes(KEY_FILE);
            if (encoded.length == 32) {
                return new SecretKeySpec(encoded, "AES");
            }
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, secureRandom);
        SecretKey key = generator.generateKey();
        Files.write(KEY_FILE, key.getEncoded());
        restrictFile(KEY_FILE);
        return key;
    }

    private static void restrictFile(Path file) {
        try {
            Files.setPosixFilePermissions(file, Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException | IOException ignored) {
            // Els sistemes sense permisos POSIX no admeten aquesta restricció.
        }
    }
}
