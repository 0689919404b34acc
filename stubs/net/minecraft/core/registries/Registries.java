// Stand-in for Minecraft 1.20.1 (net.minecraft.core.registries): plain replacement written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Holds only four registry keys, where Minecraft's Registries defines one for every registry.
 */
public class Registries {
    /** BLOCK */ public static final ResourceKey<Registry<Block>> f_256747_ = new ResourceKey<>(new ResourceLocation("block"));
    /** ITEM */ public static final ResourceKey<Registry<Item>> f_256913_ = new ResourceKey<>(new ResourceLocation("item"));
    /** BLOCK_ENTITY_TYPE */ public static final ResourceKey<Registry<BlockEntityType<?>>> f_256922_ = new ResourceKey<>(new ResourceLocation("block_entity_type"));
    /** MENU */ public static final ResourceKey<Registry<MenuType<?>>> f_256798_ = new ResourceKey<>(new ResourceLocation("menu"));
}
