// Stand-in for the game's equippable component (stubs/): only what MelneTra uses.
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** The equipment asset (armor model) to draw when worn; empty for items without one. */
public record Equippable(Optional<Identifier> assetId) {
}
