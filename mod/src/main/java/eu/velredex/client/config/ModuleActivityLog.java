/*
 * Each sync builds the sorted set of modules PixoClient reports as on. It logs the whole list when
 * the active profile name differs from the last one seen, and otherwise only the modules that
 * turned on or off. The last profile and set are kept in static fields that are updated under the
 * class lock.
 */
package eu.velredex.client.config;

import eu.velredex.client.PixoClient;

import java.util.Set;
import java.util.TreeSet;

/** Logs which modules are active, once per profile and then only what changed (settings, profile switch, server policy). */
public final class ModuleActivityLog {
    private static String profile;
    private static Set<String> active = Set.of();

    public static synchronized void sync() {
        ClientConfig config = PixoClient.config();
        if (config == null || config.profile() == null) return;
        Set<String> now = new TreeSet<>();
        for (ModuleSpec spec : Modules.ALL) if (PixoClient.on(spec.id())) now.add(spec.id());
        // On the first call profile is still null, so equals fails and the full list is logged.
        if (!config.active().equals(profile)) PixoClient.LOG.info("Velredex modules [{}]: {}", config.active(), String.join(", ", now));
        else if (!now.equals(active)) {
            Set<String> on = new TreeSet<>(now), off = new TreeSet<>(active);
            on.removeAll(active);
            off.removeAll(now);
            PixoClient.LOG.info("Velredex modules [{}]: on {}, off {}", profile, on, off);
        }
        profile = config.active();
        active = now;
    }
    private ModuleActivityLog() {}
}
