// Stand-in for the Fabric loader's client entrypoint (stubs/): only what MelneTra uses.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
