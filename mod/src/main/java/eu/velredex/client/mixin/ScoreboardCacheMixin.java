/*
 * Bumps pixo$revision by one at the tail of each listed Scoreboard method and of addPlayerToTeam.
 * pixo$revision() returns the count, so a reader can compare a saved value with the current one to
 * tell whether the scoreboard has changed since.
 */
package eu.velredex.client.mixin;

import eu.velredex.client.hud.ScoreboardRevision;

import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Exposes a mutation revision for scoreboard caches. */
@Mixin(Scoreboard.class)
public class ScoreboardCacheMixin implements ScoreboardRevision {
    /**
     * Starts at 0 for each Scoreboard instance and is only ever incremented.
     */
    @Unique private long pixo$revision;

    @Override public long pixo$revision() { return pixo$revision; }

    @Inject(method = { "setDisplayObjective", "onObjectiveAdded", "onObjectiveChanged", "onObjectiveRemoved",
            "onScoreChanged", "onScoreLockChanged", "onPlayerRemoved", "onPlayerScoreRemoved", "onTeamAdded",
            "onTeamChanged", "onTeamRemoved", "removePlayerFromTeam(Ljava/lang/String;Lnet/minecraft/world/scores/PlayerTeam;)V" },
            at = @At("TAIL"))
    private void changed(CallbackInfo ci) { pixo$revision++; }

    /**
     * This is a separate injection because addPlayerToTeam returns a value, so its handler must
     * take a CallbackInfoReturnable.
     */
    @Inject(method = "addPlayerToTeam", at = @At("TAIL"))
    private void joined(CallbackInfoReturnable<Boolean> ci) { pixo$revision++; }
}
