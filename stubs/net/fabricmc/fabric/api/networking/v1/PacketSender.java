// Stand-in for Fabric API's packet sender (stubs/): MelneTra only receives it, unused.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
