// Stands in for Minecraft 1.20.1's Component, for building and running the mod here.
package net.minecraft.network.chat;

import java.util.Locale;

import com.google.gson.JsonObject;

public interface Component {
    String getString();

    Style m_7383_();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    class Serializer {
        public static String m_130703_(Component component) {
            JsonObject json = new JsonObject();
            // Only text, color and italic are written, while the game's serializer writes every
            // style field that is set.
            json.addProperty("text", component.getString());
            Style style = component.m_7383_();
            if (style.color() != null) {
                json.addProperty("color", style.color().name().toLowerCase(Locale.ROOT));
            }
            if (style.italic() != null) {
                json.addProperty("italic", style.italic());
            }
            return json.toString();
        }
    }
}
