/*
 * Finds shader packs stored as .zip or .jar archives in the game directory's shaderpacks folder
 * and lists them sorted by name, each with its pack.mcmeta metadata and an optional sibling .txt
 * config. The constructor creates the folder and runs the first scan, and scanPacks can be called
 * again to rebuild the list. A new active pack is handed to the client thread. As a reload
 * listener, prepare reads every file under shaders/ in the active pack's archive, and apply passes
 * the result to ShaderPipeline.reloadShaders.
 */
package com.mivolia.utilitynexusadmin.shader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public class ShaderPackManager extends SimplePreparableReloadListener<ShaderPipeline.ShaderPackData> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SHADERPACKS_DIR = "shaderpacks";
    private static final String SHADERS_FOLDER = "shaders/";

    /**
     * Resolved once in the constructor; a rescan reads the same folder.
     */
    private final Path shaderpacksDir;
    /**
     * Rebuilt from scratch by scanPacks and exposed only as a copy through getAvailablePacks.
     */
    private final List<ShaderPack> availablePacks = new ArrayList<>();
    /**
     * Null means no pack is active; it is written only inside tasks handed to Minecraft.execute.
     */
    private ShaderPack activePack = null;

    public ShaderPackManager() {
        // Needs a running client, because the folder is resolved from
        // Minecraft.getInstance().gameDirectory.
        this.shaderpacksDir = Minecraft.getInstance().gameDirectory.toPath().resolve(SHADERPACKS_DIR);
        // The folder is created before the first scan; if creation fails, the failure is logged
        // and the scan finds no folder and returns an empty list.
        createShaderpacksDir();
        scanPacks();
    }

    private void createShaderpacksDir() {
        try {
            Files.createDirectories(shaderpacksDir);
        } catch (IOException e) {
            LOGGER.error("Failed to create shaderpacks directory", e);
        }
    }

    public void scanPacks() {
        // Clearing first drops packs whose files were removed; activePack is left as it is, so it
        // can name a pack that is no longer listed.
        availablePacks.clear();

        if (!Files.exists(shaderpacksDir)) {
            return;
        }

        try (Stream<Path> stream = Files.list(shaderpacksDir)) {
            // The suffix check is case-sensitive, so "Pack.ZIP" is skipped; a directory whose name
            // ends in ".zip" passes the filter, fails to open as an archive and is logged.
            stream.filter(path -> path.toString().endsWith(".zip") || path.toString().endsWith(".jar"))
                .forEach(this::tryLoadPack);
        } catch (IOException e) {
            LOGGER.error("Failed to scan shaderpacks directory", e);
        }

        // Two archives with the same base name, such as a.zip and a.jar, are both kept under the
        // name "a"; the sort is stable, so setActivePackByName picks whichever one Files.list
        // returned first.
        availablePacks.sort(Comparator.comparing(ShaderPack::name));
        LOGGER.info("Found {} shaderpack(s)", availablePacks.size());
    }

    private void tryLoadPack(Path path) {
        // A file that is not a readable zip archive throws IOException, which is logged below, and
        // the pack is skipped.
        try (ZipFile zip = new ZipFile(path.toFile())) {
            // The pack needs at least one file entry under shaders/; directory entries alone do
            // not count.
            boolean hasShaders = zip.stream()
                .anyMatch(entry -> entry.getName().startsWith(SHADERS_FOLDER) && !entry.isDirectory());

            if (!hasShaders) {
                LOGGER.warn("Shaderpack {} missing shaders/ folder, skipping", path.getFileName());
                return;
            }

            // Only the last extension is removed: "Cool.Pack.zip" becomes "Cool.Pack".
            String name = path.getFileName().toString().replaceFirst("[.][^.]+$", "");
            JsonObject metadata = readMetadata(zip);
            // Without pack.mcmeta or these keys, the description is "" and the version is "1.0".
            // A description given as a text component object or array is kept as its JSON text.
            JsonElement descriptionJson = metadata != null ? metadata.get("description") : null;
            String description = descriptionJson == null ? ""
                : descriptionJson.isJsonPrimitive() ? descriptionJson.getAsString() : descriptionJson.toString();
            // A numeric version such as 2 becomes the string "2".
            String version = metadata != null && metadata.has("version")
                ? metadata.get("version").getAsString() : "1.0";
            JsonObject config = readExternalConfig(path);

            ShaderPack pack = new ShaderPack(name, path, description, version, metadata, config);
            availablePacks.add(pack);
            LOGGER.info("Loaded shaderpack: {} v{}", name, version);

        } catch (IOException e) {
            LOGGER.error("Failed to load shaderpack: {}", path.getFileName(), e);
        }
    }

    private JsonObject readMetadata(ZipFile zip) {
        // pack.mcmeta is looked up only at the archive root.
        ZipEntry entry = zip.getEntry("pack.mcmeta");
        if (entry == null) return null;

        try (InputStream is = zip.getInputStream(entry)) {
            // The bytes are decoded with the platform default charset.
            String content = new String(is.readAllBytes());
            JsonElement elem = JsonParser.parseString(content);
            if (elem.isJsonObject()) {
                JsonObject obj = elem.getAsJsonObject();
                // A wrapped file such as {"pack":{"description":"x"}} yields {"description":"x"};
                // an unwrapped object is used as it is.
                return obj.has("pack") ? obj.getAsJsonObject("pack") : obj;
            }
        } catch (IOException | JsonParseException | ClassCastException e) {
            // Malformed JSON, or a "pack" entry that is not an object, leaves the pack without
            // metadata, as an unreadable file does.
            LOGGER.warn("Failed to read pack.mcmeta", e);
        }
        return null;
    }

    private JsonObject readExternalConfig(Path zipPath) {
        // For "Foo.zip" the config is "Foo.zip.txt" in the same folder.
        Path configPath = zipPath.resolveSibling(zipPath.getFileName() + ".txt");
        if (!Files.exists(configPath)) return null;

        try {
            // JSON is tried first. Text that parses to a JSON value other than an object returns
            // null here and is not tried as properties; only an exception leads to the properties
            // form.
            String content = Files.readString(configPath).trim();
            if (content.isEmpty()) return null;

            JsonElement elem = JsonParser.parseString(content);
            if (!elem.isJsonObject()) return null;

            LOGGER.info("Loaded shaderpack config (JSON): {}", configPath.getFileName());
            return elem.getAsJsonObject();
        } catch (Exception e) {
            // Not readable as JSON; fall back to key=value properties below
        }

        try {
            // The file is read again untrimmed, so each line is trimmed on its own below.
            String content = Files.readString(configPath);
            JsonObject config = new JsonObject();

            // The per-line trim also removes the trailing "\r" of CRLF files.
            for (String line : content.split("\n")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                int eqIdx = line.indexOf('=');
                // Lines without "=" or starting with "=" are skipped; the value keeps any later
                // "=" characters, so "a=b=c" maps a to "b=c".
                if (eqIdx > 0) {
                    String key = line.substring(0, eqIdx).trim();
                    String value = line.substring(eqIdx + 1).trim();

                    // Values are typed in a fixed order: "x=TRUE" gives boolean true, "n=4" gives
                    // int 4, "f=0.5" gives float 0.5 and "s=abc" stays a string; a repeated key
                    // keeps its last value.
                    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                        config.addProperty(key, Boolean.parseBoolean(value));
                    } else {
                        try {
                            config.addProperty(key, Integer.parseInt(value));
                        } catch (NumberFormatException intError) {
                            try {
                                config.addProperty(key, Float.parseFloat(value));
                            } catch (NumberFormatException floatError) {
                                config.addProperty(key, value);
                            }
                        }
                    }
                }
            }

            // A file with no key=value lines is treated the same as a missing config.
            if (config.entrySet().isEmpty()) return null;
            LOGGER.info("Loaded shaderpack config (properties): {}", configPath.getFileName());
            return config;
        } catch (IOException e) {
            LOGGER.warn("Failed to read shaderpack config: {}", configPath.getFileName(), e);
            return null;
        }
    }

    public List<ShaderPack> getAvailablePacks() {
        // An immutable snapshot, so a later scan does not change a list already handed out.
        return List.copyOf(availablePacks);
    }

    public Optional<ShaderPack> getActivePack() {
        return Optional.ofNullable(activePack);
    }

    public void setActivePack(ShaderPack pack) {
        // The queued task sets the pack it was given, so of several choices made before the
        // client thread runs its tasks, the last one is active. The swap happens on the client
        // thread. No reload is triggered: shaders change only when prepare runs on the next
        // resource reload.
        Minecraft.getInstance().execute(() -> {
            this.activePack = pack;
            LOGGER.info("Active shaderpack changed to: {}", activePack != null ? activePack.name() : "none");
        });
    }

    /**
     * The name must match exactly; an unknown name does nothing and leaves the current pack in
     * place.
     */
    public void setActivePackByName(String name) {
        availablePacks.stream()
            .filter(p -> p.name().equals(name))
            .findFirst()
            .ifPresent(this::setActivePack);
    }

    public void clearActivePack() {
        // Handed to the client thread like setActivePack and, also like it, does not start a
        // reload.
        Minecraft.getInstance().execute(() -> {
            this.activePack = null;
            LOGGER.info("Shaderpack disabled");
        });
    }

    @Override
    protected ShaderPipeline.ShaderPackData prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        // Empty data makes the pipeline delete its programs and disable shaders.
        if (activePack == null) {
            return new ShaderPipeline.ShaderPackData(Optional.empty(), List.of());
        }

        // The archive is reopened on every reload, so changes to the file are picked up.
        try (ZipFile zip = new ZipFile(activePack.path().toFile())) {
            List<ShaderPipeline.ShaderFile> shaderFiles = new ArrayList<>();

            zip.stream()
                .filter(entry -> entry.getName().startsWith(SHADERS_FOLDER) && !entry.isDirectory())
                .forEach(entry -> {
                    try {
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // Names are relative to shaders/ and keep any subfolder:
                        // "shaders/world1/main.frag" becomes "world1/main.frag".
                        String name = entry.getName().substring(SHADERS_FOLDER.length());
                        shaderFiles.add(new ShaderPipeline.ShaderFile(name, data));
                    } catch (IOException ex) {
                        // An unreadable entry is left out and the remaining files are still
                        // collected.
                        LOGGER.error("Failed to read shader file: {}", entry.getName(), ex);
                    }
                });

            return new ShaderPipeline.ShaderPackData(Optional.of(activePack), shaderFiles);
        } catch (IOException e) {
            // If the archive cannot be opened, empty data is returned, so apply disables shaders
            // even though activePack stays set.
            LOGGER.error("Failed to prepare shaderpack: {}", activePack.name(), e);
            return new ShaderPipeline.ShaderPackData(Optional.empty(), List.of());
        }
    }

    @Override
    protected void apply(ShaderPipeline.ShaderPackData data, ResourceManager resourceManager, ProfilerFiller profiler) {
        // The shared pipeline deletes its old programs and compiles the files that prepare
        // collected.
        ShaderPipeline.getInstance().reloadShaders(data);
    }

    /**
     * metadata and config may be null; description defaults to "" and version to "1.0" when
     * scanPacks builds the record.
     */
    public record ShaderPack(
        String name,
        Path path,
        String description,
        String version,
        JsonObject metadata,
        JsonObject config
    ) {}
}
