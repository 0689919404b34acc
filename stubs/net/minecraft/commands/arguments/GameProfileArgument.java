// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.arguments): plain replacement written from the mod's calls.
// Takes a player name (selectors are not modelled) and resolves it against online players and the profile cache.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lists no example inputs, unlike Minecraft's version of this argument.
 */
public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }

    /** gameProfile */
    public static GameProfileArgument m_94584_() { return new GameProfileArgument(); }

    /** getGameProfiles */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String playerName = reader.getString().substring(start, reader.getCursor());
        if (playerName.isEmpty()) throw new CommandSyntaxException("Expected a player name");
        return source -> {
            MinecraftServer server = source.m_81377_();
            ServerPlayer online = server.m_6846_().m_11255_(playerName);
            if (online != null) return List.of(online.m_36316_());
            GameProfile known = server.m_129927_().m_10996_(playerName).orElse(null);
            if (known == null) throw new CommandSyntaxException("That player does not exist");
            return List.of(known);
        };
    }
}
