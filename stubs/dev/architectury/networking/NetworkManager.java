// Stand-in for Architectury API (dev.architectury.networking): plain replacement written from the mod's calls.
// The integrated server and the one local client share this JVM, so a packet is handed straight to the
// receiver on the other side; a server-to-client packet reaches the client only when its target is the
// local client's player.
package dev.architectury.networking;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver {
        void receive(FriendlyByteBuf buf, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();
        void queue(Runnable runnable);
    }

    /** One packet sent to a player: who, which id, and a copy of its bytes. */
    public record Sent(ServerPlayer player, ResourceLocation id, FriendlyByteBuf data) { }

    private static final Map<Side, Map<ResourceLocation, NetworkReceiver>> RECEIVERS = new HashMap<>();
    /** Every server-to-client packet, in order, for whoever wants to look (the launcher, tests). */
    public static final List<Sent> SENT = new ArrayList<>();

    public static Side c2s() { return Side.C2S; }
    public static Side s2c() { return Side.S2C; }

    public static void registerReceiver(Side side, ResourceLocation id, NetworkReceiver receiver) {
        RECEIVERS.computeIfAbsent(side, s -> new HashMap<>()).put(id, receiver);
    }

    /** The client sends to the server as the local player. */
    public static void sendToServer(ResourceLocation id, FriendlyByteBuf buf) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        MinecraftServer server = MinecraftServer.current();
        if (local == null || server == null) return;
        ServerPlayer sender = server.m_6846_().m_11259_(local.m_20148_());
        if (sender != null) receiveFromClient(sender, id, buf);
    }

    /** The server receives a packet from the given player's client. */
    public static void receiveFromClient(ServerPlayer sender, ResourceLocation id, FriendlyByteBuf buf) {
        deliver(Side.C2S, id, buf, sender);
    }

    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, FriendlyByteBuf buf) {
        SENT.add(new Sent(player, id, copy(buf)));
        LocalPlayer local = player.localClient();
        if (local != null) deliver(Side.S2C, id, buf, local);
    }

    private static void deliver(Side side, ResourceLocation id, FriendlyByteBuf buf, Player player) {
        NetworkReceiver receiver = RECEIVERS.getOrDefault(side, Map.of()).get(id);
        if (receiver == null) return;
        receiver.receive(copy(buf), new PacketContext() {
            @Override public Player getPlayer() { return player; }
            // The task runs at once on the calling thread. Architectury instead hands it to the
            // game thread's executor.
            @Override public void queue(Runnable runnable) { runnable.run(); }
        });
    }

    private static FriendlyByteBuf copy(FriendlyByteBuf buf) {
        return new FriendlyByteBuf(Unpooled.copiedBuffer(buf.nioBuffer(buf.readerIndex(), buf.readableBytes())));
    }
}
