/*
 * Runs the mod with the default config and a world-owner player, checking the creative tab, the
 * five-line status output, the entity report, the periodic analysis on the worker pool, the debug
 * overlay toggled by the M key and the TNT advancement. All tests share one launcher and world, so
 * entities summoned in one stay for the others.
 */
package com.example.forcedmulticore;

import static com.example.forcedmulticore.LauncherSupport.await;
import static com.example.forcedmulticore.LauncherSupport.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraftforge.fml.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The default config; the local player owns the world (level 4). */
class MultiCoreHelperForgeTest {
    @TempDir
    static Path gameDir;
    static Launcher launcher;

    @BeforeAll
    static void boot() throws Exception {
        launcher = LauncherSupport.boot(gameDir, "");
    }

    @Test
    void creativeTabHoldsTheCpuCore() {
        // Launcher prints each tab as its id, title, icon item id and listed item ids; the mod's
        // tab must hold just the cpu_core item.
        assertEquals("forcedmulticore:main: title=MultiCore Helper, icon=forcedmulticore:cpu_core, items=[forcedmulticore:cpu_core]",
                play(launcher, 0, "creative").trim());
    }

    @Test
    void statusShowsTheDefaultPoolInFiveLines() {
        // Half the logical CPUs, clamped to 1..4: 12 CPUs give 12 / 2 = 6, clamped to 4, and 1 CPU
        // gives 0, raised to 1.
        final int expected = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
        final List<String> lines = play(launcher, 0, "/multicorecpu status").lines().toList();
        assertEquals(5, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("requested worker threads: " + expected), lines.get(0));
        assertTrue(lines.get(2).contains("/" + expected + ", target="), lines.get(2));
    }

    @Test
    void entitiesCountsLooseEntitiesAndTopFiveTypes() {
        // 5 + 4 + 3 + 2 + 2 = 16 summoned plus the player make 17; the assertion fixes zombie,
        // skeleton and item as the top three and leaves the order of the two types at 2 open.
        final String report = play(launcher, 0, "summon minecraft:zombie 5", "summon minecraft:skeleton 4", "summon minecraft:item 3",
                "summon minecraft:experience_orb 2", "summon minecraft:cow 2", "/multicorecpu entities");
        assertTrue(report.contains("total=17, looseItemsOrXp=5, topTypes=minecraft:zombie=5, minecraft:skeleton=4, minecraft:item=3, "), report);
        // The player counts toward the total but must not appear among the type names.
        assertFalse(report.contains("minecraft:player"), report);
    }

    @Test
    void analysisRunsOnTheWorkerPoolEveryInterval() throws Exception {
        // 100 ticks leave room for at least one analysis interval; the expected count comes from
        // the level afterwards, so entities from other tests are included.
        play(launcher, 100, "summon minecraft:pig 7");
        final int entities = launcher.overworld.getAllEntities().size();
        await(() -> MultiCoreHelperForge.statusLines().get(3).startsWith("[MultiCore Helper] lastParallelResult=entities=" + entities + ","));
    }

    @Test
    void keyMShowsAndHidesTheF3LinesAndStrafingLeftDoesNot() {
        // Pressing A and then asking for the overlay must print nothing.
        assertEquals("", play(launcher, 0, "key a", "f3"));
        // The first M press turns the overlay on, giving two lines; the second turns it off again.
        final String shown = play(launcher, 0, "key m", "f3");
        assertTrue(shown.startsWith("MultiCore Helper SAFE | logical CPU="), shown);
        assertEquals(2, shown.lines().count(), shown);
        assertEquals("", play(launcher, 0, "key m", "f3"));
    }

    @Test
    void tntAwardsThePlayerWhoLitItOnce() {
        // A primed TNT with no owner; its fuse starts at 80 and is cut before the check, so the
        // 80th tick detonates it.
        launcher.overworld.addFreshEntity(new PrimedTnt(new EntityType(), launcher.overworld, 0, 64, 0, null));
        // The ownerless explosion must award no advancement.
        assertFalse(play(launcher, 80).contains("advancement"));
        // Both TNTs are lit by the player and detonate within these 80 ticks, yet the advancement
        // line must appear once.
        final String lit = play(launcher, 80, "summon minecraft:tnt", "summon minecraft:tnt");
        assertEquals(1, lit.lines().filter("Dev has made the advancement [Chain Reaction]"::equals).count(), lit);
    }
}
