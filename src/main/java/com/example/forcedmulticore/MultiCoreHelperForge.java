/*
 * Registers one item and a creative tab, runs a small worker thread pool during a server session,
 * and watches how many entities are loaded, with chat commands and a client debug overlay to
 * report on them. At server start, applyTuning sizes the pool and rebuildWorkerPool creates it; at
 * stop it is shut down. On each server tick onServerTick may count entities, optionally discard
 * dropped items and XP orbs, and hand copied entity data to the pool in batches. The merged
 * result, the counters and the last reports are held in static fields, which statusLines and
 * f3Lines read to build text.
 */
package com.example.forcedmulticore;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

@Mod(MultiCoreHelperForge.MOD_ID)
public final class MultiCoreHelperForge {
    public static final String MOD_ID = "forcedmulticore";
    public static final String VERSION = "1.0.0";

    private static final String FORK_JOIN_PARALLELISM = "java.util.concurrent.ForkJoinPool.common.parallelism";
    private static final String NETTY_EVENT_LOOP_THREADS = "io.netty.eventLoopThreads";

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Both deferred registers only fill their entries once they are attached to the mod bus in the
     * constructor.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);

    /**
     * setId hands the item properties the registry key for "cpu_core" before the Item is built.
     */
    public static final RegistryObject<Item> CPU_CORE = ITEMS.register("cpu_core",
            () -> new Item(new Item.Properties().setId(ITEMS.key("cpu_core"))));

    /**
     * The icon and item-list lambdas call CPU_CORE.get() lazily, so they only resolve once the tab
     * is built after item registration.
     */
    public static final RegistryObject<CreativeModeTab> MAIN_TAB = CREATIVE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.forcedmulticore"))
                    .icon(() -> new ItemStack(CPU_CORE.get()))
                    .displayItems((parameters, output) -> output.accept(CPU_CORE.get()))
                    .build());

    /**
     * Assigned in the static block, since the spec can only be built after CommonConfig has
     * defined every value on the same builder.
     */
    private static final ForgeConfigSpec COMMON_SPEC;
    private static final CommonConfig CONFIG;

    /**
     * Null when no server is running or tuning is disabled; read without a lock by the tick and
     * status code, written only under the class lock.
     */
    private static volatile ExecutorService workerPool;
    private static volatile TuningReport lastReport = TuningReport.notApplied();
    private static volatile ParallelAnalysisResult lastAnalysisResult = ParallelAnalysisResult.empty();
    private static volatile EntityPressureReport lastEntityPressure = EntityPressureReport.empty();
    /**
     * True while one batch analysis is in flight, so at most one pass is dispatched at a time;
     * cleared by the merge callback or when the pool is rebuilt or shut down.
     */
    private static final AtomicBoolean analysisRunning = new AtomicBoolean(false);
    private static final AtomicLong jobsSubmitted = new AtomicLong();
    private static final AtomicLong jobsCompleted = new AtomicLong();
    private static final AtomicLong snapshotsProcessed = new AtomicLong();
    private static final AtomicLong entitiesCleaned = new AtomicLong();
    private static final AtomicLong lastAnalysisNanos = new AtomicLong();
    /**
     * Tick counter used with the configured intervals; reset to 0 on every server start.
     */
    private static int serverTicks;
    /**
     * Gates onServerTick so no work runs while the pool is being rebuilt or after stopping begins.
     */
    private static volatile boolean serverActive;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // CommonConfig must run before build(): build() only includes values defined on the
        // builder up to that point.
        CONFIG = new CommonConfig(builder);
        COMMON_SPEC = builder.build();
    }

    public MultiCoreHelperForge(FMLJavaModLoadingContext context) {
        final BusGroup modBusGroup = context.getModBusGroup();

        ITEMS.register(modBusGroup);
        CREATIVE_TABS.register(modBusGroup);
        context.registerConfig(ModConfig.Type.COMMON, COMMON_SPEC);

        FMLCommonSetupEvent.getBus(modBusGroup).addListener(this::onCommonSetup);
        // Registers this instance for the server-starting, server-stopping, command and
        // server-tick listeners below.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(new TntAdvancementTracker());
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the lambda later on the main thread instead of on the parallel setup
        // thread, so this report is only a startup log line; server start computes it again.
        event.enqueueWork(() -> {
            lastReport = applyTuning();
            LOGGER.info("[MultiCore Helper] {}", lastReport.toLogLine());
        });
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Cleared first so tick handlers skip work during the rebuild and only resume once the new
        // pool is in place.
        serverActive = false;
        lastReport = applyTuning();
        // A disabled config gives workerThreads 0, which leaves workerPool null and turns off
        // parallel analysis for the session.
        rebuildWorkerPool(lastReport.workerThreads);
        serverTicks = 0;
        serverActive = true;
        LOGGER.info("[MultiCore Helper] Started server worker pool: {}", lastReport.toLogLine());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        serverActive = false;
        // shutdownNow interrupts running batches; their futures then complete exceptionally and
        // merge skips them.
        shutdownWorkerPool();
    }

    private static TuningReport applyTuning() {
        // Clamped to at least 1 so the safe default and the reports never see zero processors.
        final int detectedProcessors = Math.max(1, Runtime.getRuntime().availableProcessors());
        if (!CONFIG.enabled.get()) {
            return new TuningReport(false, detectedProcessors, 0, "disabled in config");
        }

        // Safe mode: by default use at most half the logical processors, and never more than 4 workers.
        final int safeDefault = Math.max(1, Math.min(4, detectedProcessors / 2));
        // Example: 12 logical processors give safeDefault min(4, 6) = 4; 2 processors give 1; a
        // single processor gives 12 / 2 rounded down to 0, raised to 1. A positive workerThreads
        // setting replaces this default.
        final int configuredWorkers = CONFIG.workerThreads.get() > 0 ? CONFIG.workerThreads.get() : safeDefault;
        // The upper bound is the smaller of 4 and maxWorkerThreads, so workerThreads = 8 with
        // maxWorkerThreads = 256 still yields 4, and maxWorkerThreads = 2 yields 2.
        final int workerThreads = clamp(configuredWorkers, 1, Math.min(4, CONFIG.maxWorkerThreads.get()));

        // Global ForkJoinPool / Netty settings are left untouched; only the Helper worker pool is controlled.
        return new TuningReport(
                true,
                detectedProcessors,
                workerThreads,
                "safe mode; adaptive workers 1-" + workerThreads + "; global ForkJoin/Netty tuning disabled"
        );
    }

    /**
     * Synchronized with shutdownWorkerPool so a swap and a shutdown cannot interleave on
     * workerPool.
     */
    private static synchronized void rebuildWorkerPool(int workerThreads) {
        final ExecutorService oldPool = workerPool;
        workerPool = null;
        if (workerThreads > 0) {
            // Starts with one core thread; adaptWorkerCount raises the core size later. Threads
            // above the core count are only added once the 64-slot queue is full, and a full queue
            // with every thread busy rejects new tasks.
            final ThreadPoolExecutor newPool = new ThreadPoolExecutor(
                    1,
                    workerThreads,
                    30L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(64),
                    new NamedThreadFactory()
            );
            // Lets even core threads end after 30 idle seconds, so an idle pool drops to zero
            // threads between passes.
            newPool.allowCoreThreadTimeOut(true);
            workerPool = newPool;
        }
        // Reset here so an analysis still running on the old pool cannot block the new pool from
        // being used.
        analysisRunning.set(false);
        if (oldPool != null) {
            // The old pool is stopped only after the new one is published, so readers see either
            // the new pool or null.
            oldPool.shutdownNow();
        }
    }

    private static synchronized void shutdownWorkerPool() {
        final ExecutorService oldPool = workerPool;
        workerPool = null;
        analysisRunning.set(false);
        if (oldPool != null) {
            oldPool.shutdownNow();
        }
    }

    /**
     * Blank or whitespace-only values count as unset, so they are replaced even when
     * overrideExisting is false.
     */
    private static void setPropertyIfAllowed(String key, String value, boolean overrideExisting) {
        final String currentValue = System.getProperty(key);
        final boolean hasCurrentValue = currentValue != null && !currentValue.trim().isEmpty();
        if (!overrideExisting && hasCurrentValue) {
            LOGGER.debug("[MultiCore Helper] Kept existing {}={}", key, currentValue);
            return;
        }
        System.setProperty(key, value);
        LOGGER.debug("[MultiCore Helper] Set {}={}", key, value);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // status and entities have no permission check; only cleanup requires game-master
        // permission.
        dispatcher.register(Commands.literal("multicorecpu")
                .then(Commands.literal("status")
                        .executes(context -> sendStatus(context.getSource())))
                .then(Commands.literal("entities")
                        .executes(context -> sendEntityStatus(context.getSource())))
                .then(Commands.literal("cleanup")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> cleanupLooseEntities(context.getSource()))));
    }

    private static int sendStatus(CommandSourceStack source) {
        for (String line : statusLines()) {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // Brigadier treats the returned int as the command result; 1 marks success.
        return 1;
    }

    public static List<String> statusLines() {
        final List<String> lines = new ArrayList<>();
        lines.add("[MultiCore Helper] " + lastReport.toHumanLine());
        // Shows "default" when the JVM property is not set.
        lines.add("[MultiCore Helper] ForkJoin parallelism=" + System.getProperty(FORK_JOIN_PARALLELISM, "default")
                + ", Netty eventLoopThreads=" + System.getProperty(NETTY_EVENT_LOOP_THREADS, "default"));
        lines.add("[MultiCore Helper] workerPool=" + describeWorkerPool()
                + ", jobsSubmitted=" + jobsSubmitted.get()
                + ", jobsCompleted=" + jobsCompleted.get()
                + ", snapshotsProcessed=" + snapshotsProcessed.get());
        lines.add("[MultiCore Helper] lastParallelResult=" + lastAnalysisResult.toHumanLine()
                + ", lastTimeMs=" + String.format(Locale.ROOT, "%.3f", lastAnalysisNanos.get() / 1_000_000.0));
        lines.add("[MultiCore Helper] entityPressure=" + lastEntityPressure.toHumanLine()
                + ", cleaned=" + entitiesCleaned.get());
        return lines;
    }

    /**
     * Shorter form for the F3 overlay: jobs are shown as completed/submitted, and the time uses
     * two decimals (1_234_567 ns prints 1.23ms).
     */
    public static List<String> f3Lines() {
        final List<String> lines = new ArrayList<>();
        lines.add("MultiCore Helper SAFE | logical CPU=" + Runtime.getRuntime().availableProcessors());
        lines.add(describeWorkerPool()
                + " | jobs=" + jobsCompleted.get() + "/" + jobsSubmitted.get()
                + " | last=" + String.format(Locale.ROOT, "%.2fms", lastAnalysisNanos.get() / 1_000_000.0));
        return lines;
    }

    @Mod.EventBusSubscriber(modid = MOD_ID, value = Dist.CLIENT)
    public static final class ClientDebugEvents {
        /**
         * Defaults to the M key, in a controls category registered under this mod's namespace.
         */
        private static final KeyMapping TOGGLE_KEY = new KeyMapping(
                "key.forcedmulticore.toggle_debug",
                com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD,
                GLFW.GLFW_KEY_M,
                KeyMapping.Category.register(net.minecraft.resources.Identifier.fromNamespaceAndPath(MOD_ID, "controls"))
        );
        private static boolean showInfo;
        /**
         * Shared with ClientModEvents, which starts the checker at key-mapping registration; poll
         * is then called each client tick.
         */
        private static final ClientUpdateChecker UPDATE_CHECKER = new ClientUpdateChecker(VERSION, "26.3", "Forge");

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
                // Drains every queued click, so two presses handled in one event toggle twice and
                // leave the overlay unchanged.
                while (TOGGLE_KEY.consumeClick()) {
                    showInfo = !showInfo;
                }
        }

        @SubscribeEvent
        public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
            // Only adds lines to the right-hand column of the debug screen, and only while toggled
            // on.
            if (showInfo && event.getSide() == CustomizeGuiOverlayEvent.DebugText.Side.Right) {
                event.getText().addAll(MultiCoreHelperForge.f3Lines());
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
            final Minecraft minecraft = Minecraft.getInstance();
            // Polls only while a player exists, so any result can be shown in that player's chat;
            // null means nothing to report.
            final ClientUpdateChecker.Result update = minecraft.player == null ? null : UPDATE_CHECKER.poll();
            if (update != null) {
                minecraft.player.sendSystemMessage(Component.translatable(
                        "message.forcedmulticore.update_available", update.currentVersion, update.latestVersion)
                        .append(" " + update.downloadUrl));
            }
        }
    }

    @Mod.EventBusSubscriber(modid = MultiCoreHelperForge.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ClientModEvents {
        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            // Key mappings must be registered through this mod-bus event before ClientDebugEvents
            // can read clicks from TOGGLE_KEY.
            event.register(ClientDebugEvents.TOGGLE_KEY);
            ClientDebugEvents.UPDATE_CHECKER.start();
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent.Post event) {
        if (!serverActive) return;
        serverTicks++;

        final MinecraftServer server = event.server();
        // entityPressureIntervalTicks is kept in 20..1200 by its config range, so the modulo never
        // divides by zero; at 100, the check runs on ticks 100, 200, 300 and so on.
        if (CONFIG.entityPressureGuard.get() && serverTicks % CONFIG.entityPressureIntervalTicks.get() == 0) {
            final EntityPressureReport pressure = inspectEntityPressure(server);
            lastEntityPressure = pressure;
            if (pressure.totalEntities >= CONFIG.entityWarningThreshold.get()) {
                LOGGER.warn("[MultiCore Helper] Entity pressure: {}", pressure.toHumanLine());
            }
            // Cleanup needs both the opt-in flag and the emergency threshold; with defaults,
            // warnings start at 2500 entities and cleanup could start at 5000.
            if (CONFIG.autoCleanupLooseEntities.get() && pressure.totalEntities >= CONFIG.entityEmergencyThreshold.get()) {
                // At most maxAutoCleanupPerPass entities are discarded per check, so a large
                // backlog is removed over several intervals.
                final int cleaned = cleanupLooseEntities(server, CONFIG.maxAutoCleanupPerPass.get());
                if (cleaned > 0) {
                    entitiesCleaned.addAndGet(cleaned);
                    LOGGER.warn("[MultiCore Helper] Auto-cleaned {} loose item/xp entities because entity pressure reached {}",
                            cleaned, pressure.totalEntities);
                }
            }
        }

        if (!CONFIG.parallelEntityAnalysis.get()) return;
        if (serverTicks % CONFIG.analysisIntervalTicks.get() != 0) return;

        final ExecutorService pool = workerPool;
        // Skips the pass when there is no pool, the pool is stopping, or the previous pass has not
        // merged yet.
        if (pool == null || pool.isShutdown() || pool.isTerminated() || analysisRunning.get()) return;

        // Reads the world on the server thread and copies only UUID, type name and position, so
        // workers never touch live entities.
        final List<EntitySnapshot> snapshots = captureEntitySnapshots(server, CONFIG.maxEntitiesPerAnalysis.get());
        if (snapshots.isEmpty()) {
            return;
        }
        // Set only after a non-empty capture, so an empty world never leaves the flag stuck at
        // true.
        analysisRunning.set(true);

        final long startNanos = System.nanoTime();
        // Example: 600 snapshots with batch size 256 give three batches of 256, 256 and 88.
        final List<List<EntitySnapshot>> batches = partition(snapshots, Math.max(1, CONFIG.entityBatchSize.get()));
        // Sizes core threads to the batch count before submitting, so the new tasks find that many
        // threads ready.
        adaptWorkerCount(pool, batches.size());
        final List<CompletableFuture<PartialAnalysisResult>> futures = new ArrayList<>();
        for (List<EntitySnapshot> batch : batches) {
            try {
                final CompletableFuture<PartialAnalysisResult> future = CompletableFuture
                        .supplyAsync(() -> analyzeBatch(batch), pool)
                        .whenComplete((result, throwable) -> {
                            // Counts failed tasks as completed too, so jobsCompleted catches up
                            // with jobsSubmitted unless a task never finishes.
                            jobsCompleted.incrementAndGet();
                            if (throwable != null) {
                                LOGGER.warn("[MultiCore Helper] Worker task failed", throwable);
                            }
                        });
                futures.add(future);
                jobsSubmitted.incrementAndGet();
            } catch (RejectedExecutionException rejected) {
                LOGGER.debug("[MultiCore Helper] Skipped entity analysis while worker pool was stopping");
                break;
            }
        }

        if (futures.isEmpty()) {
            // Nothing was submitted, so no callback would ever clear the flag; it is cleared here
            // instead.
            analysisRunning.set(false);
            return;
        }

        // Fires once every batch future is done, normally or not; it runs on whichever thread
        // completes the last future.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .whenComplete((ignored, throwable) -> {
                    try {
                        final ParallelAnalysisResult merged = ParallelAnalysisResult.merge(futures);
                        lastAnalysisResult = merged;
                        snapshotsProcessed.addAndGet(merged.entityCount);
                        lastAnalysisNanos.set(System.nanoTime() - startNanos);
                    } finally {
                        // In finally so a failure while merging still lets the next pass be
                        // dispatched.
                        analysisRunning.set(false);
                    }
                });
    }

    private static int sendEntityStatus(CommandSourceStack source) {
        final MinecraftServer server = source.getServer();
        // Always recounts on demand, ignoring the guard interval, and stores the result for status
        // output.
        lastEntityPressure = inspectEntityPressure(server);
        source.sendSuccess(() -> Component.literal("[MultiCore Helper] " + lastEntityPressure.toHumanLine()), false);
        source.sendSuccess(() -> Component.literal("[MultiCore Helper] cleanedLooseEntities=" + entitiesCleaned.get()
                + ", autoCleanup=" + CONFIG.autoCleanupLooseEntities.get()), false);
        return 1;
    }

    /**
     * Overload for the command; the int return becomes the command result, which is the number
     * removed.
     */
    private static int cleanupLooseEntities(CommandSourceStack source) {
        final MinecraftServer server = source.getServer();
        final int cleaned = cleanupLooseEntities(server, CONFIG.manualCleanupLimit.get());
        entitiesCleaned.addAndGet(cleaned);
        lastEntityPressure = inspectEntityPressure(server);
        source.sendSuccess(() -> Component.literal("[MultiCore Helper] Cleaned " + cleaned + " loose item/xp entities."), true);
        source.sendSuccess(() -> Component.literal("[MultiCore Helper] " + lastEntityPressure.toHumanLine()), false);
        return cleaned;
    }

    private static EntityPressureReport inspectEntityPressure(MinecraftServer server) {
        final Map<String, Integer> countsByType = new HashMap<>();
        final AtomicInteger totalEntities = new AtomicInteger();
        final AtomicInteger looseEntities = new AtomicInteger();
        // AtomicInteger is used as a mutable counter the lambdas can change; all counting happens
        // on the calling thread.
        server.getAllLevels().forEach(level -> level.getAllEntities().forEach(entity -> {
            totalEntities.incrementAndGet();
            if (isLooseEntity(entity)) {
                looseEntities.incrementAndGet();
            }
            final net.minecraft.resources.Identifier typeName = ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
            // Entities whose type has no registry key are grouped under "unknown".
            countsByType.merge(typeName == null ? "unknown" : typeName.toString(), 1, Integer::sum);
        }));

        List<Map.Entry<String, Integer>> topTypes = new ArrayList<>(countsByType.entrySet());
        // Sorts by count, highest first; types with equal counts keep no defined order, since they
        // come from a HashMap.
        topTypes.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));
        // Keeps the five largest types; a copy is taken so the report does not hold a view of the
        // full list.
        if (topTypes.size() > 5) {
            topTypes = new ArrayList<>(topTypes.subList(0, 5));
        }
        return new EntityPressureReport(totalEntities.get(), looseEntities.get(), topTypes);
    }

    private static int cleanupLooseEntities(MinecraftServer server, int maxToRemove) {
        final AtomicInteger removed = new AtomicInteger();
        final List<Entity> entities = new ArrayList<>();
        // Collects every entity first, so discard() runs only after the walk over each level's
        // entities has finished.
        server.getAllLevels().forEach(level -> level.getAllEntities().forEach(entities::add));
        entities.forEach(entity -> {
            // Once the limit is reached the loop keeps visiting the remaining entities but removes
            // none; a maxToRemove of 0 or less removes nothing.
            if (removed.get() >= maxToRemove || !isLooseEntity(entity)) return;
            entity.discard();
            removed.incrementAndGet();
        });
        return removed.get();
    }

    /**
     * Loose means a dropped item entity or an experience orb; the pressure count, both cleanup
     * paths and the reports all share this test.
     */
    private static boolean isLooseEntity(Entity entity) {
        return entity instanceof ItemEntity || entity instanceof ExperienceOrb;
    }

    private static List<EntitySnapshot> captureEntitySnapshots(MinecraftServer server, int maxEntities) {
        final List<EntitySnapshot> snapshots = new ArrayList<>();
        server.getAllLevels().forEach(level -> level.getAllEntities().forEach(entity -> {
            // After the cap, later entities are still visited but skipped, so snapshots come from
            // the levels in the order getAllLevels returns them.
            if (snapshots.size() >= maxEntities) return;
            final net.minecraft.resources.Identifier typeName = ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
            snapshots.add(new EntitySnapshot(
                    entity.getUUID(),
                    typeName == null ? "unknown" : typeName.toString(),
                    entity.getX(),
                    entity.getY(),
                    entity.getZ()));
        }));
        return snapshots;
    }

    /**
     * Each batch is a subList view of snapshots; the list is not changed after this, so workers
     * read fixed data.
     */
    private static List<List<EntitySnapshot>> partition(List<EntitySnapshot> snapshots, int batchSize) {
        final List<List<EntitySnapshot>> batches = new ArrayList<>();
        for (int index = 0; index < snapshots.size(); index += batchSize) {
            batches.add(snapshots.subList(index, Math.min(snapshots.size(), index + batchSize)));
        }
        return batches;
    }

    /**
     * Runs on a worker thread. It sums each snapshot's distance from the origin and folds UUID
     * bits and type-name hashes into one long, e.g. a snapshot at (3, 4, 0) adds 5.0 to
     * distanceScore.
     */
    private static PartialAnalysisResult analyzeBatch(List<EntitySnapshot> batch) {
        int count = 0;
        double distanceScore = 0.0;
        long idScore = 0L;
        for (EntitySnapshot snapshot : batch) {
            count++;
            distanceScore += Math.sqrt((snapshot.x * snapshot.x) + (snapshot.y * snapshot.y) + (snapshot.z * snapshot.z));
            // XOR of both UUID halves followed by an add mixes the order of snapshots into
            // idScore, so the same batch in another order can give another value.
            idScore ^= snapshot.uuid.getMostSignificantBits();
            idScore ^= snapshot.uuid.getLeastSignificantBits();
            idScore += snapshot.typeName.hashCode();
        }
        return new PartialAnalysisResult(count, distanceScore, idScore);
    }

    private static String describeWorkerPool() {
        final ExecutorService pool = workerPool;
        // Pattern matching exposes the thread counts; size/max shows live threads against the
        // pool's upper bound, and target is the current core size.
        if (pool instanceof ThreadPoolExecutor threadPool) {
            return "adaptive=" + threadPool.getPoolSize()
                    + "/" + threadPool.getMaximumPoolSize()
                    + ", target=" + threadPool.getCorePoolSize()
                    + ", active=" + threadPool.getActiveCount()
                    + ", queued=" + threadPool.getQueue().size();
        }
        return pool == null ? "not started" : "running";
    }

    /**
     * Example: 8 batches give (8 + 1) / 2 = 4 core threads, 3 give 2, 1 gives 1; the result never
     * goes above the pool maximum from applyTuning.
     */
    private static void adaptWorkerCount(ExecutorService pool, int batchCount) {
        if (!(pool instanceof ThreadPoolExecutor threadPool)) return;
        final int desiredWorkers = clamp((batchCount + 1) / 2, 1, threadPool.getMaximumPoolSize());
        if (threadPool.getCorePoolSize() != desiredWorkers) {
            threadPool.setCorePoolSize(desiredWorkers);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Copy of the fields analyzeBatch needs, taken on the server thread.
     */
    private record EntitySnapshot(UUID uuid, String typeName, double x, double y, double z) {
    }

    private record PartialAnalysisResult(int entityCount, double distanceScore, long idScore) {
    }

    /**
     * Totals from one finished pass, kept for status output; empty() is used until the first pass
     * is merged.
     */
    private static final class ParallelAnalysisResult {
        private final int entityCount;
        private final double distanceScore;
        private final long idScore;

        private ParallelAnalysisResult(int entityCount, double distanceScore, long idScore) {
            this.entityCount = entityCount;
            this.distanceScore = distanceScore;
            this.idScore = idScore;
        }

        private static ParallelAnalysisResult empty() {
            return new ParallelAnalysisResult(0, 0.0, 0L);
        }

        /**
         * Called only after allOf completes, so join never blocks; failed or cancelled batches are
         * left out, so entityCount can be lower than the number of snapshots captured.
         */
        private static ParallelAnalysisResult merge(List<CompletableFuture<PartialAnalysisResult>> futures) {
            int entityCount = 0;
            double distanceScore = 0.0;
            long idScore = 0L;
            for (CompletableFuture<PartialAnalysisResult> future : futures) {
                if (future.isCompletedExceptionally() || future.isCancelled()) continue;
                final PartialAnalysisResult partial = future.join();
                entityCount += partial.entityCount();
                distanceScore += partial.distanceScore();
                // Batch checksums are combined with XOR, so the order of the futures list does not
                // change the result.
                idScore ^= partial.idScore();
            }
            return new ParallelAnalysisResult(entityCount, distanceScore, idScore);
        }

        private String toHumanLine() {
            return "entities=" + entityCount
                    + ", distanceScore=" + String.format(Locale.ROOT, "%.2f", distanceScore)
                    + ", checksum=" + Long.toUnsignedString(idScore);
        }
    }

    /**
     * Snapshot of entity counts across all levels; topTypes holds up to five type/count pairs,
     * highest first.
     */
    private static final class EntityPressureReport {
        private final int totalEntities;
        private final int looseEntities;
        private final List<Map.Entry<String, Integer>> topTypes;

        private EntityPressureReport(int totalEntities, int looseEntities, List<Map.Entry<String, Integer>> topTypes) {
            this.totalEntities = totalEntities;
            this.looseEntities = looseEntities;
            this.topTypes = topTypes;
        }

        private static EntityPressureReport empty() {
            return new EntityPressureReport(0, 0, new ArrayList<>());
        }

        private String toHumanLine() {
            return "total=" + totalEntities
                    + ", looseItemsOrXp=" + looseEntities
                    + ", topTypes=" + formatTopTypes();
        }

        private String formatTopTypes() {
            // Reports "none" before the first inspection or when no entities are loaded.
            if (topTypes.isEmpty()) return "none";
            final List<String> parts = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : topTypes) {
                parts.add(entry.getKey() + "=" + entry.getValue());
            }
            return String.join(", ", parts);
        }
    }

    /**
     * Result of applyTuning; workerThreads is 0 whenever enabled is false.
     */
    private static final class TuningReport {
        private final boolean enabled;
        private final int detectedProcessors;
        private final int workerThreads;
        private final String detail;

        private TuningReport(boolean enabled, int detectedProcessors, int workerThreads, String detail) {
            this.enabled = enabled;
            this.detectedProcessors = detectedProcessors;
            this.workerThreads = workerThreads;
            this.detail = detail;
        }

        private static TuningReport notApplied() {
            // Placeholder held until the first applyTuning call.
            return new TuningReport(false, Math.max(1, Runtime.getRuntime().availableProcessors()), 0, "not applied yet");
        }

        private String toLogLine() {
            return String.format(Locale.ROOT,
                    "enabled=%s, detectedProcessors=%d, workerThreads=%d, detail=%s",
                    enabled, detectedProcessors, workerThreads, detail);
        }

        /**
         * The disabled form leaves out the worker count, since it is always 0 then.
         */
        private String toHumanLine() {
            if (!enabled) {
                return String.format(Locale.ROOT,
                        "disabled, detected CPU threads: %d, detail: %s",
                        detectedProcessors, detail);
            }
            return String.format(Locale.ROOT,
                    "enabled, detected CPU threads: %d, requested worker threads: %d, detail: %s",
                    detectedProcessors, workerThreads, detail);
        }
    }

    /**
     * Every value is read through its get() call at the point of use, so most settings take effect
     * on the next tick; the worker count only changes at server start.
     */
    private static final class CommonConfig {
        private final ForgeConfigSpec.BooleanValue enabled;
        private final ForgeConfigSpec.IntValue workerThreads;
        private final ForgeConfigSpec.IntValue reserveThreadsForSystem;
        private final ForgeConfigSpec.IntValue maxWorkerThreads;
        private final ForgeConfigSpec.BooleanValue tuneForkJoinPool;
        private final ForgeConfigSpec.BooleanValue tuneNettyThreads;
        private final ForgeConfigSpec.BooleanValue overrideExistingProperties;
        private final ForgeConfigSpec.BooleanValue preWarmCommonPool;
        private final ForgeConfigSpec.BooleanValue parallelEntityAnalysis;
        private final ForgeConfigSpec.IntValue analysisIntervalTicks;
        private final ForgeConfigSpec.IntValue maxEntitiesPerAnalysis;
        private final ForgeConfigSpec.IntValue entityBatchSize;
        private final ForgeConfigSpec.BooleanValue entityPressureGuard;
        private final ForgeConfigSpec.IntValue entityPressureIntervalTicks;
        private final ForgeConfigSpec.IntValue entityWarningThreshold;
        private final ForgeConfigSpec.IntValue entityEmergencyThreshold;
        private final ForgeConfigSpec.BooleanValue autoCleanupLooseEntities;
        private final ForgeConfigSpec.IntValue maxAutoCleanupPerPass;
        private final ForgeConfigSpec.IntValue manualCleanupLimit;

        private CommonConfig(ForgeConfigSpec.Builder builder) {
            builder.push("cpu");
            enabled = builder
                    .comment("Enable safe multicore tuning hints.")
                    .define("enabled", true);
            workerThreads = builder
                    .comment("Number of worker threads to request. Set to 0 to auto-detect CPU cores.")
                    .defineInRange("workerThreads", 0, 0, 256);
            reserveThreadsForSystem = builder
                    .comment("Legacy setting. Safe automatic mode uses at most half the logical processors.")
                    .defineInRange("reserveThreadsForSystem", 2, 0, 64);
            maxWorkerThreads = builder
                    .comment("Requested limit; safe mode always caps Helper workers at 4.")
                    .defineInRange("maxWorkerThreads", 4, 1, 256);
            tuneForkJoinPool = builder
                    .comment("Legacy setting; global ForkJoin tuning is disabled in safe mode.")
                    .define("tuneForkJoinPool", false);
            tuneNettyThreads = builder
                    .comment("Legacy setting; global Netty tuning is disabled in safe mode.")
                    .define("tuneNettyThreads", false);
            overrideExistingProperties = builder
                    .comment("Override JVM -D properties if they already exist.")
                    .define("overrideExistingProperties", false);
            preWarmCommonPool = builder
                    .comment("Legacy setting; common-pool prewarming is disabled in safe mode.")
                    .define("preWarmCommonPool", false);
            builder.pop();

            builder.push("experimentalMultithreading");
            parallelEntityAnalysis = builder
                    .comment("Run a real multi-threaded entity snapshot analysis on worker threads. World data is captured on the server thread; workers only process immutable snapshots.")
                    .define("parallelEntityAnalysis", true);
            analysisIntervalTicks = builder
                    .comment("How often to dispatch parallel entity analysis. Default: five seconds.")
                    .defineInRange("analysisIntervalTicks", 100, 20, 1200);
            maxEntitiesPerAnalysis = builder
                    .comment("Maximum entity snapshots to process per analysis pass.")
                    .defineInRange("maxEntitiesPerAnalysis", 2048, 1, 100000);
            entityBatchSize = builder
                    .comment("How many entity snapshots each worker task receives.")
                    .defineInRange("entityBatchSize", 256, 1, 8192);
            builder.pop();

            builder.push("entityPressureGuard");
            entityPressureGuard = builder
                    .comment("Track entity counts and warn when too many entities may cause lag, watchdog timeouts, or crashes.")
                    .define("entityPressureGuard", true);
            entityPressureIntervalTicks = builder
                    .comment("How often to inspect entity pressure. 100 ticks is about every five seconds.")
                    .defineInRange("entityPressureIntervalTicks", 100, 20, 1200);
            entityWarningThreshold = builder
                    .comment("Log a warning when total loaded entities reaches this value.")
                    .defineInRange("entityWarningThreshold", 2500, 1, 1000000);
            entityEmergencyThreshold = builder
                    .comment("If autoCleanupLooseEntities is enabled, cleanup starts when total loaded entities reaches this value.")
                    .defineInRange("entityEmergencyThreshold", 5000, 1, 1000000);
            autoCleanupLooseEntities = builder
                    .comment("Automatically remove dropped items and XP orbs during emergency entity pressure. Disabled by default to avoid deleting wanted drops.")
                    .define("autoCleanupLooseEntities", false);
            maxAutoCleanupPerPass = builder
                    .comment("Maximum dropped item / XP orb entities to remove during one automatic cleanup pass.")
                    .defineInRange("maxAutoCleanupPerPass", 512, 1, 100000);
            manualCleanupLimit = builder
                    .comment("Maximum dropped item / XP orb entities removed by /multicorecpu cleanup.")
                    .defineInRange("manualCleanupLimit", 2048, 1, 100000);
            builder.pop();
        }
    }

    /**
     * A new factory is built for each pool, so thread numbering starts again at 1 after each
     * rebuild.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger index = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "MultiCoreHelper-Worker-" + index.incrementAndGet());
            // Daemon threads do not keep the JVM alive if the pool is never shut down.
            thread.setDaemon(true);
            // Helper workers run one step below normal thread priority.
            thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
            return thread;
        }
    }
}
