// Stand-in for Minecraft's ProfilerFiller: the mod only passes it along.
package net.minecraft.util.profiling;

public interface ProfilerFiller {}
