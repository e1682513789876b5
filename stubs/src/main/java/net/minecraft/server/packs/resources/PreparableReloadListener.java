// Stand-in for Minecraft's PreparableReloadListener: the host's entry into one reload.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(ResourceManager resourceManager, ProfilerFiller profiler,
                                   Executor backgroundExecutor, Executor gameExecutor);
}
