package de.melnetra.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** A packed 0xAARRGGBB colour; without alpha support the colour is kept opaque. */
public class ColorSetting extends Setting<Integer> {

    private final boolean allowAlpha;

    public ColorSetting(String name, String description, int defaultColor, boolean allowAlpha) {
        super(name, description, defaultColor);
        this.allowAlpha = allowAlpha;
    }

    public int getColor() {
        return get();
    }

    public boolean allowsAlpha() {
        return allowAlpha;
    }

    @Override
    protected Integer normalize(Integer requested) {
        // The top byte is forced to 0xFF: 0x00336699 is stored as 0xFF336699. Loaded colours go
        // through set and normalize too, so they also come out opaque.
        return allowAlpha ? requested : requested | 0xFF000000;
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get());
    }

    @Override
    protected Integer parse(JsonElement json) {
        // Read as long so an unsigned value written by hand (4287322358) wraps to the same colour.
        return json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()
                ? (int) json.getAsNumber().longValue() : null;
    }
}
