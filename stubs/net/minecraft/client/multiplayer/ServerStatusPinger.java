// Stand-in for the game's server status pinger (stubs/): only what MelneTra uses.
package net.minecraft.client.multiplayer;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.server.network.EventLoopGroupHolder;

/**
 * Opens no connections: each ping of a valid address is queued in {@link #requests}; the host answers it by
 * filling the ServerData and running the callbacks, as a finished status ping would.
 */
public class ServerStatusPinger {
    public record Request(ServerData data, Runnable onPersistentDataChange, Runnable onPingResult,
                          EventLoopGroupHolder eventLoopGroup) {
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public void pingServer(ServerData data, Runnable onPersistentDataChange, Runnable onPingResult,
                           EventLoopGroupHolder eventLoopGroup) throws UnknownHostException {
        if (!ServerAddress.isValidAddress(data.ip)) throw new UnknownHostException(data.ip);
        requests.add(new Request(data, onPersistentDataChange, onPingResult, eventLoopGroup));
    }
}
