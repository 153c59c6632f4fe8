// Stand-in for the Fabric loader (stubs/): only what MelneTra uses.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.SharedConstants;

public class FabricLoader {
    /** Version reported for the loader and Fabric API, which are themselves stand-ins here. */
    private static final String STAND_IN_VERSION = "stand-in";

    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.configDir", "run/config"));
    }

    /**
     * The mod described by fabric.mod.json on the classpath, or the loader, Fabric API and the game
     * themselves; any other id is not loaded.
     */
    public Optional<ModContainer> getModContainer(String id) {
        // Read from the classpath again on every call, unlike the real loader, which reads mod
        // metadata once at launch.
        ModMetadata mod = readModJson();
        if (mod != null && mod.getId().equals(id)) {
            return Optional.of(new ModContainer(mod));
        }
        return switch (id) {
            // A fixed string, where the real loader reports the installed loader and Fabric API
            // versions.
            case "fabricloader", "fabric-api" -> Optional.of(container(id, STAND_IN_VERSION));
            case "minecraft" -> Optional.of(container(id, SharedConstants.getCurrentVersion().name()));
            default -> Optional.empty();
        };
    }

    /** The client entrypoint classes named in fabric.mod.json, for the host to run; none without the file. */
    public List<String> getClientEntrypoints() {
        // The real loader has no such method; it hands out built entrypoints through
        // getEntrypoints.
        ModMetadata mod = readModJson();
        return mod == null ? List.of() : mod.clientEntrypoints;
    }

    private static ModContainer container(String id, String version) {
        return new ModContainer(new ModMetadata(id, new Version(version), List.of()));
    }

    private static ModMetadata readModJson() {
        InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json");
        if (in == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            List<String> client = new ArrayList<>();
            if (json.has("entrypoints") && json.getAsJsonObject("entrypoints").has("client")) {
                for (JsonElement e : json.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                    // An entry is a class name, or an object whose "value" is the class name.
                    client.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
            return new ModMetadata(json.get("id").getAsString(),
                    new Version(json.get("version").getAsString()), List.copyOf(client));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
