// Stand-in for Minecraft 1.20.1 (net.minecraft.core.registries): plain replacement written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BuiltInRegistries {
    /** ITEM */
    public static final DefaultedRegistry<Item> f_257033_ = new DefaultedRegistry<>("minecraft:air");
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>("minecraft:air");
    /**
     * A null default makes unknown ids give null, as Minecraft's plain, non-defaulted registries
     * for these do.
     */
    public static final DefaultedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new DefaultedRegistry<>(null);
    public static final DefaultedRegistry<MenuType<?>> MENU = new DefaultedRegistry<>(null);

    static {
        // The vanilla entries exist before any mod registers its own.
        Items.f_41852_.getClass();
        Blocks.f_50016_.getClass();
    }

    /** The registry a registry key names. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        if ((Object) key == Registries.f_256747_) return (Registry<T>) BLOCK;
        if ((Object) key == Registries.f_256913_) return (Registry<T>) f_257033_;
        if ((Object) key == Registries.f_256922_) return (Registry<T>) BLOCK_ENTITY_TYPE;
        if ((Object) key == Registries.f_256798_) return (Registry<T>) MENU;
        // Any key but these four fails here, while Minecraft can look up every built-in registry.
        throw new IllegalArgumentException("Unknown registry " + key);
    }
}
