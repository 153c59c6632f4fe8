// Stand-in for the game's server address (stubs/): only what MelneTra uses.
package net.minecraft.client.multiplayer.resolver;

/** A host and port parsed from "host" or "host:port" (default port 25565). */
public record ServerAddress(String host, int port) {
    private static final int DEFAULT_PORT = 25565;

    /** @throws IllegalArgumentException when the text is not a valid address */
    public static ServerAddress parseString(String text) {
        String s = text.trim();
        String host = s;
        int port = DEFAULT_PORT;
        int colon = s.lastIndexOf(':');
        // One colon separates a port; more than one (a bare IPv6 address) does not.
        if (colon >= 0 && s.indexOf(':') == colon) {
            host = s.substring(0, colon);
            port = Integer.parseInt(s.substring(colon + 1));
        }
        if (host.isEmpty() || host.chars().anyMatch(Character::isWhitespace) || port < 1 || port > 65535) {
            // The game's parser returns an invalid-address value here instead of throwing.
            throw new IllegalArgumentException("Invalid server address: " + text);
        }
        return new ServerAddress(host, port);
    }

    public static boolean isValidAddress(String text) {
        try {
            parseString(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
