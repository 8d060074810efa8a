/*
 * Switches the signed-in account on the running client without a restart, by making Minecraft
 * implement AccountSessionAccess. The one method swaps the user, the API service and the two
 * resolved futures. It then rebuilds each session object that is built from the user or API
 * service. Only after all fields point at the new session does it ask the menu profile, voice
 * fallback and account service to refresh.
 */
package eu.velredex.client.mixin;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import eu.velredex.client.network.AccountService;
import eu.velredex.client.network.AccountSessionAccess;
import eu.velredex.client.social.VoiceFallback;
import eu.velredex.client.ui.MenuProfile;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.telemetry.ClientTelemetryManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Minecraft.class)
public class AccountSessionMixin implements AccountSessionAccess {
    @Shadow @Final @Mutable private User user;
    @Shadow @Final @Mutable private UserApiService userApiService;
    @Shadow @Final @Mutable private CompletableFuture<ProfileResult> profileFuture;
    @Shadow @Final @Mutable private CompletableFuture<UserApiService.UserProperties> userPropertiesFuture;
    @Shadow @Final @Mutable private PlayerSocialManager playerSocialManager;
    @Shadow @Final @Mutable private ProfileKeyPairManager profileKeyPairManager;
    @Shadow @Final @Mutable private ClientTelemetryManager telemetryManager;
    @Shadow private ReportingContext reportingContext;

    @Override
    public void pixo$session(User next, UserApiService api, UserApiService.UserProperties properties,
            ProfileResult profile) {
        Minecraft mc = (Minecraft) (Object) this;
        // Switching is refused while a level is loaded or a connection is open, so the caller must
        // disconnect before calling this.
        if (mc.level != null || mc.getConnection() != null)
            throw new IllegalStateException("Disconnect before switching accounts");
        // The old telemetry manager is closed before its field is overwritten, because the
        // reference to it is lost once the new manager is assigned.
        telemetryManager.close();
        user = next;
        userApiService = api;
        // The caller has already resolved the profile and the properties, so they are wrapped in
        // completed futures instead of being fetched again.
        profileFuture = CompletableFuture.completedFuture(profile);
        userPropertiesFuture = CompletableFuture.completedFuture(properties);
        // These four objects are created from the new api, and some from the new user, so they are
        // rebuilt only after user and userApiService are set.
        playerSocialManager = new PlayerSocialManager(mc, api);
        profileKeyPairManager = ProfileKeyPairManager.create(api, next, mc.gameDirectory.toPath());
        telemetryManager = new ClientTelemetryManager(mc, api, next);
        reportingContext = ReportingContext.create(ReportEnvironment.local(), api);
        // The refresh hooks run last, when every shadowed field already holds the new session.
        MenuProfile.refresh();
        VoiceFallback.close();
        AccountService.refresh();
    }
}
