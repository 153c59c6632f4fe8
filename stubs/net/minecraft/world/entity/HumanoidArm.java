// Stand-in for the game's arm sides (stubs/): only what MelneTra uses.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
