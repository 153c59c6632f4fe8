// Stand-in for the game's model base class (stubs/): only what MelneTra uses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model made of parts, posed for render states of type S. */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }
}
