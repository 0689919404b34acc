// Stand-in for the game's start (net.minecraft.client.main.Main): a launcher that plays the game's part and no
// more. It loads the warehouse mod and the auction house mod as Forge would, runs the client setup, starts the
// integrated server on a world folder, and reads console lines (see README.md). After each line it runs one
// server tick and one render of the open screen, and prints what each player was sent (messages, toasts).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.welrolin.forge.WelroLinModForge;
import dev.architectury.networking.NetworkManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class Main {
    private static boolean modsLoaded;

    private final PrintStream out;
    private final MinecraftServer server;
    private List<String> lastRender = List.of();
    private int mouseX, mouseY;
    private final Map<Object, Integer> printedMessages = new IdentityHashMap<>();
    private final Map<Toast, Boolean> printedToasts = new IdentityHashMap<>();
    private int printedConsole;

    /** Loads the mods once per JVM, as the game does at start-up: the warehouse mod, then this mod, then client setup. */
    public static synchronized void loadMods() {
        if (modsLoaded) return;
        modsLoaded = true;
        new RPGWarehouseMod();
        new WelroLinModForge();
        ((EventBus) FMLJavaModLoadingContext.get().getModEventBus()).post(new FMLClientSetupEvent());
        RPGWarehouseMod.initClient();
    }

    /** Starts the integrated server on a world folder, with a fresh client. */
    public Main(Path world, PrintStream out) {
        loadMods();
        this.out = out;
        Minecraft.reset();
        Minecraft.m_91087_().f_91072_ = new MultiPlayerGameMode();
        RPGWarehouseMod.reset();
        NetworkManager.SENT.clear();
        this.server = new MinecraftServer(world);
        server.m_129783_().log = s -> out.println("[world] " + s);
        server.start();
        flush();
    }

    /**
     * Unlike the game's Main, which parses named options such as the game directory and then
     * starts the window and its render loop, this one takes only an optional first argument as the
     * world folder (default run/world) and draws nothing.
     */
    public static void main(String[] args) throws Exception {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        Main game = new Main(world, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The game here only moves forward when a line arrives: each non-blank line that does not
        // start with # runs one command, then one server tick and one render. With no input there
        // are no ticks and no frames, unlike the real client, which keeps ticking on its own.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            game.run(line);
        }
        game.stop();
    }

    public MinecraftServer server() { return server; }

    /** The lines the open screen drew at the last render. */
    public List<String> lastRender() { return lastRender; }

    /** The local client's player on the server. */
    public ServerPlayer player() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        return local == null ? null : server.m_6846_().m_11259_(local.m_20148_());
    }

    public ServerPlayer player(String name) { return server.m_6846_().m_11255_(name); }

    /** Runs one console line, then one tick and one render. */
    public void run(String line) {
        try {
            handle(line.trim());
        } catch (RuntimeException e) {
            out.println("[launcher] " + e);
        }
        server.tick();
        render();
        flush();
    }

    public void stop() {
        server.stop();
        flush();
    }

    private void handle(String line) {
        String[] w = line.split(" ");
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        switch (w[0]) {
            case "join" -> {
                ServerPlayer joined = server.join(w[1], w.length > 2 && w[2].equals("op"));
                out.println("[server] " + w[1] + " joined the game");
                if (mc.f_91074_ == null) becomeLocal(joined);
            }
            case "as" -> {
                ServerPlayer target = player(w[1]);
                if (target == null) { out.println("[launcher] no player " + w[1]); return; }
                mc.m_91152_(null);
                becomeLocal(target);
            }
            case "server" -> server.m_129892_().m_230957_(server.m_129893_(), line.substring(7));
            case "give" -> give(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
            case "tp" -> {
                ServerPlayer p = requirePlayer();
                p.m_6021_(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                if (w.length > 5) { p.m_146922_(Float.parseFloat(w[4])); p.m_146926_(Float.parseFloat(w[5])); }
            }
            case "use" -> use();
            case "click" -> {
                if (screen == null) { out.println("[launcher] no screen is open"); return; }
                mouseX = Integer.parseInt(w[1]);
                mouseY = Integer.parseInt(w[2]);
                int button = w.length > 3 && !w[3].equals("shift") ? Integer.parseInt(w[3]) : 0;
                Screen.shiftDown = line.endsWith(" shift");
                screen.m_88315_(new GuiGraphics(), mouseX, mouseY, 0);
                screen.m_6375_(mouseX, mouseY, button);
                Screen.shiftDown = false;
            }
            case "type" -> {
                if (screen == null) { out.println("[launcher] no screen is open"); return; }
                for (char c : line.substring(5).toCharArray()) screen.m_5534_(c, 0);
            }
            case "key" -> {
                if (screen == null) { out.println("[launcher] no screen is open"); return; }
                screen.m_7933_(Integer.parseInt(w[1]), 0, 0);
            }
            case "scroll" -> {
                if (screen == null) { out.println("[launcher] no screen is open"); return; }
                screen.m_6050_(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Double.parseDouble(w[3]));
            }
            case "screen" -> {
                if (screen == null) { out.println("[screen] none"); return; }
                render();
                out.println("[screen] " + screen.getClass().getSimpleName());
                for (String l : lastRender) out.println("  " + l);
            }
            case "tick" -> {
                // The loop runs one tick fewer than asked because run ticks once more after
                // handle. So "tick 5" gives 5 ticks, and "tick 0" or "tick 1" still gives one.
                for (int i = 1; i < Integer.parseInt(w[1]); i++) server.tick();
            }
            default -> {
                if (line.startsWith("/")) server.m_129892_().m_230957_(CommandSourceStack.of(requirePlayer()), line);
                else out.println("[launcher] unknown line: " + line);
            }
        }
    }

    private ServerPlayer requirePlayer() {
        ServerPlayer p = player();
        if (p == null) throw new IllegalStateException("no player: use join NAME first");
        return p;
    }

    private void becomeLocal(ServerPlayer player) {
        GameProfile profile = player.m_36316_();
        LocalPlayer local = new LocalPlayer(new ClientLevel(), profile);
        Minecraft.m_91087_().f_91074_ = local;
        player.f_36095_.setRemote(player);
    }

    private void give(String id, int count) {
        ServerPlayer p = requirePlayer();
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        if (item == Items.f_41852_) { out.println("[launcher] unknown item " + id); return; }
        ItemStack stack = new ItemStack(item, count);
        p.m_150109_().m_36054_(stack);
        out.println("[server] Gave " + count + " [" + new ItemStack(item).m_41786_().getString() + "] to " + p.m_6302_());
    }

    private void use() {
        ServerPlayer p = requirePlayer();
        if (p.m_19907_(5.0, 1.0F, false) instanceof BlockHitResult hit && hit.m_6662_() == BlockHitResult.Type.BLOCK) {
            BlockPos pos = hit.m_82425_();
            BlockState state = server.m_129783_().m_8055_(pos);
            state.m_60734_().m_6227_(state, server.m_129783_(), pos, p, InteractionHand.MAIN_HAND, hit);
        } else {
            out.println("[launcher] nothing to use within reach");
        }
    }

    private void render() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) {
            GuiGraphics graphics = new GuiGraphics();
            mc.f_91080_.m_88315_(graphics, mouseX, mouseY, 0);
            lastRender = graphics.lines();
        } else {
            lastRender = List.of();
        }
    }

    /** Prints what was said since the last call: console output, each player's chat and the local client's new toasts. */
    private void flush() {
        List<String> console = server.consoleMessages;
        for (; printedConsole < console.size(); printedConsole++) out.println("[Server] " + console.get(printedConsole));
        List<Player> players = new ArrayList<>(server.m_6846_().m_11314_());
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null) players.add(local);
        for (Player p : players) {
            int done = printedMessages.getOrDefault(p, 0);
            for (int i = done; i < p.messages.size(); i++) out.println("[" + p.m_6302_() + "] " + p.messages.get(i));
            printedMessages.put(p, p.messages.size());
        }
        if (local != null) {
            for (Toast toast : Minecraft.m_91087_().m_91300_().toasts()) {
                if (printedToasts.put(toast, true) != null) continue;
                GuiGraphics g = new GuiGraphics();
                toast.m_7172_(g, Minecraft.m_91087_().m_91300_(), 0);
                List<String> texts = new ArrayList<>();
                for (String l : g.lines()) if (l.startsWith("text ")) texts.add(l.substring(l.indexOf(' ', 5) + 1));
                out.println("[" + local.m_6302_() + "] toast: " + String.join(" / ", texts));
            }
        }
    }
}
