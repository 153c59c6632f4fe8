package de.melnetra.modules;

import de.melnetra.MelneTra;
import de.melnetra.gui.animations.Animation;
import de.melnetra.hud.HUDElement;
import de.melnetra.notification.NotificationType;
import de.melnetra.settings.KeybindSetting;
import de.melnetra.settings.Setting;
import de.melnetra.util.SoundUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Base class of every feature. A feature extends this class, registers its
 * settings in the constructor and optionally subscribes to client events and
 * registers HUD elements.
 */
public abstract class Module {

    /** Client instance shared by all modules. */
    protected static final Minecraft mc = Minecraft.getInstance();

    /**
     * Also the base of getId(), so renaming a module changes its ID.
     */
    private final String name;
    private final String description;
    private final Category category;
    /**
     * A key code of -1 means no key is bound until the user sets one.
     */
    private final KeybindSetting keybind = new KeybindSetting("Keybind", "Key that toggles this module", -1);
    private final List<Setting<?>> settings = new ArrayList<>();
    private final List<HUDElement> hudElements = new ArrayList<>();
    private final Animation toggleAnimation = new Animation(0f);
    private final boolean defaultEnabled;

    private boolean enabled;

    protected Module(String name, String description, Category category) {
        this(name, description, category, false);
    }

    /**
     * defaultEnabled is only stored here; the module starts disabled until something calls
     * setEnabled or setEnabledSilently.
     */
    protected Module(String name, String description, Category category, boolean defaultEnabled) {
        this.name = name;
        this.description = description;
        this.category = category;
        this.defaultEnabled = defaultEnabled;
    }

    /**
     * Registers a setting and returns it for convenient field initialization.
     */
    protected <S extends Setting<?>> S add(S setting) {
        settings.add(setting);
        return setting;
    }

    /**
     * Registers a HUD element owned by this module and returns it.
     */
    protected <E extends HUDElement> E hud(E element) {
        element.setOwner(this);
        hudElements.add(element);
        return element;
    }

    /**
     * Registers an event listener which runs only while the module is
     * enabled.
     */
    protected <E> void on(Class<E> type, Consumer<E> listener) {
        // The subscription is never removed, so the wrapper stays registered while disabled and
        // only the enabled check stops the listener.
        MelneTra.get().events().subscribe(type, event -> {
            if (enabled) {
                listener.accept(event);
            }
        });
    }

    protected void onEnable() {
    }

    protected void onDisable() {
    }

    public void toggle() {
        setEnabled(!enabled);
    }

    public void setEnabled(boolean state) {
        // Setting the current state again returns early, so hooks, sound and notification fire
        // once per real change.
        if (state == enabled) {
            return;
        }
        applyState(state);

        MelneTra client = MelneTra.get();
        client.config().markDirty();
        SoundUtil.toggle(state);
        if (client.settings().moduleNotifications.isEnabled()) {
            client.notifications().push(name, state ? "Module enabled" : "Module disabled",
                    state ? NotificationType.SUCCESS : NotificationType.DISABLED);
        }
    }

    /**
     * Like {@link #setEnabled} but without side effects: the config is not
     * marked dirty and neither sound nor notification fires.
     */
    public void setEnabledSilently(boolean state) {
        if (state == enabled) {
            return;
        }
        applyState(state);
    }

    /**
     * The flag and the animation target change before the hook runs, so onEnable and onDisable
     * already see the new state.
     */
    private void applyState(boolean state) {
        enabled = state;
        toggleAnimation.setTarget(state ? 1f : 0f);

        // A throwing hook is only logged; the module stays in the new state, and setEnabled goes
        // on to mark the config dirty.
        try {
            if (state) {
                onEnable();
            } else {
                onDisable();
            }
        } catch (Throwable t) {
            MelneTra.LOGGER.error("Error while toggling module {}", name, t);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isEnabledByDefault() {
        return defaultEnabled;
    }

    public String getName() {
        return name;
    }

    /** ID derived from the name: lower case, spaces replaced by underscores. */
    public String getId() {
        // Example: "Combo Counter" gives "combo_counter". Names that differ only in case or spaces
        // map to the same ID.
        return name.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    public String getDescription() {
        return description;
    }

    public Category getCategory() {
        return category;
    }

    public KeybindSetting getKeybind() {
        return keybind;
    }

    public List<Setting<?>> getSettings() {
        // Read-only views; settings and HUD elements can only be registered through add and hud.
        return Collections.unmodifiableList(settings);
    }

    public List<HUDElement> getHudElements() {
        return Collections.unmodifiableList(hudElements);
    }

    public Animation getToggleAnimation() {
        return toggleAnimation;
    }

    public boolean hasSettings() {
        return !settings.isEmpty();
    }

    protected boolean inGame() {
        // Both must be present; when either is null the player is not in a world.
        return mc.player != null && mc.level != null;
    }
}
