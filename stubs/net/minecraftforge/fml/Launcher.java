// Stand-in for the host: loads the mod as Forge does, fires its events, ticks and takes typed lines.
package net.minecraftforge.fml;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class Launcher {
    private final MinecraftServer server = new MinecraftServer();
    public final ServerLevel overworld = server.getAllLevels().get(0);
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack source = new CommandSourceStack(server, Integer.getInteger("launcher.permissionLevel", 4));
    private final Random random = new Random();
    private final ServerPlayer player;

    /** Loads the mod, fires registration and setup, and starts the integrated server with the local player in it. */
    public Launcher(Path gameDir) throws Exception {
        final Class<?> modClass = findModClass();
        final String modId = modClass.getAnnotation(Mod.class).value();
        try (InputStreamReader lang = new InputStreamReader(modClass.getClassLoader()
                .getResourceAsStream("assets/" + modId + "/lang/en_us.json"), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(lang).getAsJsonObject().entrySet().forEach(entry -> Component.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
        }
        final BusGroup modBus = new BusGroup();
        modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modBus, gameDir, modId));
        // Only classes nested in the mod class are registered here; Forge finds
        // @EventBusSubscriber classes anywhere in the mod.
        for (Class<?> nested : modClass.getDeclaredClasses()) {
            final Mod.EventBusSubscriber subscriber = nested.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(nested);
            }
        }
        // Posted once with no registry here; Forge posts a RegisterEvent for each registry.
        modBus.post(new RegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));

        player = new ServerPlayer(entityType(Identifier.parse("minecraft:player")), overworld, server, "Dev");
        overworld.addFreshEntity(player);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        Minecraft.getInstance().player = new LocalPlayer();
    }

    /** Game directory: the first argument, else the working directory. Lines typed on the console run on the next tick. */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("log4j2.level") == null) System.setProperty("log4j2.level", "INFO");
        final Launcher launcher = new Launcher(Path.of(args.length > 0 ? args[0] : "."));
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Thread console = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            lines.add("stop");
        }, "Console");
        console.setDaemon(true);
        console.start();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!launcher.run(line)) return;
            }
            launcher.tick();
            Thread.sleep(50);
        }
    }

    /** One game tick: entities, then the server's and the client's end-of-tick events. */
    public void tick() {
        List.copyOf(overworld.getAllEntities()).forEach(Entity::tick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(server));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    /** Runs one console line; false once the game has stopped. */
    public boolean run(String line) {
        final String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "stop" -> {
                    MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
                    return false;
                }
                case "summon" -> summon(Identifier.parse(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "key" -> {
                    final int key = Character.toUpperCase(words[1].charAt(0));
                    keyMappings.stream().filter(mapping -> mapping.matches(key)).forEach(KeyMapping::click);
                    MinecraftForge.EVENT_BUS.post(new InputEvent.Key());
                }
                case "f3" -> {
                    final CustomizeGuiOverlayEvent.DebugText event = new CustomizeGuiOverlayEvent.DebugText(CustomizeGuiOverlayEvent.DebugText.Side.Right);
                    MinecraftForge.EVENT_BUS.post(event);
                    event.getText().forEach(System.out::println);
                }
                case "creative" -> Registries.CREATIVE_MODE_TAB.forEach((id, tab) -> System.out.println(id
                        + ": title=" + tab.title().getString()
                        + ", icon=" + ForgeRegistries.ITEMS.getKey(tab.icon().get().item())
                        + ", items=" + tab.items().stream().map(ForgeRegistries.ITEMS::getKey).toList()));
                default -> {
                    if (line.startsWith("/")) {
                        dispatcher.execute(line.substring(1), source);
                    } else if (!line.isBlank()) {
                        System.out.println("Unknown line: " + line);
                    }
                }
            }
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
        }
        return true;
    }

    private void summon(Identifier id, int count) {
        final EntityType type = entityType(id);
        for (int index = 0; index < count; index++) {
            final double x = random.nextDouble(-32, 32);
            final double z = random.nextDouble(-32, 32);
            overworld.addFreshEntity(switch (id.toString()) {
                case "minecraft:item" -> new ItemEntity(type, overworld, x, 64, z);
                case "minecraft:experience_orb" -> new ExperienceOrb(type, overworld, x, 64, z);
                case "minecraft:tnt" -> new PrimedTnt(type, overworld, x, 64, z, player);
                default -> new Entity(type, overworld, x, 64, z);
            });
        }
        System.out.println("Summoned " + count + " " + id);
    }

    private static EntityType entityType(Identifier id) {
        return ForgeRegistries.ENTITY_TYPES.computeIfAbsent(id, key -> new EntityType());
    }

    /** Finds the @Mod class among the classes beside the mod's META-INF/mods.toml, as Forge scans a mod. */
    private static Class<?> findModClass() throws Exception {
        final Path root = Path.of(Launcher.class.getClassLoader().getResource("META-INF/mods.toml").toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                final String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                // Each class is loaded, not initialized, to read its annotation; Forge finds @Mod
                // in scanned bytecode instead.
                final Class<?> type = Class.forName(name, false, Launcher.class.getClassLoader());
                if (type.isAnnotationPresent(Mod.class)) return type;
            }
        }
        throw new IllegalStateException("No @Mod class beside META-INF/mods.toml");
    }
}
