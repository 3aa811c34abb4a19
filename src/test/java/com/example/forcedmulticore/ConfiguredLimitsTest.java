/*
 * Boots the mod once with small limits and runs four ordered checks on one shared world: worker
 * threads clamped to the maximum, manual cleanup capped, the pressure guard cleaning only at its
 * emergency count, and stop ending the worker pool. Entities summoned in one test stay for the
 * next, so each expected count builds on the previous test; running a test alone or in another
 * order changes the numbers.
 */
package com.example.forcedmulticore;

import static com.example.forcedmulticore.LauncherSupport.play;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraftforge.fml.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Small limits from the config file; the tests share one world, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfiguredLimitsTest {
    /**
     * Static, so one directory serves the whole class, as the single shared launcher needs.
     */
    @TempDir
    static Path gameDir;
    static Launcher launcher;

    @BeforeAll
    static void boot() throws Exception {
        // workerThreads 99 is well above maxWorkerThreads 2, so the clamp is visible; the pressure
        // numbers are traced in the tests below.
        launcher = LauncherSupport.boot(gameDir, """
                [cpu]
                workerThreads = 99
                maxWorkerThreads = 2
                [entityPressureGuard]
                entityPressureIntervalTicks = 20
                entityWarningThreshold = 5
                entityEmergencyThreshold = 10
                autoCleanupLooseEntities = true
                maxAutoCleanupPerPass = 4
                manualCleanupLimit = 3
                """);
    }

    @Test
    @Order(1)
    void workerThreadsAreClampedToMaxWorkerThreads() {
        assertTrue(MultiCoreHelperForge.statusLines().get(0).contains("requested worker threads: 2,"));
    }

    @Test
    @Order(2)
    void cleanupRemovesAtMostTheLimitOfItemsAndOrbsOnly() {
        // 4 items, 2 orbs and 2 zombies plus the player make 9 entities, 6 of them loose; cleanup
        // removes 3, leaving total 6 with 3 loose items or orbs.
        final String cleaned = play(launcher, 0, "summon minecraft:item 4", "summon minecraft:experience_orb 2",
                "summon minecraft:zombie 2", "/multicorecpu cleanup");
        assertTrue(cleaned.contains("Cleaned 3 loose item/xp entities.\n[MultiCore Helper] total=6, looseItemsOrXp=3,"), cleaned);
    }

    @Test
    @Order(3)
    void pressureGuardCleansUpOnlyAtTheEmergencyThreshold() {
        // 6 more items make total 12 with 9 loose at the 20-tick pass; the counts printed are from
        // before cleaning, and cleaned=7 is the 3 removed by hand plus 4 from this pass.
        play(launcher, 20, "summon minecraft:item 6");
        final String emergency = MultiCoreHelperForge.statusLines().get(4);
        assertTrue(emergency.startsWith("[MultiCore Helper] entityPressure=total=12, looseItemsOrXp=9,") && emergency.endsWith("cleaned=7"), emergency);
        // The next pass sees 12 - 4 = 8 total and 9 - 4 = 5 loose; 8 is below 10, so nothing more
        // goes and cleaned stays 7.
        play(launcher, 20);
        final String below = MultiCoreHelperForge.statusLines().get(4);
        assertTrue(below.startsWith("[MultiCore Helper] entityPressure=total=8, looseItemsOrXp=5,") && below.endsWith("cleaned=7"), below);
    }

    @Test
    @Order(4)
    void stopShutsTheWorkerPoolDown() {
        assertFalse(launcher.run("stop"));
        assertTrue(MultiCoreHelperForge.statusLines().get(2).startsWith("[MultiCore Helper] workerPool=not started,"));
    }
}
