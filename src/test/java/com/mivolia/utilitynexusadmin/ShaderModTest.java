/*
 * Starts the game once, through Main.start on a temporary game directory filled with pack archives
 * and a config naming Alpha, then drives the shared ShaderPackManager and ShaderPipeline
 * singletons over one OpenGL context. A pack choice takes effect only in steps:
 * setActivePackByName or clearActivePack queues work, runTasks applies it on the client thread,
 * and Main.reload compiles the chosen pack's programs. Only the first test has a fixed order, so
 * every later test that needs a pack picks it itself, usually through chooseAndReload.
 */
package com.mivolia.utilitynexusadmin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mivolia.utilitynexusadmin.shader.ShaderConfig;
import com.mivolia.utilitynexusadmin.shader.ShaderPackManager;
import com.mivolia.utilitynexusadmin.shader.ShaderPackManager.ShaderPack;
import com.mivolia.utilitynexusadmin.shader.ShaderPipeline;
import com.mivolia.utilitynexusadmin.shader.ShaderSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL20;

/**
 * Starts the game once through the launcher on a game directory made here, as the mod and its
 * singletons live once per game.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShaderModTest {
    /**
     * Declares the Position input and the ProjMat uniform that the uniform test writes a matrix
     * to.
     */
    private static final String VERT = "#version 150\nin vec3 Position;\nuniform mat4 ProjMat;\n"
        + "void main() { gl_Position = ProjMat * vec4(Position, 1.0); }\n";
    /**
     * Every uniform feeds the output colour, since GLSL drops unused uniforms and their location
     * would then be -1, leaving nothing to read back.
     */
    private static final String TERRAIN_FRAG = "#version 150\nuniform float brightness;\nuniform int mode;\n"
        + "uniform vec3 tint;\nuniform vec4 fog;\nout vec4 color;\n"
        + "void main() { color = fog + vec4(tint * brightness * float(mode), 1.0); }\n";
    private static final String FRAG = "#version 150\nout vec4 color;\nvoid main() { color = vec4(1.0); }\n";
    /**
     * Passes each triangle through unchanged; it gives lib/sky a third stage, which is why that
     * program has three attached shaders.
     */
    private static final String GEOM = "#version 150\nlayout(triangles) in;\n"
        + "layout(triangle_strip, max_vertices = 3) out;\nvoid main() {\n"
        + "    for (int i = 0; i < 3; i++) { gl_Position = gl_in[i].gl_Position; EmitVertex(); }\n}\n";

    /**
     * Static, so one directory serves the whole class and every test sees the same packs and
     * config file.
     */
    @TempDir
    static Path gameDir;
    private static ShaderPackManager manager;
    private static final ShaderPipeline pipeline = ShaderPipeline.getInstance();

    @BeforeAll
    static void startGame() throws Exception {
        Path packs = Files.createDirectories(gameDir.resolve("shaderpacks"));
        // Pack names come from the file name without its extension, and programs from paths under
        // shaders/, so this pack gives "terrain" and "lib/sky".
        zip(packs.resolve("Alpha.zip"), Map.of(
            "pack.mcmeta", "{\"pack\": {\"description\": \"Warm\", \"version\": \"2.1\"}}",
            "shaders/terrain.vert", VERT, "shaders/terrain.frag", TERRAIN_FRAG,
            "shaders/lib/sky.vert", VERT, "shaders/lib/sky.frag", FRAG, "shaders/lib/sky.geom", GEOM));
        // A sidecar named after the archive plus .txt holds the pack's config, here as JSON.
        Files.writeString(packs.resolve("Alpha.zip.txt"), "{\"bloom\": true}");
        zip(packs.resolve("Beta.jar"), Map.of("shaders/main.vert", VERT, "shaders/main.frag", FRAG));
        // The same sidecar in key=value form: the comment line is skipped, and TRUE, 3, 0.5 and
        // soft must come back as a boolean, an integer, a float and a string.
        Files.writeString(packs.resolve("Beta.jar.txt"), "# tuned\nbloom=TRUE\nlevel=3\nscale=0.5\nname=soft\n");
        // The fragment shader fails to compile, for the test that expects shaders to be disabled.
        zip(packs.resolve("Broken.zip"), Map.of("shaders/main.vert", VERT, "shaders/main.frag", "#version 150\nnot glsl"));
        zip(packs.resolve("Dusk.zip"), Map.of("pack.mcmeta", "{\"pack\": {\"description\": {\"text\": \"Dusk\"}}}",
            "shaders/main.frag", FRAG));
        // Truncated JSON, and below it a pack value that is a number, not an object; both must
        // still list with no metadata.
        zip(packs.resolve("Typo.zip"), Map.of("pack.mcmeta", "{\"pack\": {", "shaders/main.frag", FRAG));
        zip(packs.resolve("Odd.zip"), Map.of("pack.mcmeta", "{\"pack\": 5}", "shaders/main.frag", FRAG));
        // The three archives from here on must not be listed: shaders/ is not at the root, .rar is
        // not a pack extension, and Fake.zip is not a zip.
        zip(packs.resolve("Nested.zip"), Map.of("x/shaders/main.frag", FRAG));
        zip(packs.resolve("Other.rar"), Map.of("shaders/main.frag", FRAG));
        Files.writeString(packs.resolve("Fake.zip"), "not a zip");
        Files.createDirectories(gameDir.resolve("config"));
        // Names Alpha so that starting the game activates it, which the Order(1) test checks
        // before anything changes it.
        Files.writeString(gameDir.resolve("config/utility_nexus_admin.toml"), "[shader]\nactivePack = \"Alpha\"\n");
        Main.start(gameDir);
        manager = ShaderSystem.getInstance().getPackManager();
    }

    @AfterAll
    static void closeGame() {
        Minecraft.getInstance().close();
    }

    /**
     * getBytes uses the platform charset, which does not matter because every entry is ASCII.
     */
    private static void zip(Path file, Map<String, String> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes());
            }
        }
    }

    /**
     * Chooses a pack (null for none), lets the client thread run its tasks, then reloads.
     */
    private static void chooseAndReload(String name) {
        if (name == null) {
            manager.clearActivePack();
        } else {
            manager.setActivePackByName(name);
        }
        // Applies the queued choice before reloading; without it the reload would compile the
        // previous pack.
        Minecraft.getInstance().runTasks();
        Main.reload();
    }

    private static String activeName() {
        return manager.getActivePack().map(ShaderPack::name).orElse(null);
    }

    @Test
    @Order(1)
    void startActivatesPackNamedInConfig() {
        // Order(1) makes this run first, while the pack still comes only from the config file.
        assertEquals("Alpha", activeName());
    }

    @Test
    void emptyOrUnknownConfiguredNameLeavesNoPack() {
        // Clearing first means a null result can only come from init reading the config, not from
        // a pack left by an earlier test.
        manager.clearActivePack();
        for (String name : List.of("", "Gamma")) {
            ShaderConfig.setActivePackName(name);
            ShaderSystem.getInstance().init(new FMLClientSetupEvent());
            Minecraft.getInstance().runTasks();
            assertNull(activeName(), name);
        }
    }

    @Test
    void discoveryListsZipAndJarPacksWithMetadataAndConfig() {
        List<ShaderPack> packs = manager.getAvailablePacks();
        // Sorted by name, and without Nested, Other and Fake.
        assertEquals(List.of("Alpha", "Beta", "Broken", "Dusk", "Odd", "Typo"),
            packs.stream().map(ShaderPack::name).toList());

        ShaderPack alpha = packs.get(0);
        assertEquals("Warm", alpha.description());
        assertEquals("2.1", alpha.version());
        assertTrue(alpha.config().get("bloom").getAsBoolean());

        ShaderPack beta = packs.get(1);
        // Beta has no pack.mcmeta, so the description is empty and the version falls back to
        // "1.0".
        assertEquals("", beta.description());
        assertEquals("1.0", beta.version());
        JsonObject config = beta.config();
        assertEquals(Set.of("bloom", "level", "scale", "name"), config.keySet());
        assertTrue(config.getAsJsonPrimitive("bloom").isBoolean());
        // assertEquals compares objects, so this passes only if level is stored as an Integer and,
        // below, scale as a Float, not a Long or a Double.
        assertEquals(3, config.get("level").getAsNumber());
        assertEquals(0.5f, config.get("scale").getAsNumber());
        assertEquals("soft", config.getAsJsonPrimitive("name").getAsString());

        // A text component description is kept as JSON; a malformed pack.mcmeta gives no metadata.
        assertEquals("{\"text\":\"Dusk\"}", packs.get(3).description());
        // Index 4 is Odd and 5 is Typo; both parse to no metadata, and Typo still gets the default
        // version.
        assertNull(packs.get(4).metadata());
        assertNull(packs.get(5).metadata());
        assertEquals("1.0", packs.get(5).version());
    }

    @Test
    void settingsAreReadBackAndWrittenToTheConfigFile() throws IOException {
        // Each set is written to the file at once, so the file can be read back straight away.
        ShaderConfig.setActivePackName("Beta");
        ShaderConfig.setAutoScanEnabled(false);
        assertEquals("Beta", ShaderConfig.getActivePackName());
        assertFalse(ShaderConfig.isAutoScanEnabled());
        String file = Files.readString(gameDir.resolve("config/utility_nexus_admin.toml"));
        // The file's text is the failure message, so a mismatch shows what was written.
        assertTrue(file.contains("activePack = \"Beta\""), file);
        assertTrue(file.contains("autoScan = false"), file);
    }

    @Test
    void reloadCompilesActivePackProgramsOnce() {
        chooseAndReload("Alpha");
        // A second reload checks that the manager joins each reload event only once;
        // RELOAD_LISTENERS holds the last event's listeners only.
        Main.reload();
        assertTrue(pipeline.isShadersEnabled());
        Map<String, Integer> programs = pipeline.getPrograms();
        assertEquals(Set.of("terrain", "lib/sky"), programs.keySet());
        // Three shaders: vertex, fragment and geometry.
        assertEquals(3, GL20.glGetProgrami(programs.get("lib/sky"), GL20.GL_ATTACHED_SHADERS));
        assertEquals(1, Collections.frequency(Main.RELOAD_LISTENERS, manager));
    }

    @Test
    void brokenShaderOrNoPackDisablesShaders() {
        chooseAndReload("Broken");
        assertFalse(pipeline.isShadersEnabled());
        // Choosing Alpha first means the null choice has to clear compiled programs, not just find
        // none.
        chooseAndReload("Alpha");
        chooseAndReload(null);
        assertFalse(pipeline.isShadersEnabled());
        assertTrue(pipeline.getPrograms().isEmpty());
    }

    @Test
    void choiceTakesEffectAfterTasksAndNextReload() {
        chooseAndReload("Alpha");
        manager.setActivePackByName("Beta");
        // Not yet switched: the choice is only queued until runTasks.
        assertEquals("Alpha", activeName());
        Minecraft.getInstance().runTasks();
        // After the tasks the manager holds Beta, but the pipeline keeps Alpha until the next
        // reload.
        assertEquals("Alpha", pipeline.getActivePack().get().name());
        Main.reload();
        assertEquals(Set.of("main"), pipeline.getPrograms().keySet());
    }

    @Test
    void packChosenLastBeforeTasksRunIsActive() {
        manager.setActivePackByName("Alpha");
        manager.setActivePackByName("Beta");
        Minecraft.getInstance().runTasks();
        assertEquals("Beta", activeName());
        manager.setActivePackByName("Alpha");
        // Clearing after a choice wins too, because the queued tasks run in order.
        manager.clearActivePack();
        Minecraft.getInstance().runTasks();
        assertNull(activeName());
    }

    /**
     * Reads size floats from a float, vec or mat uniform of the named program.
     */
    private static float[] uniform(String program, String name, int size) {
        int id = pipeline.getPrograms().get(program);
        float[] values = new float[size];
        GL20.glGetUniformfv(id, GL20.glGetUniformLocation(id, name), values);
        return values;
    }

    @Test
    void setUniformReachesOnlyTheBoundProgramsUniforms() {
        chooseAndReload("Alpha");
        // A perspective matrix makes all 16 entries distinct from the identity, so a wrong layout
        // would fail.
        Matrix4f projection = new Matrix4f().perspective(1.2f, 1.5f, 0.1f, 100f);
        pipeline.useProgram("terrain");
        pipeline.setUniform("brightness", 0.5f);
        pipeline.setUniform("mode", 2);
        pipeline.setUniform("tint", new Vector3f(1, 2, 3));
        pipeline.setUniform("fog", new Vector4f(4, 5, 6, 7));
        pipeline.setUniform("ProjMat", projection);
        // An unknown uniform and, below, an unknown program must do nothing; brightness staying
        // 0.5 shows the 9 never reached terrain.
        pipeline.setUniform("missing", 1f);
        pipeline.useProgram("unknown");
        pipeline.setUniform("brightness", 9f);

        int terrain = pipeline.getPrograms().get("terrain");
        assertEquals(2, GL20.glGetUniformi(terrain, GL20.glGetUniformLocation(terrain, "mode")));
        assertArrayEquals(new float[] {0.5f}, uniform("terrain", "brightness", 1));
        assertArrayEquals(new float[] {1, 2, 3}, uniform("terrain", "tint", 3));
        assertArrayEquals(new float[] {4, 5, 6, 7}, uniform("terrain", "fog", 4));
        // JOML fills the array column by column, the order OpenGL returns matrices in.
        assertArrayEquals(projection.get(new float[16]), uniform("terrain", "ProjMat", 16));
        // Checks that the unknown names above raised no GL error.
        assertEquals(GL20.GL_NO_ERROR, GL20.glGetError());
    }

    @Test
    void pipelineReloadCompilesLastAppliedPackAgain() {
        chooseAndReload("Alpha");
        pipeline.useProgram("terrain");
        pipeline.setUniform("brightness", 0.5f);
        manager.setActivePackByName("Beta");
        Minecraft.getInstance().runTasks();
        // Reloads only the pipeline, so the manager never hands over Beta and the pipeline
        // compiles the pack it last received, Alpha; the terrain program below exists only in
        // Alpha.
        Main.reload(List.of(pipeline));
        assertTrue(pipeline.isShadersEnabled());
        // A program compiled anew holds its uniforms' initial values.
        assertArrayEquals(new float[] {0}, uniform("terrain", "brightness", 1));
        assertTrue(pipeline.getActivePackConfig().get().get("bloom").getAsBoolean());
    }
}
