// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** An entity with health, effects, equipment and an item in use. */
public abstract class LivingEntity extends Entity implements ItemOwner {
    private float health = 20F;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private InteractionHand usedHand;
    private boolean fallFlying, sleeping;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    @Override public boolean isAlive() { return super.isAlive() && health > 0F; }

    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    /** How far an effect's screen blend has come in: fully in while it lasts. */
    public float getEffectBlendFactor(Holder<MobEffect> effect, float partialTick) { return hasEffect(effect) ? 1F : 0F; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean isUsingItem() { return usedHand != null && !getItemInHand(usedHand).isEmpty(); }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public ItemStack getUseItem() { return isUsingItem() ? getItemInHand(usedHand) : ItemStack.EMPTY; }
    public boolean isBlocking() { return getUseItem().is(Items.SHIELD); }

    public boolean isFallFlying() { return fallFlying; }
    public boolean isSleeping() { return sleeping; }
    /** The stand-in level has no blocks, so a living entity sees everything in its own level. */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
}
