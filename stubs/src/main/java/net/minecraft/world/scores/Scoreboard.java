// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objectives with the scores in them, the objective shown in each slot, and the teams players are in. Every change
 * ends in one of the on... hooks.
 */
public class Scoreboard {
    private final Map<Objective, Map<String, Integer>> scores = new HashMap<>();
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public void setDisplayObjective(DisplaySlot slot, Objective objective) { if (objective == null) displayed.remove(slot); else displayed.put(slot, objective); }
    public Objective getDisplayObjective(DisplaySlot slot) { return displayed.get(slot); }

    public List<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> list = new ArrayList<>();
        scores.getOrDefault(objective, Map.of()).forEach((owner, value) -> list.add(new PlayerScoreEntry(owner, value, null)));
        return list;
    }

    /** Puts the player in the team (leaving any other); false when already in it. */
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old == team) return false;
        if (old != null) removePlayerFromTeam(player, old);
        teamsByPlayer.put(player, team);
        return true;
    }
    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) throw new IllegalStateException("Player is either on another team or not on any team");
        teamsByPlayer.remove(player);
    }
    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    protected void onObjectiveAdded(Objective objective) {}
    protected void onScoreChanged(String owner, Objective objective) {}
    protected void onTeamAdded(PlayerTeam team) {}
    protected void onObjectiveChanged(Objective objective) {}
    protected void onObjectiveRemoved(Objective objective) {}
    protected void onScoreLockChanged(String owner, Objective objective) {}
    protected void onPlayerRemoved(String owner) {}
    protected void onPlayerScoreRemoved(String owner, Objective objective) {}
    protected void onTeamChanged(PlayerTeam team) {}
    protected void onTeamRemoved(PlayerTeam team) {}
}
