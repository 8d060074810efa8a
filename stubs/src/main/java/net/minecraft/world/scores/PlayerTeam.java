// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A team: the prefix and suffix its members' names are shown with. */
public class PlayerTeam {
    private final String name;
    private Component prefix = Component.empty(), suffix = Component.empty();
    public PlayerTeam(String name) { this.name = name; }
    public MutableComponent getFormattedName(Component name) { return Component.empty().append(prefix).append(name).append(suffix); }
    /** The name as the team shows it, or the bare name without a team. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) { return team == null ? Component.empty().append(name) : team.getFormattedName(name); }
}
