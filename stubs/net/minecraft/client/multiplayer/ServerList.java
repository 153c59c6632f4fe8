// Stand-in for the game's saved server list (stubs/): only what MelneTra uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerList {
    public final List<ServerData> servers = new ArrayList<>();

    public void swap(int first, int second) {
        // Nothing is saved to disk, unlike the game's swap.
        Collections.swap(servers, first, second);
    }
}
