/*
 * An on/off setting stored as a JSON boolean; toggle goes through set, so listeners and the global
 * hook run on every flip.
 */
package de.melnetra.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class BooleanSetting extends Setting<Boolean> {

    public BooleanSetting(String name, String description, boolean defaultValue) {
        super(name, description, defaultValue);
    }

    public boolean isEnabled() {
        return get();
    }

    public void toggle() {
        set(!get());
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get());
    }

    @Override
    protected Boolean parse(JsonElement json) {
        // A number or a string such as "true" gives null, which keeps the current value.
        return json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean() ? json.getAsBoolean() : null;
    }
}
