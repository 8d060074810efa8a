package eu.velredex.client.hud;

/** Exposes a scoreboard revision counter. */
public interface ScoreboardRevision {
	/**
	 * Callers compare values between reads to tell whether the scoreboard has changed.
	 */
	long pixo$revision();
}
