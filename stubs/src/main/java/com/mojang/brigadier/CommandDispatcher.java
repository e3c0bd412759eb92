// Stand-in for brigadier's CommandDispatcher (brigadier is not available here): parses and runs
// literal/word-argument trees, and lists completions for a partly typed line.
// Input is split at single spaces; one leading '/' is ignored. At each step a usable literal child
// whose name equals the token wins, otherwise the first usable argument child that parses it.
// Children whose requires(...) refuses the source are invisible (unknown command).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = CommandNode.root();

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Runs one command line and returns the command's result. Throws CommandSyntaxException for an
     * unknown word, a refused requirement, a bad argument, a line that ends before a node with a
     * command, or whatever the command itself throws.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        int start = input.startsWith("/") ? 1 : 0;
        Map<String, Object> arguments = new LinkedHashMap<>();
        if (start >= input.length()) {
            throw new CommandSyntaxException("Unknown or incomplete command: '" + input + "'");
        }
        CommandNode<S> node = walk(input, start, input.length(), source, arguments);
        Command<S> command = node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Incomplete command: '" + input + "'");
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /**
     * Completions for the last (possibly empty) token of the line, limited to what the source may
     * use: literal names that start with the typed text, and whatever argument nodes' suggests(...)
     * give. An unparsable line before the last token gives no completions.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.startsWith("/") ? 1 : 0;
        int tokenStart = Math.max(start, input.lastIndexOf(' ') + 1);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, tokenStart);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node;
        try {
            node = tokenStart > start ? walk(input, start, tokenStart - 1, source, arguments) : root;
        } catch (CommandSyntaxException e) {
            return builder.buildFuture();
        }
        CommandContext<S> context = new CommandContext<>(source, arguments);
        String typed = builder.getRemainingLowerCase();
        for (CommandNode<S> child : node.orderedChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.isLiteral()) {
                if (child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                    builder.suggest(child.getName());
                }
                continue;
            }
            SuggestionProvider<S> provider = child.getSuggestions();
            if (provider == null) {
                continue;
            }
            try {
                Suggestions found = provider.getSuggestions(context, new SuggestionsBuilder(input, tokenStart)).join();
                for (String text : found.getList()) {
                    builder.suggest(text);
                }
            } catch (CommandSyntaxException e) {
                // A provider that refuses gives no completions.
            }
        }
        return builder.buildFuture();
    }

    /** Convenience for hosts: the completion texts for the last token of the line. */
    public List<String> suggest(String input, S source) {
        return getCompletionSuggestions(input, source).join().getList();
    }

    /** Follows the tokens of input[from, to) from the root; parsed arguments go into `arguments`. */
    private CommandNode<S> walk(String input, int from, int to, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandNode<S> node = root;
        int pos = from;
        while (true) {
            int end = input.indexOf(' ', pos);
            if (end < 0 || end > to) {
                end = to;
            }
            String token = input.substring(pos, end);
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            for (CommandNode<S> child : node.orderedChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child.isLiteral()) {
                    if (child.getName().equals(token)) {
                        next = child;
                        break;
                    }
                    continue;
                }
                try {
                    Object value = child.getType().parse(token);
                    arguments.put(child.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    argumentError = e;
                }
            }
            if (next == null) {
                if (argumentError != null) {
                    throw new CommandSyntaxException("Incorrect argument at position " + pos + " of '" + input + "': "
                            + argumentError.getMessage());
                }
                throw new CommandSyntaxException(node == root
                        ? "Unknown command: '" + token + "'"
                        : "Unknown or incomplete command at position " + pos + " of '" + input + "'");
            }
            node = next;
            if (end >= to) {
                return node;
            }
            pos = end + 1;
        }
    }
}
