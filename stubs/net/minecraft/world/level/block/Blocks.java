// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block): the vanilla blocks the stand-in world needs.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    /** AIR */ public static final Block f_50016_ = register("air");
    public static final Block STONE = register("stone");

    private static Block register(String path) {
        // Plain default Blocks here; the game's air is an AirBlock.
        return BuiltInRegistries.BLOCK.register(new ResourceLocation("minecraft", path), new Block(BlockBehaviour.Properties.m_284310_()));
    }
}
