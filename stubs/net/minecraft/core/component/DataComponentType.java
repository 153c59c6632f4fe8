// Stand-in for the game's data component type (stubs/): only what MelneTra uses.
package net.minecraft.core.component;

/** Identifies one kind of item stack component; compared by identity. */
public final class DataComponentType<T> {
}
