// Stand-in for Mojang Brigadier (com.mojang.brigadier): plain replacement written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree and runs typed lines (without the leading slash) against it.
 * Words are separated by spaces; each argument reads itself from a StringReader, so a quoted
 * string may contain spaces. Nodes whose requirement fails for the source are treated as absent.
 * At each node literal children are tried before argument children; when a branch fails the next
 * sibling is tried, and if every branch fails the error found furthest into the line is reported.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a top-level command; an existing command of the same name is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Real Brigadier returns the built node itself, even when it was merged into an existing
        // one.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Parses the line, then runs the command of the node it ends on and returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        reader.skipWhitespace();
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> end = walk(root, reader, source, arguments, false);
        return end.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** Completions for the last (space-separated) word of a partly typed line; empty when the start does not parse. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Real Brigadier starts the word where the last parsed node began, so a quoted argument
        // holding a space is not split there as it is here.
        int start = input.lastIndexOf(' ') + 1;
        StringReader reader = new StringReader(input.substring(0, start));
        reader.skipWhitespace();
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node;
        try {
            node = walk(root, reader, source, arguments, true);
        } catch (CommandSyntaxException e) {
            return Suggestions.empty();
        }
        CommandContext<S> context = new CommandContext<>(source, input, arguments);
        Set<String> texts = new LinkedHashSet<>();
        for (CommandNode<S> child : visibleChildren(node, source)) {
            try {
                texts.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot answer simply offers nothing
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(start, new ArrayList<>(texts)));
    }

    private List<CommandNode<S>> visibleChildren(CommandNode<S> node, S source) {
        List<CommandNode<S>> literals = new ArrayList<>();
        List<CommandNode<S>> others = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            (child instanceof LiteralCommandNode ? literals : others).add(child);
        }
        literals.addAll(others);
        return literals;
    }

    /**
     * Matches the rest of the line below {@code node} and returns the node the line ends on.
     * With {@code partial} the line may end on any node; otherwise that node must have a command.
     */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                                boolean partial) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (partial || (node != root && node.getCommand() != null)) return node;
            throw new CommandSyntaxException("Incomplete command", reader.getCursor());
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (CommandNode<S> child : visibleChildren(node, source)) {
            reader.setCursor(start);
            Map<String, Object> saved = new LinkedHashMap<>(arguments);
            try {
                try {
                    child.parse(reader, arguments);
                } catch (CommandSyntaxException e) {
                    if (child instanceof LiteralCommandNode) continue;
                    throw e.getCursor() < 0 ? new CommandSyntaxException(e.getRawMessage(), start) : e;
                }
                if (reader.canRead()) {
                    // Real Brigadier reports missing whitespace here and skips exactly one space,
                    // so doubled spaces that pass this stub fail there.
                    if (reader.peek() != ' ') {
                        throw new CommandSyntaxException("Incorrect argument for command: " + wordAt(reader.getString(), start), start);
                    }
                    reader.skipWhitespace();
                }
                return walk(child, reader, source, arguments, partial);
            } catch (CommandSyntaxException e) {
                arguments.clear();
                arguments.putAll(saved);
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        reader.setCursor(start);
        if (best != null) throw best;
        throw new CommandSyntaxException("Unknown command: " + wordAt(reader.getString(), start), start);
    }

    private static String wordAt(String input, int start) {
        int end = input.indexOf(' ', start);
        return input.substring(start, end < 0 ? input.length() : end);
    }
}
