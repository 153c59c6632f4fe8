// Stand-in for the game's equipment client info (stubs/): only what MelneTra uses.
package net.minecraft.client.resources.model;

public final class EquipmentClientInfo {
    private EquipmentClientInfo() {
    }

    public enum LayerType {
        HUMANOID, WINGS
    }
}
