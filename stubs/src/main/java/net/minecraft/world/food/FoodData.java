// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.food;

/** Hunger (0 to 20) and saturation. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5F;
    public int getFoodLevel() { return foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public boolean needsFood() { return foodLevel < 20; }
}
