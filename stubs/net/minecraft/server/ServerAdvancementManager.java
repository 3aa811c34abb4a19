// Stand-in for the host.
package net.minecraft.server;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    /** Reads data/<namespace>/advancement/<path>.json from the loaded mods; null where there is none. */
    public AdvancementHolder get(Identifier id) {
        // Parses the file on every call; Minecraft returns holders loaded at data reload.
        final InputStream stream = ServerAdvancementManager.class.getClassLoader()
                .getResourceAsStream("data/" + id.namespace() + "/advancement/" + id.path() + ".json");
        if (stream == null) return null;
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new AdvancementHolder(id, JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
