// Stand-in for the game's cube deformation (stubs/): only what MelneTra uses.
package net.minecraft.client.model.geom.builders;

/** How far each cube of a mesh is grown in every direction, in pixels. */
public class CubeDeformation {
    public final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}
