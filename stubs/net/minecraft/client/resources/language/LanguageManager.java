// Stand-in for the game's language manager (stubs/): MelneTra only passes it to the language screen.
package net.minecraft.client.resources.language;

public class LanguageManager {
}
