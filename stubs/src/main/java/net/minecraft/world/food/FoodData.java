// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.food;

/** Hunger (0 to 20) and saturation. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5F;
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = Math.max(0, Math.min(20, foodLevel)); }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { saturationLevel = Math.max(0F, Math.min(foodLevel, saturation)); }
    public boolean needsFood() { return foodLevel < 20; }
}
