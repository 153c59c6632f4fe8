// Stand-in for the game's options (stubs/): only what MelneTra uses.
package net.minecraft.client;

import com.google.gson.JsonElement;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.HumanoidArm;

import org.slf4j.LoggerFactory;

/**
 * Video and control options. Options whose vanilla value type the code never names (chunk update
 * priority, cloud status, particles, texture filtering) hold their choice as an index.
 */
public class Options {
    /**
     * Registers each option by name, in declaration order, so save writes exactly these. Unlike
     * the game's Options, save writes no data version or key binding lines, and the nine key
     * mappings stand in for the game's much longer list.
     */
    private final File file;
    private final Map<String, OptionInstance<?>> named = new LinkedHashMap<>();

    private final OptionInstance<Integer> renderDistance = add("renderDistance", 12, Codec.INT);
    private final OptionInstance<Integer> simulationDistance = add("simulationDistance", 12, Codec.INT);
    private final OptionInstance<Integer> biomeBlendRadius = add("biomeBlendRadius", 2, Codec.INT);
    private final OptionInstance<Integer> prioritizeChunkUpdates = add("prioritizeChunkUpdates", 0, Codec.INT);
    private final OptionInstance<Boolean> ambientOcclusion = add("ambientOcclusion", true, Codec.BOOL);
    private final OptionInstance<Integer> cloudStatus = add("cloudStatus", 2, Codec.INT);
    private final OptionInstance<Integer> cloudRange = add("cloudRange", 128, Codec.INT);
    private final OptionInstance<Integer> particles = add("particles", 0, Codec.INT);
    private final OptionInstance<Integer> mipmapLevels = add("mipmapLevels", 4, Codec.INT);
    private final OptionInstance<Boolean> entityShadows = add("entityShadows", true, Codec.BOOL);
    private final OptionInstance<Double> entityDistanceScaling = add("entityDistanceScaling", 1.0, Codec.DOUBLE);
    private final OptionInstance<Integer> menuBackgroundBlurriness = add("menuBackgroundBlurriness", 5, Codec.INT);
    private final OptionInstance<Boolean> cutoutLeaves = add("cutoutLeaves", true, Codec.BOOL);
    private final OptionInstance<Boolean> improvedTransparency = add("improvedTransparency", false, Codec.BOOL);
    private final OptionInstance<Integer> weatherRadius = add("weatherRadius", 10, Codec.INT);
    private final OptionInstance<Integer> maxAnisotropyBit = add("maxAnisotropyBit", 1, Codec.INT);
    private final OptionInstance<Integer> textureFiltering = add("textureFiltering", 0, Codec.INT);
    private final OptionInstance<Boolean> enableVsync = add("enableVsync", true, Codec.BOOL);
    private final OptionInstance<Integer> framerateLimit = add("framerateLimit", 120, Codec.INT);
    private final OptionInstance<GraphicsPreset> graphicsPreset =
            add("graphicsPreset", GraphicsPreset.FANCY, Codec.ofEnum(GraphicsPreset.class));
    private final OptionInstance<Double> gamma = add("gamma", 0.5, Codec.DOUBLE);
    private final OptionInstance<HumanoidArm> mainHand = add("mainHand", HumanoidArm.RIGHT, Codec.ofEnum(HumanoidArm.class));

    public boolean smoothCamera;
    public CameraType cameraType = CameraType.FIRST_PERSON;
    /** Times the client settings were sent to the server. */
    public int broadcasts;
    private boolean useNativeTransport = true;

    // Keys are USB-HID usage ids; attack and use are mouse buttons 1 and 3.
    public final KeyMapping keyUp = new KeyMapping(InputConstants.Type.KEYBOARD.getOrCreate(26));
    public final KeyMapping keyDown = new KeyMapping(InputConstants.Type.KEYBOARD.getOrCreate(22));
    public final KeyMapping keyLeft = new KeyMapping(InputConstants.Type.KEYBOARD.getOrCreate(4));
    public final KeyMapping keyRight = new KeyMapping(InputConstants.Type.KEYBOARD.getOrCreate(7));
    public final KeyMapping keyJump = new KeyMapping(InputConstants.Type.KEYBOARD.getOrCreate(44));
    public final KeyMapping keyShift = new KeyMapping(InputConstants.Type.KEYBOARD.getOrCreate(225));
    public final KeyMapping keySprint = new KeyMapping(InputConstants.Type.KEYBOARD.getOrCreate(224));
    public final KeyMapping keyAttack = new KeyMapping(InputConstants.Type.MOUSE.getOrCreate(1));
    public final KeyMapping keyUse = new KeyMapping(InputConstants.Type.MOUSE.getOrCreate(3));
    public final List<KeyMapping> keyMappings =
            List.of(keyUp, keyDown, keyLeft, keyRight, keyJump, keyShift, keySprint, keyAttack, keyUse);

    /**
     * Only records where options.txt lives. The game's Options constructor also loads that file,
     * but nothing in this stub reads it back, so every option starts at the default given here.
     */
    public Options(File gameDirectory) {
        this.file = new File(gameDirectory, "options.txt");
    }

    private <T> OptionInstance<T> add(String name, T initial, Codec<T> codec) {
        OptionInstance<T> option = new OptionInstance<>(initial, codec);
        named.put(name, option);
        return option;
    }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<Integer> prioritizeChunkUpdates() { return prioritizeChunkUpdates; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<Integer> cloudStatus() { return cloudStatus; }
    public OptionInstance<Integer> cloudRange() { return cloudRange; }
    public OptionInstance<Integer> particles() { return particles; }
    public OptionInstance<Integer> mipmapLevels() { return mipmapLevels; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<Integer> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }
    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }
    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }
    public OptionInstance<Integer> weatherRadius() { return weatherRadius; }
    public OptionInstance<Integer> maxAnisotropyBit() { return maxAnisotropyBit; }
    public OptionInstance<Integer> textureFiltering() { return textureFiltering; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<GraphicsPreset> graphicsPreset() { return graphicsPreset; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<HumanoidArm> mainHand() { return mainHand; }

    public CameraType getCameraType() {
        return cameraType;
    }

    public boolean useNativeTransport() {
        return useNativeTransport;
    }

    /** Writes every option as {@code name:json} to options.txt in the game directory. */
    public void save() {
        StringBuilder out = new StringBuilder();
        named.forEach((name, option) -> out.append(name).append(':').append(encode(option)).append('\n'));
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), out);
        } catch (IOException e) {
            LoggerFactory.getLogger(Options.class).error("Failed to save options", e);
        }
    }

    private static <T> String encode(OptionInstance<T> option) {
        return option.codec().encodeStart(JsonOps.INSTANCE, option.get()).result()
                .map(JsonElement::toString).orElse("");
    }

    /** Sends the client settings to the server; the stand-in has no server, it counts the sends. */
    public void broadcastOptions() {
        broadcasts++;
    }
}
