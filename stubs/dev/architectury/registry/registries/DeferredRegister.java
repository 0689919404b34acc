// Stand-in for Architectury API (dev.architectury.registry.registries): plain replacement written from the mod's calls.
package dev.architectury.registry.registries;

import dev.architectury.platform.forge.EventBuses;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries are only made, in order, when register() runs; their suppliers answer from then on. */
public class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<? extends Registry<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<? extends Registry<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public <R extends T> RegistrySupplier<R> register(String id, Supplier<? extends R> supplier) {
        Entry<R> entry = new Entry<>(new ResourceLocation(modId, id), supplier);
        entries.add(entry);
        return entry;
    }

    public void register() {
        if (registered) throw new IllegalStateException("Registry " + key + " of " + modId + " was registered twice");
        if (EventBuses.getModEventBus(modId).isEmpty()) {
            throw new IllegalStateException("Can't get the mod event bus for mod '" + modId + "'! Register it first with EventBuses");
        }
        registered = true;
        Registry<T> registry = BuiltInRegistries.byKey(key);
        // Each supplier runs right here, at once and in the order the entries were added, and its
        // value goes straight into the registry. In Architectury on Forge the entries are made
        // later, when the platform fires the registry event for this registry on the mod event
        // bus.
        for (Entry<? extends T> e : entries) e.create(registry);
    }

    private static final class Entry<R> implements RegistrySupplier<R> {
        private final ResourceLocation id;
        private final Supplier<? extends R> supplier;
        private R value;

        Entry(ResourceLocation id, Supplier<? extends R> supplier) {
            this.id = id;
            this.supplier = supplier;
        }

        @SuppressWarnings("unchecked")
        <T> void create(Registry<T> registry) {
            value = supplier.get();
            registry.register(id, (T) value);
        }

        @Override public R get() {
            if (value == null) throw new NullPointerException("Registry Object not present: " + id);
            return value;
        }

        @Override public ResourceLocation getId() { return id; }
        @Override public boolean isPresent() { return value != null; }
    }
}
