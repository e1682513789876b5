// Stand-in for Minecraft's client: a hidden GLFW window whose OpenGL context is current on the
// thread that creates it, the client thread, and a queue of tasks for that thread.
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    private final long window;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW failed to initialize: is a display set?");
        }
        // An OpenGL 3.2 core, forward-compatible context, so GLSL 1.50 and geometry shaders compile.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        this.window = GLFW.glfwCreateWindow(854, 480, "Minecraft", 0, 0);
        if (window == 0) {
            throw new IllegalStateException("Failed to create the OpenGL window");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Queues the task for the client thread, which runs it in runTasks or managedBlock.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Runs queued tasks on the calling thread until none is left.
     */
    public void runTasks() {
        managedBlock(tasks::isEmpty);
    }

    /**
     * Runs queued tasks on the calling thread, waiting for more, until done holds.
     */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            try {
                Runnable task = tasks.poll(10, TimeUnit.MILLISECONDS);
                if (task != null) task.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void close() {
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        instance = null;
    }
}
