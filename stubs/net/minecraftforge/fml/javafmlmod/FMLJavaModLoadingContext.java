// Stand-in for Minecraft Forge (net.minecraftforge.fml.javafmlmod): plain replacement written from the mod's calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** The loading context of the mod being constructed: it owns that mod's event bus. */
public class FMLJavaModLoadingContext {
    /**
     * Shared by all mods, unlike Forge.
     */
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private final IEventBus modEventBus = new EventBus();

    public static FMLJavaModLoadingContext get() { return INSTANCE; }

    public IEventBus getModEventBus() { return modEventBus; }
}
