// Stands in for Minecraft 1.20.1's Style, for building and running the mod here.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * The color here is a ChatFormatting, while Minecraft's Style holds a TextColor.
 */
public record Style(ChatFormatting color, Boolean italic) {
    public static final Style f_131099_ = new Style(null, null);

    public Style m_131140_(ChatFormatting format) {
        return new Style(format, this.italic);
    }

    public Style m_131155_(boolean italic) {
        return new Style(this.color, italic);
    }
}
