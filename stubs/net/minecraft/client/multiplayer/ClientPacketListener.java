// Stand-in for the game's play connection (stubs/): only what MelneTra uses.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    /** Online players by profile id, in join order. */
    public final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfo.get(id);
    }
}
