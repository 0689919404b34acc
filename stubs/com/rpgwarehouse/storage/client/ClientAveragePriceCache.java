// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage.client;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Average prices (item id -> currency group -> price) as last sent by the server. */
public class ClientAveragePriceCache {
    private static Map<String, Map<String, Double>> prices = new HashMap<>();

    public static void setPrices(Map<String, Map<String, Double>> newPrices) {
        prices = newPrices == null ? new HashMap<>() : new HashMap<>(newPrices);
    }

    public static void clear() {
        prices = new HashMap<>();
    }

    /** 0 when there is no average for that item and currency. */
    public static double getAveragePrice(String itemId, String currency) {
        Map<String, Double> byCurrency = prices.get(itemId);
        Double price = byCurrency == null ? null : byCurrency.get(currency);
        return price == null ? 0 : price;
    }

    /** Adds one line per currency with an average for the stack's item, e.g. "Avg price: 12.5 c". */
    public static void appendAveragePriceTooltip(ItemStack stack, List<Component> tooltip) {
        if (stack == null || stack.m_41619_()) return;
        Map<String, Double> byCurrency = prices.get(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        if (byCurrency == null) return;
        for (Map.Entry<String, Double> e : byCurrency.entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0) continue;
            String price = BigDecimal.valueOf(e.getValue()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            tooltip.add(Component.m_237113_("Avg price: " + price + " " + e.getKey()));
        }
    }
}
