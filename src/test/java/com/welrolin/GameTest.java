package com.welrolin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrolin.client.AuctionHouseScreen;
import dev.architectury.networking.NetworkManager;
import io.netty.buffer.Unpooled;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the game as the launcher does, on a fresh world folder for each test, and drives it by console lines. */
public abstract class GameTest {
    @TempDir
    protected Path world;
    protected Main game;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int seen;

    @BeforeEach
    void startGame() {
        // Each test gets a new game on its own temporary world folder; output goes to the buffer
        // with autoflush, so newOutput sees each line as soon as it is printed.
        game = new Main(world, new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopGame() {
        game.stop();
    }

    /** Runs console lines and returns what they printed. */
    protected String run(String... lines) {
        for (String line : lines) game.run(line);
        return newOutput();
    }

    /** What was printed since the last call. */
    protected String newOutput() {
        // The buffer is never cleared, so seen counts the characters already returned and only the
        // rest is handed back.
        String all = buffer.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(seen);
        seen = all.length();
        return fresh;
    }

    protected ServerPlayer player(String name) {
        return game.player(name);
    }

    /** Sends a packet from the named player's client, as the screen would, then runs one tick. */
    protected void send(String name, ResourceLocation id, Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(buf);
        NetworkManager.receiveFromClient(player(name), id, buf);
        // One tick lets the server handle the packet before the caller asserts anything.
        game.run("tick 1");
    }

    protected AuctionHouseScreen screen() {
        // The cast throws unless an auction house screen is the one open.
        return (AuctionHouseScreen) Minecraft.m_91087_().f_91080_;
    }

    /** Clicks the last place the open screen drew exactly this text (overlays are drawn last). */
    protected String click(String text) {
        // Render lines read "text x,y label"; the click lands 2 right and 3 down from the last
        // match, inside the label, e.g. "text 198,117 Confirm" gives "click 200 120".
        Matcher m = Pattern.compile("(?m)^text (-?\\d+),(-?\\d+) " + Pattern.quote(text) + "$").matcher(drawn());
        String at = null;
        while (m.find()) at = (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 3);
        assertTrue(at != null, "not drawn: " + text + "\n" + drawn());
        return run("click " + at);
    }

    /** The lines the open screen drew at the last render, joined. */
    protected String drawn() {
        return String.join("\n", game.lastRender());
    }
}
