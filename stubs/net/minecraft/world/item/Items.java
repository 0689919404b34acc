// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item): the vanilla items the mod names (SRG names)
// plus a handful of common ones (plain names) for listings and currency.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    /** AIR */ public static final Item f_41852_ = register("air", new Item.Properties());
    /** EMERALD */ public static final Item f_42616_ = register("emerald", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    /**
     * Gold block, stone and oak log are plain Items here, not BlockItems tied to their blocks as
     * in the game.
     */
    public static final Item GOLD_BLOCK = register("gold_block", new Item.Properties());
    public static final Item STONE = register("stone", new Item.Properties());
    public static final Item OAK_LOG = register("oak_log", new Item.Properties());
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item.Properties().stacksTo(1));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item.Properties().stacksTo(1));

    private static Item register(String path, Item.Properties properties) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), new Item(properties));
    }
}
