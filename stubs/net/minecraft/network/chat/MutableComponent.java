// Stands in for Minecraft 1.20.1's MutableComponent, for building and running the mod here.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.f_131099_;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        this.style = this.style.m_131140_(format);
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> styleUpdater) {
        this.style = styleUpdater.apply(this.style);
        return this;
    }

    @Override
    public String getString() {
        // Returns only this component's own text; Minecraft's getString also adds the text of
        // appended siblings.
        return this.text;
    }

    @Override
    public Style m_7383_() {
        return this.style;
    }
}
