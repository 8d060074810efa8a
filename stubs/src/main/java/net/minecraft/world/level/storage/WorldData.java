// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

/** A saved world's name and settings. */
public class WorldData {
    private final String levelName;
    private final GameType gameType;
    private Difficulty difficulty;
    private boolean difficultyLocked;

    public WorldData(String levelName, GameType gameType, Difficulty difficulty) { this.levelName = levelName; this.gameType = gameType; this.difficulty = difficulty; }
    public String getLevelName() { return levelName; }
    public GameType getGameType() { return gameType; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public boolean isDifficultyLocked() { return difficultyLocked; }
}
