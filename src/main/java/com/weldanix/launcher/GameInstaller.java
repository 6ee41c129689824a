/*
 * Downloads, verifies, installs and starts the game jar. installGame streams the published release
 * over HTTPS into a uniquely named temporary file while reporting progress. It then checks the
 * file's size and SHA-256, moves it over the game jar with retries, and records the version and
 * hash in a metadata file. isReleaseInstalled compares that metadata, plus a fresh hash of the
 * jar, with a release. launchGame starts the jar as a separate process on this launcher's own Java
 * runtime, passing a game ticket and the API address through environment variables.
 */
package com.weldanix.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class GameInstaller {
    /**
     * Called on the thread running installGame, once per downloaded block and at the verify and
     * finish steps. percent runs from 0 to 100, and indeterminate is true only while the download
     * size is unknown.
     */
    interface ProgressListener {
        void update(String status, double percent, boolean indeterminate);
    }

    private final HttpClient downloadClient;

    GameInstaller() throws IOException {
        // If directory creation fails, the IOException stops construction.
        LauncherPaths.ensureDirectories();
        downloadClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    boolean isReleaseInstalled(Models.GameRelease release) {
        // Cheap checks run first: both files present, matching version, hash equal ignoring case,
        // and size when the release gives one. Only then is the whole jar re-hashed, so a jar
        // altered after install still reports false.
        if (release == null
                || !Files.isRegularFile(LauncherPaths.GAME_JAR)
                || !Files.isRegularFile(LauncherPaths.GAME_METADATA)) {
            return false;
        }
        try {
            Map<String, Object> installed = Json.parseObject(Files.readString(LauncherPaths.GAME_METADATA));
            String installedVersion = value(installed, "Version", "version");
            String installedHash = value(installed, "Sha256", "sha256");
            if (!release.version().equals(installedVersion)
                    || !release.sha256().equalsIgnoreCase(installedHash)) {
                return false;
            }
            if (release.fileSize() > 0 && Files.size(LauncherPaths.GAME_JAR) != release.fileSize()) {
                return false;
            }
            return release.sha256().equalsIgnoreCase(computeSha256(LauncherPaths.GAME_JAR));
        } catch (IOException | IllegalArgumentException exception) {
            return false;
        }
    }

    void installGame(Models.GameRelease release, ProgressListener listener)
            throws IOException, InterruptedException {
        // Only https addresses pass; a malformed or non-https address fails before anything is
        // downloaded.
        URI downloadAddress = requireHttps(release.jarUrl(), "The published game download address is invalid.");
        // A random name keeps separate downloads apart. The finally block removes the file on
        // every path; after a successful move there is nothing left to delete.
        Path download = LauncherPaths.DOWNLOAD_DIRECTORY
                .resolve("voxel2-" + UUID.randomUUID() + ".jar");
        try {
            download(downloadAddress, download, "Downloading Voxel 2", listener);
            listener.update("Verifying game files", 96, false);
            // A release size of 0 or less skips this check, leaving the hash as the only
            // verification.
            if (release.fileSize() > 0 && Files.size(download) != release.fileSize()) {
                throw new IOException("The downloaded game size did not match the release.");
            }
            String downloadedHash = computeSha256(download);
            if (!downloadedHash.equalsIgnoreCase(release.sha256())) {
                throw new IOException("The downloaded game failed its security check.");
            }
            // The jar is moved before the metadata is written, so the metadata only ever describes
            // a jar that passed both checks.
            moveGameJarIntoPlace(download);

            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("Version", release.version());
            // Stored lower-case to match computeSha256's lower-case hex output.
            metadata.put("Sha256", release.sha256().toLowerCase());
            Files.writeString(LauncherPaths.GAME_METADATA, Json.write(metadata), StandardCharsets.UTF_8);
            listener.update("Voxel 2 is installed", 100, false);
        } finally {
            Files.deleteIfExists(download);
        }
    }

    Process launchGame(String gameTicket, URI apiBaseAddress) throws IOException {
        if (!Files.isRegularFile(LauncherPaths.GAME_JAR)) {
            throw new IOException("Voxel 2 is not installed.");
        }
        Path java = currentJavaExecutable();
        ProcessBuilder builder = new ProcessBuilder(
                java.toString(),
                "--enable-native-access=ALL-UNNAMED",
                "-jar", LauncherPaths.GAME_JAR.toString(),
                "--launcher");
        builder.directory(LauncherPaths.GAME_DIRECTORY.toFile());
        // The ticket and API base are passed as environment variables rather than command-line
        // arguments.
        builder.environment().put("VOXEL2_GAME_TICKET", gameTicket);
        builder.environment().put("VOXEL2_API_BASE", apiBaseAddress.toString());
        // Game output and errors are appended to the game log, and the method returns as soon as
        // the process starts, without waiting for it.
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(LauncherPaths.GAME_LOG.toFile()));
        builder.redirectError(ProcessBuilder.Redirect.appendTo(LauncherPaths.GAME_LOG.toFile()));
        return builder.start();
    }

    Path currentJavaExecutable() throws IOException {
        // The game is started with this same runtime, so the running JVM's version is what must be
        // 25 or newer.
        if (Runtime.version().feature() < 25) {
            throw new IOException("Voxel 2 requires Java 25.");
        }
        Path javaBin = Path.of(System.getProperty("java.home"), "bin");
        if (LauncherPaths.isWindows()) {
            // On Windows javaw.exe is preferred because it runs without a console window; java.exe
            // is the fallback.
            Path javaw = javaBin.resolve("javaw.exe");
            if (Files.isRegularFile(javaw)) return javaw;
            Path java = javaBin.resolve("java.exe");
            if (Files.isRegularFile(java)) return java;
        } else {
            Path java = javaBin.resolve("java");
            if (Files.isRegularFile(java)) return java;
        }
        throw new IOException("The launcher's bundled Java runtime is incomplete.");
    }

    private void download(URI address, Path destination, String status,
                          ProgressListener listener) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(address)
                .timeout(Duration.ofMinutes(30))
                .header("User-Agent", "VoxelJavaLauncher/1.0")
                .GET()
                .build();
        HttpResponse<InputStream> response = downloadClient.send(request,
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            // The unread body stream is closed before throwing.
            response.body().close();
            throw new IOException("Voxel 2 could not be downloaded (HTTP " + response.statusCode() + ").");
        }
        // A missing Content-Length gives -1, which makes progress indeterminate.
        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        try (InputStream input = response.body()) {
            try (OutputStream output = Files.newOutputStream(destination)) {
                byte[] buffer = new byte[128 * 1024];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    copied += read;
                    // The download maps onto 0 to 93 percent, leaving room for the 96 verify step
                    // and the 100 finish step. For example, 30 MB of 120 MB reports 23.25, and the
                    // cap holds if more bytes arrive than were declared.
                    listener.update(status, total > 0 ? Math.min(93, 93.0 * copied / total) : 0,
                            total <= 0);
                }
            }
        }
    }

    /**
     * Makes up to 8 attempts with 350 ms pauses between them, seven pauses or about 2.45 s in all,
     * so a jar held briefly by a closing game can still be replaced. An atomic replace is tried
     * first, with a plain replacing move where the file system cannot do it atomically.
     */
    private static void moveGameJarIntoPlace(Path source) throws IOException, InterruptedException {
        IOException lastFailure = null;
        for (int attempt = 0; attempt < 8; attempt++) {
            try {
                try {
                    Files.move(source, LauncherPaths.GAME_JAR,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(source, LauncherPaths.GAME_JAR, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (IOException exception) {
                lastFailure = exception;
                if (attempt < 7) {
                    Thread.sleep(350);
                }
            }
        }
        throw new IOException("Voxel 2 is still running or its game file is locked. "
                + "Close Voxel 2, wait a few seconds, and try again.", lastFailure);
    }

    /**
     * A syntax error from URI.create and a non-https scheme both surface as an IOException with
     * the given message.
     */
    private static URI requireHttps(String address, String validationMessage) throws IOException {
        try {
            URI uri = URI.create(address);
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException();
            }
            return uri;
        } catch (IllegalArgumentException exception) {
            throw new IOException(validationMessage, exception);
        }
    }

    /**
     * Reads the file in 128 KiB blocks so large jars are hashed without loading them whole;
     * returns lower-case hex.
     */
    private static String computeSha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable.", exception);
        }
    }

    private static String value(Map<String, Object> values, String preferred, String legacy) {
        // Prefers the capitalised key written by installGame and falls back to the lower-case one.
        // A missing or null value becomes an empty string, so the callers' comparisons get a
        // string rather than null.
        Object value = values.containsKey(preferred) ? values.get(preferred) : values.get(legacy);
        return value == null ? "" : String.valueOf(value);
    }
}
