// Stand-in for the game's typed-character event (stubs/): only what MelneTra uses.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    /** Printable and not the section sign or DEL, as chat input accepts. */
    public boolean isAllowedChatCharacter() {
        return codepoint >= 32 && codepoint != 127 && codepoint != 167;
    }
}
