/*
 * Helpers shared by the mod tests: boot writes the common config into a fresh game directory and
 * points the update check at a local file before building the Launcher, play captures everything
 * printed while console lines run and ticks pass, and await polls a condition under a time limit.
 */
package com.example.forcedmulticore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraftforge.fml.Launcher;

/** Boots the mod through the launcher; surefire gives each test class its own JVM. */
final class LauncherSupport {
    private LauncherSupport() {
    }

    static Launcher boot(Path gameDir, String commonConfig) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/forcedmulticore-common.toml"), commonConfig);
        // Set before the Launcher is built so the mod sees it from the start; the path resolves
        // against the working directory.
        System.setProperty("forcedmulticore.updateUrl", Path.of("stubs/versions.json").toUri().toString());
        return new Launcher(gameDir);
    }

    /**
     * All lines run before any tick, so entities they summon already exist during those ticks.
     */
    static String play(Launcher launcher, int ticks, String... lines) {
        final PrintStream console = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so each println lands in the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            for (String line : lines) {
                launcher.run(line);
            }
            for (int tick = 0; tick < ticks; tick++) {
                launcher.tick();
            }
        } finally {
            // Restored in finally so a failing line leaves later output on the real console.
            System.setOut(console);
        }
        return printed.toString();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in nanoseconds; nanoTime does not jump with wall-clock changes, and the
        // condition is checked every 10 ms.
        final long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(10);
        }
    }
}
