/*
 * A process-wide singleton that holds the GL shader programs built from the current pack.
 * reloadShaders deletes every existing program, groups the pack's files by base name and
 * extension, and links one program per base name from its vert, frag and geom sources, caching the
 * active uniform locations of each one. useProgram binds a program by name and records it as
 * current, and the setUniform overloads then write only to uniforms that this program exposes,
 * ignoring all others. Its own prepare reads files only from the pack already held in currentData,
 * which reloadShaders or setCurrentData must set first.
 */
package com.mivolia.utilitynexusadmin.shader;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;

public class ShaderPipeline extends SimplePreparableReloadListener<ShaderPipeline.ShaderPackData> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ShaderPipeline INSTANCE = new ShaderPipeline();
    private static final String SHADERS_FOLDER = "shaders/";

    /**
     * Keyed by base file name, such as "main" for main.vert and main.frag; the value is the GL
     * program id.
     */
    private final Map<String, Integer> shaderPrograms = new HashMap<>();
    /**
     * Keyed by GL program id, then by uniform name, with the location as the value.
     */
    private final Map<Integer, Map<String, Integer>> uniformLocations = new HashMap<>();
    
    /**
     * Starts with no pack, so isShadersEnabled is false until reloadShaders receives a pack.
     */
    private ShaderPackData currentData = new ShaderPackData(Optional.empty(), List.of());
    /**
     * 0 is GL's "no program"; every setUniform overload returns early while it holds 0.
     */
    private int currentProgram = 0;
    private boolean shadersEnabled = false;

    private ShaderPipeline() {}

    public static ShaderPipeline getInstance() {
        return INSTANCE;
    }

    @Override
    protected ShaderPackData prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        if (currentData.pack().isEmpty()) {
            return new ShaderPackData(Optional.empty(), List.of());
        }

        // Reopens the archive of the pack stored by the last reloadShaders or setCurrentData call.
        try (ZipFile zip = new ZipFile(currentData.pack().get().path().toFile())) {
            List<ShaderFile> shaderFiles = new ArrayList<>();

            zip.stream()
                .filter(entry -> entry.getName().startsWith(SHADERS_FOLDER) && !entry.isDirectory())
                .forEach(entry -> {
                    try {
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        String name = entry.getName().substring(SHADERS_FOLDER.length());
                        shaderFiles.add(new ShaderFile(name, data));
                    } catch (IOException ex) {
                        LOGGER.error("Failed to read shader file: {}", entry.getName(), ex);
                    }
                });

            // Keeps the same pack and only refreshes its files.
            return new ShaderPackData(currentData.pack(), shaderFiles);
        } catch (IOException e) {
            LOGGER.error("Failed to prepare shaderpack: {}", currentData.pack().get().name(), e);
            return new ShaderPackData(Optional.empty(), List.of());
        }
    }

    @Override
    protected void apply(ShaderPackData data, ResourceManager resourceManager, ProfilerFiller profiler) {
        reloadShaders(data);
    }

    public void reloadShaders(ShaderPackData data) {
        // Stored before compiling, so after a failed compile getActivePack still reports the pack
        // while isShadersEnabled is false.
        this.currentData = data;
        
        // The old GL programs are deleted before the map is cleared, since their ids are lost once
        // the map is emptied.
        shaderPrograms.values().forEach(GL20::glDeleteProgram);
        shaderPrograms.clear();
        uniformLocations.clear();

        if (data.pack().isEmpty()) {
            shadersEnabled = false;
            currentProgram = 0;
            LOGGER.info("Shaders disabled");
            return;
        }

        try {
            // The first program that fails to compile or link throws and ends the loop; programs
            // linked before it stay in shaderPrograms while shadersEnabled is set to false.
            compilePrograms(data.files());
            shadersEnabled = true;
            LOGGER.info("Shaderpack '{}' loaded with {} programs", data.pack().get().name(), shaderPrograms.size());
        } catch (Exception e) {
            LOGGER.error("Failed to compile shaderpack: {}", data.pack().get().name(), e);
            shadersEnabled = false;
        }
    }

    private void compilePrograms(List<ShaderFile> files) throws IOException {
        Map<String, Map<String, String>> programs = new HashMap<>();
        
        for (ShaderFile file : files) {
            String name = file.name();
            // The bytes are decoded with the platform default charset.
            String content = new String(file.data());
            
            int lastDot = name.lastIndexOf('.');
            // Names without a dot, or with only a leading dot such as ".vert", are skipped.
            // "world1/main.vert" gives base "world1/main" and extension "vert".
            if (lastDot <= 0) continue;
            
            String baseName = name.substring(0, lastDot);
            String ext = name.substring(lastDot + 1);
            
            programs.computeIfAbsent(baseName, k -> new HashMap<>()).put(ext, content);
        }

        for (Map.Entry<String, Map<String, String>> entry : programs.entrySet()) {
            String programName = entry.getKey();
            Map<String, String> shaders = entry.getValue();
            
            // Only the extensions vert, frag and geom are used; a missing stage arrives as null
            // and is not attached, and files with other extensions are ignored here.
            int program = createProgram(
                shaders.get("vert"),
                shaders.get("frag"),
                shaders.get("geom")
            );
            
            // createProgram returns the linked id or throws, so this check only matters if
            // glCreateProgram returned 0.
            if (program > 0) {
                shaderPrograms.put(programName, program);
                cacheUniformLocations(program);
            }
        }
    }

    private int createProgram(String vertexSrc, String fragmentSrc, String geometrySrc) {
        int program = GL20.glCreateProgram();
        int vertexShader = 0;
        int fragmentShader = 0;
        int geometryShader = 0;

        try {
            if (vertexSrc != null) {
                vertexShader = compileShader(vertexSrc, GL20.GL_VERTEX_SHADER);
                GL20.glAttachShader(program, vertexShader);
            }
            if (fragmentSrc != null) {
                fragmentShader = compileShader(fragmentSrc, GL20.GL_FRAGMENT_SHADER);
                GL20.glAttachShader(program, fragmentShader);
            }
            if (geometrySrc != null) {
                geometryShader = compileShader(geometrySrc, GL32.GL_GEOMETRY_SHADER);
                GL20.glAttachShader(program, geometryShader);
            }

            // Linking happens after every available stage is attached; the link status is checked
            // next.
            GL20.glLinkProgram(program);

            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer status = stack.mallocInt(1);
                GL20.glGetProgramiv(program, GL20.GL_LINK_STATUS, status);
                if (status.get(0) == GL20.GL_FALSE) {
                    String log = GL20.glGetProgramInfoLog(program);
                    throw new RuntimeException("Shader program link failed: " + log);
                }
            }

            return program;
        } catch (Exception e) {
            // Rethrowing aborts compilePrograms.
            GL20.glDeleteProgram(program);
            throw e;
        } finally {
            // On success the stages stay attached and are freed with the program. A stage whose
            // compile failed was already deleted in compileShader and still holds 0 here, so it is
            // not deleted twice.
            if (vertexShader > 0) GL20.glDeleteShader(vertexShader);
            if (fragmentShader > 0) GL20.glDeleteShader(fragmentShader);
            if (geometryShader > 0) GL20.glDeleteShader(geometryShader);
        }
    }

    private int compileShader(String source, int type) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer status = stack.mallocInt(1);
            GL20.glGetShaderiv(shader, GL20.GL_COMPILE_STATUS, status);
            if (status.get(0) == GL20.GL_FALSE) {
                String log = GL20.glGetShaderInfoLog(shader);
                // The failed shader object is deleted before throwing, so createProgram's variable
                // for that stage still holds 0.
                GL20.glDeleteShader(shader);
                // The message shows the stage type as its GL enum integer.
                throw new RuntimeException("Shader compile failed (" + type + "): " + log);
            }
        }

        return shader;
    }

    private void cacheUniformLocations(int program) {
        Map<String, Integer> locations = new HashMap<>();
        // Every active uniform of the linked program, by the name GL reports for it.
        int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            for (int i = 0; i < count; i++) {
                // GL reports array uniforms by their first element, for example "lights[0]", so
                // setUniform must use that exact name.
                String name = GL20.glGetActiveUniform(program, i, size, type);
                locations.put(name, GL20.glGetUniformLocation(program, name));
            }
        }
        uniformLocations.put(program, locations);
    }

    public void useProgram(String name) {
        // An unknown name unbinds every program instead of keeping the previous one, so the
        // following draws use no custom shader.
        Integer program = shaderPrograms.get(name);
        if (program != null) {
            GL20.glUseProgram(program);
            currentProgram = program;
        } else {
            GL20.glUseProgram(0);
            currentProgram = 0;
        }
    }

    /**
     * Each overload looks up the name in the current program's cached locations; a uniform that is
     * absent or not active in that program is skipped without error.
     */
    public void setUniform(String name, float value) {
        if (currentProgram == 0) return;
        Map<String, Integer> locations = uniformLocations.get(currentProgram);
        if (locations != null) {
            Integer loc = locations.get(name);
            if (loc != null) GL20.glUniform1f(loc, value);
        }
    }

    public void setUniform(String name, int value) {
        if (currentProgram == 0) return;
        Map<String, Integer> locations = uniformLocations.get(currentProgram);
        if (locations != null) {
            Integer loc = locations.get(name);
            if (loc != null) GL20.glUniform1i(loc, value);
        }
    }

    public void setUniform(String name, Matrix4f value) {
        if (currentProgram == 0) return;
        Map<String, Integer> locations = uniformLocations.get(currentProgram);
        if (locations != null) {
            Integer loc = locations.get(name);
            if (loc != null) {
                // JOML writes the matrix in column-major order, which is why no transpose is
                // requested.
                float[] matrix = new float[16];
                value.get(matrix);
                GL20.glUniformMatrix4fv(loc, false, matrix);
            }
        }
    }

    public void setUniform(String name, Vector3f value) {
        if (currentProgram == 0) return;
        Map<String, Integer> locations = uniformLocations.get(currentProgram);
        if (locations != null) {
            Integer loc = locations.get(name);
            if (loc != null) GL20.glUniform3f(loc, value.x, value.y, value.z);
        }
    }

    public void setUniform(String name, Vector4f value) {
        if (currentProgram == 0) return;
        Map<String, Integer> locations = uniformLocations.get(currentProgram);
        if (locations != null) {
            Integer loc = locations.get(name);
            if (loc != null) GL20.glUniform4f(loc, value.x, value.y, value.z, value.w);
        }
    }

    public boolean hasProgram(String name) {
        return shaderPrograms.containsKey(name);
    }

    public Map<String, Integer> getPrograms() {
        // An immutable snapshot of the name-to-id map.
        return Map.copyOf(shaderPrograms);
    }

    public boolean isShadersEnabled() {
        // Both checks are needed: a pack can be present while its compile failed.
        return shadersEnabled && currentData.pack().isPresent();
    }

    public Optional<ShaderPackManager.ShaderPack> getActivePack() {
        return currentData.pack();
    }

    public Optional<JsonObject> getActivePackConfig() {
        // A pack without a config gives an empty Optional instead of null.
        return currentData.pack()
            .flatMap(p -> Optional.ofNullable(p.config()));
    }

    /**
     * Only replaces the stored data; no programs are deleted or compiled until reloadShaders runs.
     */
    public void setCurrentData(ShaderPackData data) {
        this.currentData = data;
    }

    /**
     * An empty pack means shaders are off; file names are relative to the archive's shaders/
     * folder.
     */
    public record ShaderPackData(Optional<ShaderPackManager.ShaderPack> pack, List<ShaderFile> files) {}

    public record ShaderFile(String name, byte[] data) {}
}
