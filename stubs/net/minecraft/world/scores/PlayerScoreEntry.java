// Stand-in for the game's score entry (stubs/): only what MelneTra uses.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

/**
 * One score of one score holder. {@code display} and {@code numberFormat} are null when not set;
 * holders whose name starts with '#' are hidden from display.
 */
public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormat) {
    public boolean isHidden() {
        return owner.startsWith("#");
    }

    public Component ownerName() {
        return display != null ? display : Component.literal(owner);
    }

    public MutableComponent formatValue(NumberFormat fallback) {
        return (numberFormat != null ? numberFormat : fallback).format(value);
    }
}
