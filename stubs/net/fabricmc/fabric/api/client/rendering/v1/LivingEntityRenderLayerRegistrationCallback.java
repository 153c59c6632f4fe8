// Stand-in for Fabric API's layer registration callback (stubs/): only what MelneTra uses.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Fired once per living entity renderer so mods can add layers. MelneTra does not read the entity
 * type or the renderer context, so the stand-in passes them as plain objects.
 */
@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = new Event<>(listeners ->
            (entityType, renderer, helper, context) -> {
                for (LivingEntityRenderLayerRegistrationCallback listener : listeners) {
                    listener.registerRenderers(entityType, renderer, helper, context);
                }
            });

    void registerRenderers(Object entityType, LivingEntityRenderer<?, ?, ?> renderer, RegistrationHelper helper,
                           Object context);

    interface RegistrationHelper {
        void register(RenderLayer<?, ?> layer);
    }
}
