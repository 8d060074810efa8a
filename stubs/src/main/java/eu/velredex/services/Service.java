// Part of the services stand-in (see Services): not the maker's servers.
package eu.velredex.services;

import java.util.Map;

/** One service of the stand-in. */
public interface Service {
    /** Starts it (its handlers on services.http(), or a server of its own) and names the settings that point the game at it. */
    Map<String, String> start(Services services) throws Exception;

    /** Stops what start opened besides the shared HTTP server. */
    default void stop() {}
}
