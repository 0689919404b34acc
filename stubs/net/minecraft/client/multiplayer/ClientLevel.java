// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer): the client's copy of the world (it holds no blocks here).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() { super(true); }
}
