// Stand-in for the game's score number format (stubs/): only what MelneTra uses.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

public interface NumberFormat {
    MutableComponent format(int number);
}
