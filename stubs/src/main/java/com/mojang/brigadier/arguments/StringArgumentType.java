// Stand-in for brigadier's StringArgumentType (brigadier is not available here): word() takes one
// token of the characters 0-9 A-Z a-z _ - . +
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Unlike brigadier, which stops reading at the first non-word character, this stub throws on an
 * empty token or on any such character.
 */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) throws CommandSyntaxException {
        if (token.isEmpty()) {
            throw new CommandSyntaxException("Expected a word");
        }
        for (int i = 0; i < token.length(); i++) {
            if (!isWordChar(token.charAt(i))) {
                throw new CommandSyntaxException("Invalid character '" + token.charAt(i) + "' in word: " + token);
            }
        }
        return token;
    }

    private static boolean isWordChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
