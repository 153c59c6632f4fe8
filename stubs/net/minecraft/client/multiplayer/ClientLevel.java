// Stand-in for the game's client level (stubs/): only what MelneTra uses. The host fills the lists and maps.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    public final List<AbstractClientPlayer> players = new ArrayList<>();
    /** Non-player entities; players are looked up in {@link #players}. */
    public final List<Entity> entities = new ArrayList<>();
    public final Scoreboard scoreboard = new Scoreboard();
    /** Block states by position; anything not set is {@link #air}. */
    public final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    public BlockState air = new BlockState(0, new VoxelShape());
    /** Light levels (0-15) by layer and position; anything not set is 0. */
    public final Map<LightLayer, Map<BlockPos, Integer>> light = new HashMap<>();
    /** Biomes by position; anything not set is {@link #defaultBiome}. */
    public final Map<BlockPos, Holder<Biome>> biomes = new HashMap<>();
    public Holder<Biome> defaultBiome = new Holder<>(null, new Biome());

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    /** Every entity in the level: the non-player entities, then the players. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players);
        return all;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entitiesForRendering()) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (AbstractClientPlayer player : players) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blockStates.getOrDefault(pos, air);
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return light.getOrDefault(layer, Map.of()).getOrDefault(pos, 0);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biomes.getOrDefault(pos, defaultBiome);
    }
}
