// Stand-in for Minecraft 1.20.1 (net.minecraft.commands): plain replacement written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /** hasPermission */
    boolean m_6761_(int level);

    /** suggest: the candidates that start with what has been typed so far */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        // Unlike the game, a match that starts after an underscore is not offered.
        for (String c : candidates) if (c.toLowerCase().startsWith(typed)) builder.suggest(c);
        return builder.buildFuture();
    }
}
