// Stand-in for the game's launcher, doing the host's part only: it starts the client, loads the
// mod as NeoForge does, fires its events and runs a resource reload.
package net.minecraft.client.main;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

public class Main {
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    public static final IEventBus GAME_BUS = BusBuilder.builder().build();
    /**
     * The listeners added by the last AddReloadListenerEvent. As in the game, each event starts
     * from an empty list.
     */
    public static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Path gameDirectory = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDirectory = Path.of(args[i + 1]);
        }
        start(gameDirectory);
        reload();
        Minecraft.getInstance().close();
    }

    /**
     * Creates the client, constructs the mod and registers its client subscribers, then posts
     * client setup and runs the tasks it queued.
     */
    public static void start(Path gameDirectory) throws Exception {
        FMLPaths.setGameDirectory(gameDirectory);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Minecraft minecraft = new Minecraft(gameDirectory.toFile());
        for (Class<?> type : modClasses()) {
            if (type.isAnnotationPresent(Mod.class)) {
                type.getConstructor(IEventBus.class).newInstance(MOD_BUS);
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                GAME_BUS.register(type);
            }
        }
        MOD_BUS.post(new FMLClientSetupEvent());
        minecraft.runTasks();
    }

    /**
     * The classes beside the mod's META-INF/neoforge.mods.toml, in a folder or a jar, loaded
     * without running their static initializers.
     */
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        URI modsToml = loader.getResource("META-INF/neoforge.mods.toml").toURI();
        if (modsToml.getScheme().equals("jar")) FileSystems.newFileSystem(modsToml, Map.of());
        Path root = Path.of(modsToml).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (name.endsWith(".class")) {
                    name = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                    classes.add(Class.forName(name, false, loader));
                }
            }
        }
        return classes;
    }

    /**
     * Posts AddReloadListenerEvent as when a world's resources load, then reloads the listeners
     * it gathered.
     */
    public static void reload() {
        RELOAD_LISTENERS.clear();
        GAME_BUS.post(new AddReloadListenerEvent(RELOAD_LISTENERS));
        reload(RELOAD_LISTENERS);
    }

    /**
     * Runs prepare off the client thread and apply on it, for every listener, until all are done.
     */
    public static void reload(List<PreparableReloadListener> listeners) {
        Minecraft minecraft = Minecraft.getInstance();
        ResourceManager resourceManager = new ResourceManager() {};
        ProfilerFiller profiler = new ProfilerFiller() {};
        CompletableFuture<?> done = CompletableFuture.allOf(listeners.stream()
            .map(listener -> listener.reload(resourceManager, profiler, ForkJoinPool.commonPool(), minecraft::execute))
            .toArray(CompletableFuture[]::new));
        minecraft.managedBlock(done::isDone);
        done.join();
    }
}
