// Stand-in for the game's version info (stubs/): only what MelneTra uses.
package net.minecraft;

public record WorldVersion(String name, int protocolVersion) {
}
