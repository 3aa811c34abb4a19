// Stand-in for the host.
package net.minecraftforge.fml.config;

public final class ModConfig {
    public enum Type { COMMON }
}
