/*
 * Replaces the session on class_310 and every object built from it, for another account, in one
 * call through AccountSessionAccess. The shadowed final fields are marked mutable so that
 * pixo$session can reassign them. Each dependent object is rebuilt from the new class_320 and
 * UserApiService instead of being kept from the old account. After the swap, MenuProfile and
 * AccountService refresh and VoiceFallback closes.
 */
package eu.velredex.client.mixin;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import eu.velredex.client.network.AccountService;
import eu.velredex.client.network.AccountSessionAccess;
import eu.velredex.client.social.VoiceFallback;
import eu.velredex.client.ui.MenuProfile;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_5520;
import net.minecraft.class_6628;
import net.minecraft.class_7569;
import net.minecraft.class_7574;
import net.minecraft.class_7853;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_310.class)
public class AccountSessionMixin implements AccountSessionAccess {
    @Shadow
    @Final
    @Mutable
    private class_320 field_1726;

    @Shadow
    @Final
    @Mutable
    private UserApiService field_26902;

    @Shadow
    @Final
    @Mutable
    private CompletableFuture<ProfileResult> field_45899;

    @Shadow
    @Final
    @Mutable
    private CompletableFuture<UserApiService.UserProperties> field_47680;

    @Shadow
    @Final
    @Mutable
    private class_5520 field_26842;

    @Shadow
    @Final
    @Mutable
    private class_7853 field_39068;

    @Shadow
    @Final
    @Mutable
    private class_6628 field_41331;

    @Shadow
    private class_7574 field_39492;

    /** Swaps the Minecraft session for another account. */
    @Override
    public void pixo$session(class_320 next, UserApiService api, UserApiService.UserProperties properties, ProfileResult profile) {
        class_310 mc = (class_310) (Object) this;
        // The swap only goes ahead while both field_1687 and method_1562() are null. Otherwise it
        // throws and leaves every field untouched.
        if (mc.field_1687 != null || mc.method_1562() != null) throw new IllegalStateException("Disconnect before switching accounts");
        // The old field_41331 is closed before its reference is overwritten below. Once it has
        // been reassigned, it can no longer be reached here to close.
        field_41331.close();
        field_1726 = next;
        field_26902 = api;
        // Profile and properties are wrapped in futures that are already complete. Readers of
        // these fields get the supplied values at once, with no lookup to wait for.
        field_45899 = CompletableFuture.completedFuture(profile);
        field_47680 = CompletableFuture.completedFuture(properties);
        field_26842 = new class_5520(mc, api);
        field_39068 = class_7853.method_46532(api, next, mc.field_1697.toPath());
        field_41331 = new class_6628(mc, api, next);
        field_39492 = class_7574.method_44599(class_7569.method_44586(), api);
        MenuProfile.refresh();
        VoiceFallback.close();
        AccountService.refresh();
    }
}
