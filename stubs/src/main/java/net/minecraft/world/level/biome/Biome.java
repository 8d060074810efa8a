// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.level.biome;

/** A biome's climate. */
public class Biome {
    private final ClimateSettings climateSettings;
    public Biome(ClimateSettings climateSettings) { this.climateSettings = climateSettings; }
    public float getBaseTemperature() { return climateSettings.temperature(); }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {}
}
