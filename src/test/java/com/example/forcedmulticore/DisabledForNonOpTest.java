/*
 * Boots with the mod disabled in config and a command source at permission level 0, then checks
 * that no worker pool starts, that cleanup is refused while the entity report still works, and
 * that the update notice reaches chat exactly once.
 */
package com.example.forcedmulticore;

import static com.example.forcedmulticore.LauncherSupport.await;
import static com.example.forcedmulticore.LauncherSupport.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** enabled = false, and a local player without op (level 0). */
class DisabledForNonOpTest {
    @TempDir
    static Path gameDir;
    static Launcher launcher;

    @BeforeAll
    static void boot() throws Exception {
        // Launcher reads this when it builds its command source, so it must be set before boot;
        // the default there is 4.
        System.setProperty("launcher.permissionLevel", "0");
        launcher = LauncherSupport.boot(gameDir, "cpu.enabled = false");
    }

    @Test
    void disabledConfigStartsNoPool() {
        final List<String> lines = MultiCoreHelperForge.statusLines();
        assertTrue(lines.get(0).endsWith("detail: disabled in config"), lines.get(0));
        assertTrue(lines.get(2).startsWith("[MultiCore Helper] workerPool=not started,"), lines.get(2));
    }

    @Test
    void cleanupIsRefusedBelowGamemasterLevel() {
        // The entity report still runs at level 0 and counts the 2 items the refused cleanup left
        // alone.
        final String refused = play(launcher, 0, "summon minecraft:item 2", "/multicorecpu cleanup", "/multicorecpu entities");
        assertTrue(refused.contains("You may not use this command: multicorecpu cleanup"), refused);
        assertTrue(refused.contains("looseItemsOrXp=2,"), refused);
    }

    @Test
    void updateNoticeShowsOnceInChat() throws Exception {
        final StringBuilder chat = new StringBuilder();
        // The notice comes from a background check, so ticks are played one at a time until a chat
        // line shows; 20 more ticks must then add no second one, and the whole output must be
        // exactly that one notice.
        await(() -> chat.append(play(launcher, 1)).indexOf("[CHAT]") >= 0);
        chat.append(play(launcher, 20));
        assertEquals("[CHAT] MultiCore Helper update available: 1.0.0 -> 1.1.0 https://example.com/forge-26.3-1.1.0.jar",
                chat.toString().trim());
    }
}
