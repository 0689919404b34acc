// Stand-in for Architectury API (dev.architectury.registry.registries): plain replacement written from the mod's calls.
package dev.architectury.registry.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public interface RegistrySupplier<T> extends Supplier<T> {
    ResourceLocation getId();
    boolean isPresent();
}
