// Stands in for Minecraft 1.20.1's CommandSourceStack, for building and running the mod here.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    /** What this source was sent, in order. */
    public final List<Component> messages = new ArrayList<>();
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return this.permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return this.server;
    }

    public void m_81352_(Component message) {
        this.messages.add(message);
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        this.messages.add(message.get());
    }
}
