// Stand-in for the game's entity render state (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int outlineColor;
    public int lightCoords;
    public double distanceToCameraSq;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    /** Shadow pieces under the entity (the stand-in draws no shadows). */
    public final List<Object> shadowPieces = new ArrayList<>();
    /** Fabric's extra render state data. */
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }

    public <T> void setData(RenderStateDataKey<T> key, T value) {
        data.put(key, value);
    }
}
