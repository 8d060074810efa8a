// Stand-in for Minecraft: only what Velredex uses, written from its callers.
package net.minecraft.client.multiplayer.chat.report;

import com.mojang.authlib.minecraft.UserApiService;

/** What player reports would be made with; the stand-in sends no reports. */
public final class ReportingContext {
    private final ReportEnvironment environment;
    private final UserApiService service;
    private ReportingContext(ReportEnvironment environment, UserApiService service) { this.environment = environment; this.service = service; }
    public static ReportingContext create(ReportEnvironment environment, UserApiService service) { return new ReportingContext(environment, service); }
}
