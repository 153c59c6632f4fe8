// Stand-in for the game's option value holder (stubs/): only what MelneTra uses.
package net.minecraft.client;

import com.mojang.serialization.Codec;

public class OptionInstance<T> {
    private final Codec<T> codec;
    private T value;

    public OptionInstance(T initial, Codec<T> codec) {
        this.value = initial;
        this.codec = codec;
    }

    public T get() {
        return value;
    }

    /**
     * Unlike the game's set, no check against allowed values and no change callback.
     */
    public void set(T value) {
        this.value = value;
    }

    public Codec<T> codec() {
        return codec;
    }
}
