// Stand-in for the game's render pipeline (stubs/): only what MelneTra uses.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
