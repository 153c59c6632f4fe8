// Stand-in for the Fabric loader's mod metadata (stubs/): only what MelneTra uses.
package net.fabricmc.loader.api;

import java.util.List;

public class ModMetadata {
    private final String id;
    private final Version version;
    /** The "entrypoints.client" class names from fabric.mod.json. */
    public final List<String> clientEntrypoints;

    public ModMetadata(String id, Version version, List<String> clientEntrypoints) {
        this.id = id;
        this.version = version;
        this.clientEntrypoints = clientEntrypoints;
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }
}
