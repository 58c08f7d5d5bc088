// Stands in for Brigadier's Command, for building and running the mod here.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier's run also throws CommandSyntaxException.
     */
    int run(CommandContext<S> context);
}
