// Stand-in for the game's network event loop holder (stubs/): only what MelneTra uses.
package net.minecraft.server.network;

/** Which network transport a connection uses; the stand-in opens no connections itself. */
public record EventLoopGroupHolder(boolean nativeTransport) {
    private static final EventLoopGroupHolder NIO = new EventLoopGroupHolder(false);
    private static final EventLoopGroupHolder NATIVE = new EventLoopGroupHolder(true);

    /**
     * Picks native without checking it is available.
     */
    public static EventLoopGroupHolder remote(boolean useNativeTransport) {
        return useNativeTransport ? NATIVE : NIO;
    }
}
