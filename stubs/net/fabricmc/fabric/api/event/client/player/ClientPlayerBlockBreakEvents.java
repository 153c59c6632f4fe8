// Stand-in for Fabric API's client block break events (stubs/): only what MelneTra uses.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientPlayerBlockBreakEvents {
    private ClientPlayerBlockBreakEvents() {
    }

    public static final Event<After> AFTER = new Event<>(listeners -> (level, player, pos, state) -> {
        for (After listener : listeners) {
            listener.afterBlockBreak(level, player, pos, state);
        }
    });

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(ClientLevel level, LocalPlayer player, BlockPos pos, BlockState state);
    }
}
