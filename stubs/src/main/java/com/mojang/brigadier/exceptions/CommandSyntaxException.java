// Stand-in for brigadier's CommandSyntaxException (brigadier is not available here): the checked
// exception for unparsable input, failed requirements and commands that refuse their source.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
