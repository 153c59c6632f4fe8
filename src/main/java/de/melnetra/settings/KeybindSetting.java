/*
 * A key binding held as an integer key code and stored as a JSON number; the name shown for it
 * comes from InputUtil.
 */
package de.melnetra.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.melnetra.util.InputUtil;

/** A keyboard key code; -1 means no key is bound. */
public class KeybindSetting extends Setting<Integer> {

    public KeybindSetting(String name, String description, int defaultKey) {
        super(name, description, defaultKey);
    }

    public int getKey() {
        return get();
    }

    public boolean isBound() {
        return get() != -1;
    }

    public String getKeyName() {
        return InputUtil.keyName(get());
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get());
    }

    @Override
    protected Integer parse(JsonElement json) {
        // A non-number gives null and the current key stays; a stored -1 passes through and leaves
        // the setting unbound.
        return json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber() ? json.getAsInt() : null;
    }
}
