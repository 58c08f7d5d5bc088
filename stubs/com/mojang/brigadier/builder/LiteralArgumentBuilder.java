// Stands in for Brigadier's LiteralArgumentBuilder, for building and running the mod here.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final List<LiteralArgumentBuilder<S>> arguments = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> argument) {
        // Literals with the same name are kept as separate entries, and child picks the first one
        // that passes; Brigadier merges children that share a name.
        this.arguments.add(argument);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public Command<S> getCommand() {
        return this.command;
    }

    /** The child literal named {@code word} that {@code source} may use, or null. */
    public LiteralArgumentBuilder<S> child(String word, S source) {
        for (LiteralArgumentBuilder<S> argument : this.arguments) {
            if (argument.literal.equals(word) && argument.requirement.test(source)) {
                return argument;
            }
        }
        return null;
    }
}
