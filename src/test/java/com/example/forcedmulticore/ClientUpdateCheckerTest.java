/*
 * Tests the update checker against a JSON version list served by an in-process HTTP server on the
 * loopback address, reached through the forcedmulticore.updateUrl system property. Each case
 * builds the list from version entries, starts the checker, waits for its background thread by
 * name, then reads poll. The expected result is one matching newer release, handed out a single
 * time, or null when nothing newer matches or no server answers.
 */
package com.example.forcedmulticore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/** The checker against a version list served on 127.0.0.1. */
class ClientUpdateCheckerTest {
    /**
     * Builds one list entry with a single game version, a single loader and one file whose URL
     * joins loader, game and number, so an assertion can spell out the expected download link.
     */
    private static String version(String number, String game, String loader) {
        return "{\"version_number\": \"" + number + "\", \"game_versions\": [\"" + game + "\"], \"loaders\": [\"" + loader
                + "\"], \"files\": [{\"url\": \"https://example.com/" + loader + "-" + game + "-" + number + ".jar\"}]}";
    }

    private static ClientUpdateChecker checked(String currentVersion, String versions) throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back when the URL is
        // built.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/versions", exchange -> {
            // The length passed counts chars while getBytes writes bytes, so the two agree only
            // while the list stays ASCII, as every list here is.
            exchange.sendResponseHeaders(200, versions.length());
            exchange.getResponseBody().write(versions.getBytes());
            exchange.close();
        });
        server.start();
        // Set before the checker starts; the test relies on the checker taking its URL from this
        // property.
        System.setProperty("forcedmulticore.updateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/versions");
        // With no list the server is stopped before the check runs, so the request cannot reach it
        // and the handler never sees the null.
        if (versions == null) server.stop(0);
        final ClientUpdateChecker checker = new ClientUpdateChecker(currentVersion, "26.3", "Forge");
        checker.start();
        // Joining each live thread with this name waits for the check to finish, so poll below
        // reads its final result.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MultiCoreHelper-UpdateChecker")) thread.join();
        }
        server.stop(0);
        return checker;
    }

    @Test
    void newerReleaseForThisLoaderAndGameIsGivenOnce() throws Exception {
        // The fabric 3.0.0 entry is newer but for another loader, so forge 1.10.0 is expected;
        // 1.10.0 counting as newer than 1.9.0 shows numeric comparison, since as text "1.10" sorts
        // below "1.9".
        final ClientUpdateChecker checker = checked("1.9.0",
                "[" + version("3.0.0", "26.3", "fabric") + ", " + version("1.10.0", "26.3", "forge") + "]");
        final ClientUpdateChecker.Result update = checker.poll();
        assertEquals("1.9.0 1.10.0 https://example.com/forge-26.3-1.10.0.jar",
                update.currentVersion + " " + update.latestVersion + " " + update.downloadUrl);
        // A second poll gives null: the update is handed out once.
        assertNull(checker.poll());
    }

    @Test
    void noNewerMatchOrNoAnswerGivesNothing() throws Exception {
        // Fabric 2.0.0 has the wrong loader, forge 2.0.0 the wrong game (26.2), and forge 1.0.0
        // only equals the current version, so none qualifies.
        assertNull(checked("1.0.0", "[" + version("2.0.0", "26.3", "fabric") + ", " + version("2.0.0", "26.2", "forge") + ", "
                + version("1.0.0", "26.3", "forge") + "]").poll());
        // With no server reachable, poll must give null rather than fail.
        assertNull(checked("1.0.0", null).poll());
    }
}
