/*
 * Holds the client-wide options as public final fields, one setting object each, built from a
 * name, a description and a default (number settings also take further bounds and a display
 * suffix). The same instances are gathered into one list so that callers can walk every option
 * without naming each field. accent() reads the current accent colour straight out of its setting.
 */
package de.melnetra.settings;

import java.util.List;

/** Client-wide settings (GUI scale, blur, animations, notifications...). */
public final class ClientSettings {

    /**
     * The suffix only changes how the value is shown, as in "1.0x"; the stored value stays a plain
     * double.
     */
    public final NumberSetting guiScale = new NumberSetting("GUI Scale", "Scale of all MelneTra menus", 1.0, 0.6, 1.5, 0.05).suffix("x");
    public final BooleanSetting guiBlur = new BooleanSetting("GUI Blur", "Blur the game behind MelneTra menus", true);
    /**
     * The description promises that 0 means instant, so the lower bound must stay at 0.0 for that
     * choice to be reachable.
     */
    public final NumberSetting animationSpeed = new NumberSetting("Animation Speed", "Speed multiplier of all animations (0 = instant)", 1.0, 0.0, 3.0, 0.1).suffix("x");
    public final ColorSetting accentColor = new ColorSetting("Accent Color", "Highlight colour used throughout the client", 0xFF8B5CF6, false);
    public final NumberSetting backgroundOpacity = new NumberSetting("Background Opacity", "Opacity of menu backgrounds", 85.0, 20.0, 100.0, 1.0).suffix("%");
    public final BooleanSetting moduleNotifications = new BooleanSetting("Module Notifications", "Show a notification when a module is toggled", true);
    public final BooleanSetting soundEffects = new BooleanSetting("Sound Effects", "Play click sounds in MelneTra menus", true);
    public final BooleanSetting hudVisibility = new BooleanSetting("HUD Visibility", "Show MelneTra HUD elements in-game", true);
    public final BooleanSetting toggleSounds = new BooleanSetting("Toggle Sounds", "Play a sound when a module is toggled", true);
    public final BooleanSetting customMenus = new BooleanSetting("Custom Menus", "Restyle all Minecraft menus (buttons, sliders, lists, backgrounds) in the MelneTra look", true);
    public final BooleanSetting customMainMenu = new BooleanSetting("Custom Main Menu", "Replace the Minecraft title screen with the MelneTra main menu", true);
    public final BooleanSetting unlockMenuFps = new BooleanSetting("Smooth Menus", "Render menus outside of a world with your max framerate instead of 60 FPS", true);
    public final BooleanSetting onlineServices = new BooleanSetting("Online Services", "Connect to the MelneTra backend (news, changelogs, partners, cosmetics)", true);
    public final BooleanSetting partnerServers = new BooleanSetting("Partner Servers", "Show featured and partner servers (VIP) as their own category in the multiplayer list", true);
    public final BooleanSetting showCosmetics = new BooleanSetting("Show Cosmetics", "Show MelneTra capes and badges of other players", true);
    public final KeybindSetting menuKeybind = new KeybindSetting("Menu Keybind", "Key that opens this menu", 229);

    /**
     * Field initialisers run in textual order, so this list must stay below every field it names:
     * moved above them, it would see nulls and List.of would throw a NullPointerException.
     */
    private final List<Setting<?>> all = List.of(guiScale, guiBlur, animationSpeed, accentColor, backgroundOpacity,
            moduleNotifications, soundEffects, hudVisibility, toggleSounds, customMenus, customMainMenu, unlockMenuFps, onlineServices, partnerServers, showCosmetics, menuKeybind);

    /**
     * Returns the shared list, which List.of makes unmodifiable, so callers can read and change
     * each setting but cannot add or remove entries.
     */
    public List<Setting<?>> all() {
        return all;
    }

    /**
     * Shortcut for drawing code that needs only the packed int colour, not the setting object.
     */
    public int accent() {
        return accentColor.getColor();
    }
}
