// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.main;

import java.io.File;

import net.minecraft.client.User;

/** What the game is started with: the account, where the game keeps its files, and the game's version. */
public class GameConfig {
    public final UserData user;
    public final LocationInfo location;
    public final GameData game;

    public GameConfig(UserData user, LocationInfo location, GameData game) { this.user = user; this.location = location; this.game = game; }

    /** The account the game plays with. */
    public static class UserData {
        public final User user;

        public UserData(User user) { this.user = user; }
    }

    /** Where the game keeps its files. */
    public static class LocationInfo {
        public final File gameDirectory;

        public LocationInfo(File gameDirectory) { this.gameDirectory = gameDirectory; }
    }

    /** The version the launcher started. */
    public static class GameData {
        public final String launchVersion;

        public GameData(String launchVersion) { this.launchVersion = launchVersion; }
    }
}
