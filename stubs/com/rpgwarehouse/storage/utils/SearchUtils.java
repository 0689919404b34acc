// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage.utils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import java.util.Locale;

public class SearchUtils {
    /** A blank search matches everything; otherwise the item's name or id must contain the text, ignoring case. */
    public static boolean matchesSearch(ItemStack stack, String text) {
        if (text == null || text.isBlank()) return true;
        if (stack == null || stack.m_41619_()) return false;
        String needle = text.toLowerCase(Locale.ROOT);
        String name = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().toLowerCase(Locale.ROOT);
        return name.contains(needle) || id.contains(needle);
    }
}
