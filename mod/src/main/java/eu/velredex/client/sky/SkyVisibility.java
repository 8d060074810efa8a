/*
 * Reports a key visible when PixoClient.on("custom_sky") is false or ServerPolicy refuses the key;
 * otherwise PixoClient.bool decides.
 */
package eu.velredex.client.sky;

import eu.velredex.client.PixoClient;
import eu.velredex.client.network.ServerPolicy;

public final class SkyVisibility {
    public static boolean visible(String key) {
        return !PixoClient.on("custom_sky") || !ServerPolicy.allowed("custom_sky", key)
                || PixoClient.bool("custom_sky", key);
    }

    private SkyVisibility() {
    }
}
