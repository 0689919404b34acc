// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage.network;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.WarehouseStorage;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;
import dev.architectury.networking.NetworkManager;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The warehouse mod's packets: config, theme, average prices and currency balances (server to client). */
public class ModPackets {
    /** The warehouse's own tab-change packet; this stand-in has no warehouse menu, so nothing receives it. */
    public static final ResourceLocation CHANGE_TAB = id("change_tab");
    public static final ResourceLocation SYNC_CONFIG = id("sync_config");
    public static final ResourceLocation SYNC_THEME = id("sync_theme");
    public static final ResourceLocation AVERAGE_PRICES = id("average_prices");
    public static final ResourceLocation CURRENCY_BALANCES = id("currency_balances");

    private static ResourceLocation id(String path) {
        return new ResourceLocation(RPGWarehouseMod.MOD_ID, path);
    }

    private static FriendlyByteBuf newBuf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    public static void sendConfigSync(ServerPlayer player) {
        ModConfig config = ModConfig.get();
        FriendlyByteBuf buf = newBuf();
        buf.writeInt(config.columns);
        buf.writeInt(config.rows);
        buf.writeInt(config.maxAuctionHouseListings);
        buf.writeDouble(config.listingFeePerHour);
        buf.writeInt(config.minBidIncrement);
        NetworkManager.sendToPlayer(player, SYNC_CONFIG, buf);
    }

    public static void sendSyncTheme(ServerPlayer player, String theme) {
        FriendlyByteBuf buf = newBuf();
        buf.m_130070_(theme == null ? "default" : theme);
        NetworkManager.sendToPlayer(player, SYNC_THEME, buf);
    }

    public static void sendAveragePrices(ServerPlayer player) {
        Map<String, Map<String, Double>> prices = RPGWarehouseMod.averagePriceProvider == null
                ? null : RPGWarehouseMod.averagePriceProvider.get();
        if (prices == null) prices = Map.of();
        FriendlyByteBuf buf = newBuf();
        buf.writeInt(prices.size());
        for (Map.Entry<String, Map<String, Double>> item : prices.entrySet()) {
            Map<String, Double> byCurrency = item.getValue() == null ? Map.of() : item.getValue();
            buf.m_130070_(item.getKey());
            buf.writeInt(byCurrency.size());
            for (Map.Entry<String, Double> e : byCurrency.entrySet()) {
                buf.m_130070_(e.getKey());
                buf.writeDouble(e.getValue() == null ? 0 : e.getValue());
            }
        }
        NetworkManager.sendToPlayer(player, AVERAGE_PRICES, buf);
    }

    /** For each currency group: warehouse balance, inventory balance and the icon (most valuable denomination). */
    public static void sendCurrencyBalances(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        List<ItemStack> carried = new ArrayList<>();
        for (int i = 0; i < inventory.m_6643_(); i++) carried.add(inventory.m_8020_(i));
        Map<String, ModConfig.CurrencyGroup> groups = ModConfig.get().currencyGroups;
        FriendlyByteBuf buf = newBuf();
        buf.writeInt(groups.size());
        for (Map.Entry<String, ModConfig.CurrencyGroup> group : groups.entrySet()) {
            ModConfig.Denomination top = null;
            for (ModConfig.Denomination d : group.getValue().denominations) {
                if (top == null || d.value > top.value) top = d;
            }
            buf.m_130070_(group.getKey());
            buf.writeLong(RPGWarehouseMod.getAPI().countCurrency(player.m_20148_(), group.getKey()));
            buf.writeLong(WarehouseStorage.valueOf(carried, group.getKey()));
            buf.m_130070_(top == null || top.item == null ? "" : top.item);
        }
        NetworkManager.sendToPlayer(player, CURRENCY_BALANCES, buf);
    }

    /** Client receivers: each decodes on receipt and applies on the client thread. */
    public static void registerClient() {
        NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC_CONFIG, (buf, ctx) -> {
            int columns = buf.readInt();
            int rows = buf.readInt();
            int maxListings = buf.readInt();
            double fee = buf.readDouble();
            int minBid = buf.readInt();
            ctx.queue(() -> {
                ModConfig config = ModConfig.get();
                config.columns = columns;
                config.rows = rows;
                config.maxAuctionHouseListings = maxListings;
                config.listingFeePerHour = fee;
                config.minBidIncrement = minBid;
            });
        });
        NetworkManager.registerReceiver(NetworkManager.s2c(), SYNC_THEME, (buf, ctx) -> {
            String theme = buf.m_130277_();
            ctx.queue(() -> WarehouseTheme.activeTheme = WarehouseTheme.forName(theme));
        });
        NetworkManager.registerReceiver(NetworkManager.s2c(), AVERAGE_PRICES, (buf, ctx) -> {
            Map<String, Map<String, Double>> prices = new LinkedHashMap<>();
            int items = buf.readInt();
            for (int i = 0; i < items; i++) {
                String itemId = buf.m_130277_();
                Map<String, Double> byCurrency = new LinkedHashMap<>();
                int currencies = buf.readInt();
                for (int j = 0; j < currencies; j++) {
                    String currency = buf.m_130277_();
                    byCurrency.put(currency, buf.readDouble());
                }
                prices.put(itemId, byCurrency);
            }
            ctx.queue(() -> ClientAveragePriceCache.setPrices(prices));
        });
        NetworkManager.registerReceiver(NetworkManager.s2c(), CURRENCY_BALANCES, (buf, ctx) -> {
            Map<String, ClientCurrencyCache.Entry> balances = new LinkedHashMap<>();
            int groups = buf.readInt();
            for (int i = 0; i < groups; i++) {
                String name = buf.m_130277_();
                long warehouse = buf.readLong();
                long inventory = buf.readLong();
                String icon = buf.m_130277_();
                balances.put(name, new ClientCurrencyCache.Entry(warehouse, inventory, icon.isEmpty() ? null : icon));
            }
            ctx.queue(() -> ClientCurrencyCache.setBalances(balances));
        });
    }
}
