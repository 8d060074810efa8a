// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** A player: an avatar with an account, hunger, abilities and item cooldowns. */
public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private GameType gameMode = GameType.SURVIVAL;

    protected Player(Level level, GameProfile gameProfile) { super(EntityType.PLAYER, level); this.gameProfile = gameProfile; uuid = gameProfile.id(); }

    public GameProfile getGameProfile() { return gameProfile; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public boolean canEat(boolean alwaysEat) { return alwaysEat || foodData.needsFood(); }
    /** No spyglass exists in the stand-in. */
    public boolean isScoping() { return false; }
}
