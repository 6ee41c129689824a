/*
 * Builds the launcher's folder layout once, when the class loads. The root is under APPDATA on
 * Windows when that variable is set, and a hidden folder in the home directory otherwise, with
 * state, game and download folders beneath it. ensureDirectories creates only the three folders;
 * the file paths are computed here but never created.
 */
package com.weldanix.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Where the launcher keeps its state and the game: under APPDATA on Windows, the home folder
 * elsewhere.
 */
final class LauncherPaths {
    /**
     * Evaluated a single time, so later changes to APPDATA or user.home have no effect. On Windows
     * without APPDATA, the home-folder layout is used.
     */
    private static final Path ROOT = isWindows() && System.getenv("APPDATA") != null
            ? Path.of(System.getenv("APPDATA"), "Voxel2Launcher")
            : Path.of(System.getProperty("user.home"), ".voxel2-launcher");
    static final Path LAUNCHER_STATE_DIRECTORY = ROOT.resolve("launcher");
    static final Path GAME_DIRECTORY = ROOT.resolve("game");
    static final Path DOWNLOAD_DIRECTORY = ROOT.resolve("downloads");
    static final Path GAME_JAR = GAME_DIRECTORY.resolve("voxel2.jar");
    static final Path GAME_METADATA = GAME_DIRECTORY.resolve("voxel2.json");
    static final Path GAME_LOG = GAME_DIRECTORY.resolve("voxel2.log");

    private LauncherPaths() {
    }

    /**
     * createDirectories also creates missing parents, ROOT included, and does nothing for folders
     * that already exist.
     */
    static void ensureDirectories() throws IOException {
        Files.createDirectories(LAUNCHER_STATE_DIRECTORY);
        Files.createDirectories(GAME_DIRECTORY);
        Files.createDirectories(DOWNLOAD_DIRECTORY);
    }

    static boolean isWindows() {
        // A missing os.name reads as "", which is not Windows. Locale.ROOT keeps the lowercasing
        // independent of the default locale.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
