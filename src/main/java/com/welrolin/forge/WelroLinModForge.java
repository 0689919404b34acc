/*
 * Forge entry point for mod id welrolin: registers the mod event bus with Architectury under that
 * id before running the shared WelroLinMod.init(), then, only on the client distribution, hands
 * the same bus to the client setup code.
 */
package com.welrolin.forge;

import com.welrolin.WelroLinMod;
import com.welrolin.forge.client.WelroLinModForgeClient;

import dev.architectury.platform.forge.EventBuses;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("welrolin")
public class WelroLinModForge {
    public WelroLinModForge() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        EventBuses.registerModEventBus("welrolin", bus);

        WelroLinMod.init();

        if (FMLEnvironment.dist == Dist.CLIENT) {
            WelroLinModForgeClient.registerClient(bus);
        }
    }
}
