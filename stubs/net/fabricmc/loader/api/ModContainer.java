// Stand-in for the Fabric loader's mod container (stubs/): only what MelneTra uses.
package net.fabricmc.loader.api;

public class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(ModMetadata metadata) {
        this.metadata = metadata;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
