// Stand-in for Minecraft 1.20.1 (net.minecraft.server.players): plain replacement written from the mod's calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** The profiles of every player who has joined this server. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public void add(GameProfile profile) { byId.put(profile.getId(), profile); }

    /** get by UUID */
    public Optional<GameProfile> m_11002_(UUID id) { return Optional.ofNullable(byId.get(id)); }

    /** get by name, case-insensitive */
    public Optional<GameProfile> m_10996_(String name) {
        // Unknown names stay empty here; the game looks them up online.
        return byId.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }
}
