// Stand-in for the game's mesh definition (stubs/): only what MelneTra uses.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Vector3f;

/** The parts of a model by name, each with its pivot in model pixels (cubes are not modelled). */
public class MeshDefinition {
    public final Map<String, Vector3f> parts = new LinkedHashMap<>();
}
