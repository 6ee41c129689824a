/*
 * STAND-IN for the Voxel 2 game, which cannot be had here. LauncherServices packs this class into
 * the jar that it publishes as its release; started by the launcher, it writes what it was handed
 * to its output (the launcher's game log) and ends.
 */
package stubs;

public final class StandInGame {
    private StandInGame() {
    }

    public static void main(String[] args) {
        System.out.println("Voxel 2 stand-in game started with: " + String.join(" ", args));
        System.out.println("ticket: " + System.getenv("VOXEL2_GAME_TICKET"));
        System.out.println("services: " + System.getenv("VOXEL2_API_BASE"));
    }
}
