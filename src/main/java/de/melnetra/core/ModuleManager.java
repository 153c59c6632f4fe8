/*
 * Holds every client module in a list kept in registration order, with a map for lookup by
 * concrete class. init registers a fixed set. Each registration rejects a second instance of the
 * same class and forwards the module's HUD elements to the HUDManager. The other methods are read
 * paths over that list: lookup by class, filtering by category, counting enabled modules, and
 * toggling on a keybind.
 */
package de.melnetra.core;

import de.melnetra.hud.HUDElement;
import de.melnetra.hud.HUDManager;
import de.melnetra.modules.Category;
import de.melnetra.modules.Module;
import de.melnetra.modules.combat.ComboCounter;
import de.melnetra.modules.misc.ChatFilter;
import de.melnetra.modules.misc.ClientNotifications;
import de.melnetra.modules.misc.CustomSounds;
import de.melnetra.modules.misc.DiscordRPC;
import de.melnetra.modules.misc.SessionStatistics;
import de.melnetra.modules.misc.Spotify;
import de.melnetra.modules.movement.AutoWalk;
import de.melnetra.modules.movement.ToggleSneak;
import de.melnetra.modules.movement.ToggleSprint;
import de.melnetra.modules.player.DurabilityDisplay;
import de.melnetra.modules.player.ItemCounter;
import de.melnetra.modules.player.MainHand;
import de.melnetra.modules.render.ActionBossBar;
import de.melnetra.modules.render.ArmorHUD;
import de.melnetra.modules.render.CPSCounter;
import de.melnetra.modules.render.Coordinates;
import de.melnetra.modules.render.CustomCrosshair;
import de.melnetra.modules.render.DirectionHUD;
import de.melnetra.modules.render.DynamicLights;
import de.melnetra.modules.render.FPSCounter;
import de.melnetra.modules.render.Fullbright;
import de.melnetra.modules.render.HideArmor;
import de.melnetra.modules.render.ItemPhysics;
import de.melnetra.modules.render.Keystrokes;
import de.melnetra.modules.render.OwnNametag;
import de.melnetra.modules.render.PingDisplay;
import de.melnetra.modules.render.PotionEffectsHUD;
import de.melnetra.modules.render.ScoreboardModule;
import de.melnetra.modules.render.TabPing;
import de.melnetra.modules.render.TargetHUD;
import de.melnetra.modules.render.WaveyCapes;
import de.melnetra.modules.render.Zoom;
import de.melnetra.modules.world.BiomeDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Registry of all modules, kept in registration order. */
public final class ModuleManager {

    /**
     * Registration order here is the order that getModules, getByCategory and onKeyPressed walk.
     */
    private final List<Module> modules = new ArrayList<>();
    /**
     * Keyed by each module's runtime class.
     */
    private final Map<Class<? extends Module>, Module> byClass = new HashMap<>();
    private final HUDManager hud;

    public ModuleManager(HUDManager hud) {
        this.hud = hud;
    }

    /**
     * Call once: a second call throws on its first register, because each class is already
     * present.
     */
    public void init() {
        register(new ComboCounter());
        register(new ToggleSprint());
        register(new ToggleSneak());
        register(new AutoWalk());
        register(new Fullbright());
        register(new FPSCounter());
        register(new Coordinates());
        register(new DirectionHUD());
        register(new ArmorHUD());
        register(new PotionEffectsHUD());
        register(new Keystrokes());
        register(new CPSCounter());
        register(new PingDisplay());
        register(new TargetHUD());
        register(new Zoom());
        register(new CustomCrosshair());
        register(new OwnNametag());
        register(new ScoreboardModule());
        register(new ActionBossBar());
        register(new TabPing());
        register(new WaveyCapes());
        register(new HideArmor());
        register(new DynamicLights());
        register(new ItemPhysics());
        register(new ItemCounter());
        register(new DurabilityDisplay());
        register(new MainHand());
        register(new BiomeDisplay());
        register(new ClientNotifications());
        register(new CustomSounds());
        register(new ChatFilter());
        register(new SessionStatistics());
        register(new DiscordRPC());
        register(new Spotify());
    }

    /**
     * Duplicates are detected by runtime class, so a second instance is rejected even under a
     * different name. The check runs before any insertion, so a rejected module leaves nothing
     * behind in the list, map or HUD. HUD elements are registered in the order the module returns
     * them.
     */
    public void register(Module module) {
        if (byClass.containsKey(module.getClass())) {
            throw new IllegalStateException("Module registered twice: " + module.getName());
        }
        modules.add(module);
        byClass.put(module.getClass(), module);
        for (HUDElement element : module.getHudElements()) {
            hud.register(element);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Module> T get(Class<T> type) {
        return (T) byClass.get(type);
    }

    public List<Module> getModules() {
        // A read-only view over the live list, so modules registered later still appear in it.
        return Collections.unmodifiableList(modules);
    }

    public List<Module> getByCategory(Category category) {
        // A fresh list on each call, in registration order, and empty when nothing matches.
        List<Module> result = new ArrayList<>();
        for (Module module : modules) {
            if (module.getCategory() == category) result.add(module);
        }
        return result;
    }

    public long countEnabled() {
        // Counts the enabled state at the moment of the call.
        return modules.stream().filter(Module::isEnabled).count();
    }

    /** Toggles every module bound to the pressed key. */
    public void onKeyPressed(int key) {
        // Every module whose bound key matches is toggled, so one key can toggle several modules.
        // Unbound keybinds are skipped even if their key value happens to equal the pressed key.
        for (Module module : modules) {
            if (module.getKeybind().isBound() && module.getKeybind().getKey() == key) {
                module.toggle();
            }
        }
    }
}
