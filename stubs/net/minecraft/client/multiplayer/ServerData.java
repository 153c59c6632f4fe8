// Stand-in for the game's server list entry (stubs/): only what MelneTra uses.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.network.chat.Component;

public class ServerData {
    public String name;
    public String ip;
    public Component motd;
    public Component status;
    public Component version;
    public int protocol;
    public long ping;
    public List<Component> playerList = List.of();
    /** PNG bytes of the server icon, or null. */
    public byte[] iconBytes;
    private final Type type;
    private State state = State.INITIAL;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isRealm() {
        return type == Type.REALM;
    }

    public boolean isLan() {
        return type == Type.LAN;
    }

    public State state() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Here iconBytes is a public field; the game keeps it private behind setIconBytes.
     */
    public byte[] getIconBytes() {
        return iconBytes;
    }

    public enum Type {
        LAN, REALM, OTHER
    }

    public enum State {
        INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL
    }
}
