// Stand-in for brigadier's ArgumentType (brigadier is not available here): turns one
// space-separated token of the input into a value, or refuses it.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
