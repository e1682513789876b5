// Stand-in for Minecraft's SimplePreparableReloadListener: prepare runs off the client thread,
// then apply runs on it.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {

    @Override
    public final CompletableFuture<Void> reload(ResourceManager resourceManager, ProfilerFiller profiler,
                                                Executor backgroundExecutor, Executor gameExecutor) {
        // Unlike the game's listener, apply here follows prepare without waiting at a shared
        // preparation barrier.
        return CompletableFuture.supplyAsync(() -> prepare(resourceManager, profiler), backgroundExecutor)
            .thenAcceptAsync(data -> apply(data, resourceManager, profiler), gameExecutor);
    }

    protected abstract T prepare(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void apply(T data, ResourceManager resourceManager, ProfilerFiller profiler);
}
