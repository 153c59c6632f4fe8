/*
 * Text setting with a length cap: every set, whether from the GUI or from a loaded profile, cuts
 * the text to maxLength characters before it is compared and stored.
 */
package de.melnetra.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** Free text of at most maxLength characters; longer input is cut. */
public class StringSetting extends Setting<String> {

    private final int maxLength;

    public StringSetting(String name, String description, String defaultValue, int maxLength) {
        super(name, description, defaultValue);
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    @Override
    protected String normalize(String requested) {
        // With maxLength 3, "abcdef" becomes "abc", and a later set of "abcxyz" changes nothing,
        // since it cuts to the same text.
        return requested.length() > maxLength ? requested.substring(0, maxLength) : requested;
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get());
    }

    @Override
    protected String parse(JsonElement json) {
        return json.isJsonPrimitive() && json.getAsJsonPrimitive().isString() ? json.getAsString() : null;
    }
}
