/*
 * Classifies join addresses given as strings. internet accepts only the relay endpoint's host or
 * one fixed mirror host, in any letter case, followed by a five-digit port from 31000 to 31063.
 * lan accepts a dotted IPv4 address in one of the private ranges with a port from 1 to 65535. Both
 * return false for null or malformed input.
 */
package eu.velredex.client.hosting;

public final class WorldAddress {
    public static boolean internet(String value) {
        if (value == null || !value.matches("(?i)(?:" + java.util.regex.Pattern.quote(VelredexRelay.ENDPOINT.getHost()) + "|mirror\\.relay-service\\.example):[0-9]{5}")) return false;
        int port = Integer.parseInt(value.substring(value.indexOf(':') + 1));
        return port >= 31000 && port <= 31063;
    }

    public static boolean lan(String value) {
        // The regex already excludes signs. The catch handles input such as "1..2.3:80", where a
        // part is empty.
        if (value == null || !value.matches("[0-9.]+:[0-9]{1,5}")) return false;
        try {
            String[] host = value.substring(0, value.indexOf(':')).split("\\.");
            if (host.length != 4) return false;
            int[] ip = new int[4];
            for (int index = 0; index < 4; index++) {
                ip[index] = Integer.parseInt(host[index]);
                if (ip[index] < 0 || ip[index] > 255) return false;
            }
            int port = Integer.parseInt(value.substring(value.indexOf(':') + 1));
            return port > 0 && port < 65_536 && (ip[0] == 10 || ip[0] == 192 && ip[1] == 168 || ip[0] == 172 && ip[1] >= 16 && ip[1] <= 31);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private WorldAddress() {
    }
}
