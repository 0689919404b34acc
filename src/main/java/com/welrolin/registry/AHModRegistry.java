/*
 * Sets up deferred registers for blocks, items, block entity types and menu types under
 * "welrolin", and queues one auction house entry in each. Each entry is a supplier, so its
 * constructor runs only when the entry is resolved. The item and block entity suppliers call
 * AUCTION_HOUSE.get(), so they depend on the block entry. init() must run before any entry's get()
 * is used.
 */
package com.welrolin.registry;

import com.welrolin.block.AuctionHouseBlock;
import com.welrolin.block.entity.AuctionHouseBlockEntity;
import com.welrolin.inventory.AuctionHouseMenu;

import dev.architectury.registry.menu.MenuRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Holds every registry entry under the "welrolin" namespace.
 */
public class AHModRegistry {
    /**
     * All four registers share one namespace, so the entries become welrolin:auction_house and
     * welrolin:auction_house_menu.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create("welrolin", Registries.f_256747_);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create("welrolin", Registries.f_256913_);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create("welrolin", Registries.f_256922_);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create("welrolin", Registries.f_256798_);

    // Map colour, strength 3.5 and no occlusion
    public static final RegistrySupplier<Block> AUCTION_HOUSE = BLOCKS.register("auction_house",
            () -> new AuctionHouseBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60978_(3.5f)
                    .m_60955_()));

    /**
     * The block is read inside the supplier rather than at class load, because it does not exist
     * until its register is processed.
     */
    public static final RegistrySupplier<Item> AUCTION_HOUSE_ITEM = ITEMS.register("auction_house",
            () -> new BlockItem(AUCTION_HOUSE.get(), new Item.Properties()));

    public static final RegistrySupplier<BlockEntityType<AuctionHouseBlockEntity>> AUCTION_HOUSE_ENTITY = BLOCK_ENTITIES.register("auction_house",
            () -> BlockEntityType.Builder.m_155273_(AuctionHouseBlockEntity::new, AUCTION_HOUSE.get()).m_58966_(null));

    /**
     * ofExtended hands the opener's extra buffer data to the menu constructor when the menu is
     * opened on the client.
     */
    public static final RegistrySupplier<MenuType<AuctionHouseMenu>> AUCTION_HOUSE_MENU = MENUS.register("auction_house_menu",
            () -> MenuRegistry.ofExtended((syncId, inventory, buf) -> new AuctionHouseMenu(syncId, inventory, buf)));

    /**
     * BLOCKS is submitted before ITEMS and BLOCK_ENTITIES, whose suppliers both read the block
     * entry.
     */
    public static void init() {
        BLOCKS.register();
        ITEMS.register();
        BLOCK_ENTITIES.register();
        MENUS.register();
    }
}
