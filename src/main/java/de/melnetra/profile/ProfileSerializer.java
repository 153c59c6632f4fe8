/*
 * Converts the client's state to one JSON profile and back. serialize writes a header, then one
 * object per module keyed by its id, holding the enabled flag, keybind and settings keyed by
 * setting id, followed by the HUD and the global settings. apply first resets every module
 * keybind, module setting and global setting to its default, then overlays only the values
 * present. Anything the profile leaves out therefore ends at its default rather than keeping its
 * current value.
 */
package de.melnetra.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.modules.Module;
import de.melnetra.settings.Setting;

public final class ProfileSerializer {

    /** Profile layout version, written to the "format" field. */
    public static final int FORMAT_VERSION = 1;

    /**
     * Static helpers only; no instances.
     */
    private ProfileSerializer() {}

    public static JsonObject serialize(MelneTra client) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT_VERSION);
        root.addProperty("client", "MelneTra");
        root.addProperty("clientVersion", MelneTra.VERSION);

        JsonObject modules = new JsonObject();
        for (Module module : client.modules().getModules()) {
            JsonObject m = new JsonObject();
            m.addProperty("enabled", module.isEnabled());
            m.addProperty("keybind", module.getKeybind().getKey());
            JsonObject settings = new JsonObject();
            for (Setting<?> setting : module.getSettings()) settings.add(setting.getId(), setting.toJson());
            m.add("settings", settings);
            modules.add(module.getId(), m);
        }
        root.add("modules", modules);
        root.add("hud", client.hud().toJson());

        JsonObject settings = new JsonObject();
        for (Setting<?> setting : client.settings().all()) settings.add(setting.getId(), setting.toJson());
        root.add("settings", settings);

        return root;
    }

    public static boolean isValid(JsonObject json) {
        // Any one section is enough, so {"hud":{}} passes. The format field is not checked.
        return json != null && (json.has("modules") || json.has("hud") || json.has("settings"));
    }

    public static void apply(MelneTra client, JsonObject root) {
        JsonObject modules = object(root, "modules");
        for (Module module : client.modules().getModules()) {
            // Modules missing from the profile are still reset and given their default enabled
            // state.
            JsonObject m = modules == null ? null : object(modules, module.getId());
            boolean enabled = module.isEnabledByDefault();
            module.getKeybind().resetSilently();
            for (Setting<?> setting : module.getSettings()) setting.resetSilently();

            if (m != null) {
                // If reading "enabled" throws, for example on a value that is not a primitive, the
                // default state is kept.
                try {
                    if (m.has("enabled")) enabled = m.get("enabled").getAsBoolean();
                } catch (Exception ignored) {}
                if (m.has("keybind")) module.getKeybind().fromJson(m.get("keybind"));
                JsonObject settings = object(m, "settings");
                if (settings != null) {
                    for (Setting<?> setting : module.getSettings()) {
                        JsonElement e = settings.get(setting.getId());
                        // The loop goes over the module's own settings, so unknown ids in the JSON
                        // are ignored.
                        if (e != null) setting.fromJson(e);
                    }
                }
            }
            // The enabled state is applied only after the keybind and settings have been loaded.
            module.setEnabledSilently(enabled);
        }
        client.hud().fromJson(object(root, "hud"));

        JsonObject settings = object(root, "settings");
        for (Setting<?> setting : client.settings().all()) {
            setting.resetSilently();
            JsonElement e = settings == null ? null : settings.get(setting.getId());
            if (e != null) setting.fromJson(e);
        }
    }

    /**
     * Returns null when the parent is null, the key is missing, or the value is not an object, so
     * callers can chain lookups with a single null check.
     */
    private static JsonObject object(JsonObject parent, String key) {
        if (parent == null) return null;
        JsonElement e = parent.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
