// Stand-in for Minecraft.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Component(String text) {
    public String getString() {
        return text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    /** The console shows no colours. */
    public Component withStyle(ChatFormatting style) {
        return this;
    }
}
