// Stand-in for the game's level renderer (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.joml.Vector3i;

public class LevelExtractor {
    /** Sections (in section coordinates) marked for a rebuild, in the order they were marked. */
    public final Set<Vector3i> dirtySections = new LinkedHashSet<>();

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(new Vector3i(sectionX, sectionY, sectionZ));
    }
}
