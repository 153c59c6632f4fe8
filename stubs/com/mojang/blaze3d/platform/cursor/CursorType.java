// Stand-in for the game's cursor type (stubs/): only what MelneTra uses.
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
}
