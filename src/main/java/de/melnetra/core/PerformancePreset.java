/*
 * Switches the game and client into a faster, lower-quality setup and later puts back the values
 * that were there before. apply writes a JSON backup only when none exists. It then forces a few
 * vanilla options, turns off GUI blur, tunes three DynamicLights settings and disables the listed
 * modules. restore reads that backup file, decodes each vanilla option with its own codec,
 * reapplies the stored values and deletes the file. Whether the backup file exists is the only
 * state linking the two calls.
 */
package de.melnetra.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import de.melnetra.MelneTra;
import de.melnetra.modules.Module;
import de.melnetra.modules.render.DynamicLights;
import de.melnetra.modules.render.ItemPhysics;
import de.melnetra.modules.render.WaveyCapes;
import de.melnetra.settings.Setting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.GraphicsPreset;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

/**
 * The performance preset: lowers settings for higher FPS, and restores
 * what they were beforehand.
 *
 * The original state is snapshotted once to
 * config/melnetra/performance-backup.json, and re-running the preset only
 * re-applies the values, it never snapshots the already weakened ones.
 * Restoring reads the file, not memory.
 */
public final class PerformancePreset {

    /**
     * Resolved against ConfigManager's root folder.
     */
    private static final String FILE = "performance-backup.json";

    private PerformancePreset() {
    }

    private static Path backupFile() {
        return MelneTra.get().config().getRoot().resolve(FILE);
    }

    public static boolean hasBackup() {
        // The backup's presence marks the preset as applied and not yet restored.
        return Files.isRegularFile(backupFile());
    }

    // ---- the vanilla options the preset backs up, type safe through the option instances ----

    private static Map<String, OptionInstance<?>> vanillaOptions(Options o) {
        // The keys double as JSON keys in the backup; restore skips any key the file lacks, so a
        // renamed key loses that value from older backups. LinkedHashMap keeps the listed order.
        Map<String, OptionInstance<?>> map = new LinkedHashMap<>();
        map.put("renderDistance", o.renderDistance());
        map.put("simulationDistance", o.simulationDistance());
        map.put("biomeBlendRadius", o.biomeBlendRadius());
        map.put("prioritizeChunkUpdates", o.prioritizeChunkUpdates());
        map.put("ambientOcclusion", o.ambientOcclusion());
        map.put("cloudStatus", o.cloudStatus());
        map.put("cloudRange", o.cloudRange());
        map.put("particles", o.particles());
        map.put("mipmapLevels", o.mipmapLevels());
        map.put("entityShadows", o.entityShadows());
        map.put("entityDistanceScaling", o.entityDistanceScaling());
        map.put("menuBackgroundBlurriness", o.menuBackgroundBlurriness());
        map.put("cutoutLeaves", o.cutoutLeaves());
        map.put("improvedTransparency", o.improvedTransparency());
        map.put("weatherRadius", o.weatherRadius());
        map.put("maxAnisotropyBit", o.maxAnisotropyBit());
        map.put("textureFiltering", o.textureFiltering());
        map.put("enableVsync", o.enableVsync());
        map.put("framerateLimit", o.framerateLimit());
        map.put("graphicsPreset", o.graphicsPreset());
        return map;
    }

    // ---- apply ----

    private static final Class<?>[] DISABLED_MODULES = {
        WaveyCapes.class, ItemPhysics.class,
    };

    public static void apply() {
        MelneTra client = MelneTra.get();
        Minecraft mc = Minecraft.getInstance();

        // Because the backup is skipped when one exists, applying the preset twice keeps the first
        // snapshot.
        if (!hasBackup()) {
            writeBackup(mc.options, client);
        }

        Options o = mc.options;
        // Only these three vanilla options are changed here, but restore resets every option in
        // the map to its stored value. save() persists them to the game's options file.
        o.graphicsPreset().set(GraphicsPreset.FAST);
        o.enableVsync().set(false);
        o.framerateLimit().set(260);
        o.save();

        client.settings().guiBlur.set(false);

        DynamicLights lights = client.modules().get(DynamicLights.class);
        // setModuleSetting ignores a null module and unknown ids; these string values must be ones
        // the settings accept.
        setModuleSetting(lights, "players", new JsonPrimitive("Only me"));
        setModuleSetting(lights, "dropped_items", new JsonPrimitive(false));
        setModuleSetting(lights, "update_rate", new JsonPrimitive("Performance"));

        for (Class<?> type : DISABLED_MODULES) {
            Module module = moduleOf(client, type);
            if (module != null) module.setEnabledSilently(false);
        }

        // Marks the profile dirty so the debounced autosave stores the new setting and module
        // states.
        client.config().markDirty();
    }

    // ---- backup / restore ----

    private static void writeBackup(Options options, MelneTra client) {
        // Backup layout: vanilla options, guiBlur, every DynamicLights setting by id, and the
        // enabled state of each disabled module by id.
        JsonObject root = new JsonObject();

        JsonObject vanilla = new JsonObject();
        vanillaOptions(options).forEach((key, option) ->
            encode(option).ifPresent(json -> vanilla.add(key, json)));
        root.add("vanilla", vanilla);

        root.addProperty("guiBlur", client.settings().guiBlur.isEnabled());

        DynamicLights lights = client.modules().get(DynamicLights.class);
        JsonObject lightSettings = new JsonObject();
        if (lights != null) {
            // All DynamicLights settings are stored, not only the three that apply changes.
            for (Setting<?> s : lights.getSettings()) {
                lightSettings.add(s.getId(), s.toJson());
            }
        }
        root.add("dynamicLights", lightSettings);

        JsonObject modules = new JsonObject();
        for (Class<?> type : DISABLED_MODULES) {
            Module module = moduleOf(client, type);
            if (module != null) modules.addProperty(module.getId(), module.isEnabled());
        }
        root.add("modules", modules);

        try {
            // A write failure is only logged; apply carries on either way.
            Files.writeString(backupFile(), ConfigManager.GSON.toJson(root));
        } catch (IOException e) {
            MelneTra.LOGGER.error("Could not save the performance preset backup", e);
        }
    }

    /** Restore the state captured before the preset was applied. Returns false when there is nothing to restore. */
    public static boolean restore() {
        MelneTra client = MelneTra.get();
        Minecraft mc = Minecraft.getInstance();

        JsonObject root;
        try {
            // A missing file throws and gives false; an empty file makes fromJson return null,
            // which the next check catches.
            root = ConfigManager.GSON.fromJson(Files.readString(backupFile()), JsonObject.class);
        } catch (Exception e) {
            MelneTra.LOGGER.error("Could not read the performance preset backup", e);
            return false;
        }
        if (root == null) return false;

        // A missing section is treated as empty, so a partial backup still restores what it holds.
        JsonObject vanilla = root.has("vanilla") ? root.getAsJsonObject("vanilla") : new JsonObject();
        vanillaOptions(mc.options).forEach((key, option) -> {
            // A value that fails to decode is skipped and leaves that option unchanged.
            if (vanilla.has(key)) decode(option, vanilla.get(key));
        });
        mc.options.save();

        if (root.has("guiBlur")) {
            client.settings().guiBlur.set(root.get("guiBlur").getAsBoolean());
        }

        DynamicLights lights = client.modules().get(DynamicLights.class);
        if (root.has("dynamicLights")) {
            // Every stored id is pushed back; ids that no longer match a setting are ignored.
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("dynamicLights").entrySet()) {
                setModuleSetting(lights, e.getKey(), e.getValue());
            }
        }

        if (root.has("modules")) {
            for (Class<?> type : DISABLED_MODULES) {
                Module module = moduleOf(client, type);
                JsonObject modules = root.getAsJsonObject("modules");
                if (module != null && modules.has(module.getId())) {
                    module.setEnabledSilently(modules.get(module.getId()).getAsBoolean());
                }
            }
        }

        // Marks the profile dirty so the autosave stores the restored module and setting states.
        client.config().markDirty();

        try {
            // Deleting the backup lets the next apply take a new snapshot. If deletion fails, true
            // is still returned and hasBackup stays true.
            Files.deleteIfExists(backupFile());
        } catch (IOException e) {
            MelneTra.LOGGER.warn("Could not delete the performance preset backup", e);
        }
        return true;
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private static <T> Optional<JsonElement> encode(OptionInstance<T> option) {
        // Encodes the current value with the option's own codec; the result is empty when encoding
        // fails.
        return option.codec().encodeStart(JsonOps.INSTANCE, option.get()).result();
    }

    @SuppressWarnings("unchecked")
    private static <T> void decode(OptionInstance<T> option, JsonElement json) {
        // Sets the option only when parsing succeeds.
        option.codec().parse(JsonOps.INSTANCE, json).result().ifPresent(option::set);
    }

    private static Module moduleOf(MelneTra client, Class<?> type) {
        // A raw cast lets a Class<?> pass to the generic get.
        return client.modules().get((Class) type);
    }

    private static void setModuleSetting(Module module, String id, JsonElement value) {
        if (module == null) return;
        // Every setting with a matching id receives the value.
        for (Setting<?> s : module.getSettings()) {
            if (s.getId().equals(id)) s.fromJson(value);
        }
    }
}
