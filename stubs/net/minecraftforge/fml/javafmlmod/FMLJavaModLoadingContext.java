// Stand-in for the host.
package net.minecraftforge.fml.javafmlmod;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {
    private final BusGroup modBusGroup;
    private final Path gameDir;
    private final String modId;

    public FMLJavaModLoadingContext(BusGroup modBusGroup, Path gameDir, String modId) {
        this.modBusGroup = modBusGroup;
        this.gameDir = gameDir;
        this.modId = modId;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }

    /** Reads config/<modid>-<type>.toml in the game directory when it exists; else the spec keeps its defaults. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        final Path file = gameDir.resolve("config").resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        // A missing file is not created here, whereas Forge writes one filled with the defaults.
        if (Files.exists(file)) {
            spec.load(new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR));
        }
    }
}
