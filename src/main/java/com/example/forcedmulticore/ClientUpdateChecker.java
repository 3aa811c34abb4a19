/*
 * Checks a release listing for a version of the mod newer than the running one, on one daemon
 * thread that only the first start() call launches. The thread downloads a JSON array, takes the
 * first entry that lists both this loader and this game version, and compares that entry's version
 * number with the current one. When it is newer, the thread stores a Result with both versions and
 * a download URL. The caller gets that Result from poll() at most once. Any failure, including a
 * malformed response, is logged at debug level and leaves no Result.
 */
package com.example.forcedmulticore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Looks once, in the background, for a newer release of the mod for this game version and loader. */
final class ClientUpdateChecker {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String DEFAULT_UPDATE_URL = "https://api.modrinth.com/v2/project/forced-multicore-cpu/version";
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final String currentVersion;
    private final String gameVersion;
    private final String loader;
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Written by the background thread and cleared by poll() on the caller's thread, so the atomic
     * reference is what the two threads share.
     */
    private final AtomicReference<Result> result = new AtomicReference<>();

    ClientUpdateChecker(String currentVersion, String gameVersion, String loader) {
        this.currentVersion = currentVersion;
        this.gameVersion = gameVersion;
        // Lower-cased with Locale.ROOT so the default locale cannot change the letters that
        // findLatest matches against.
        this.loader = loader.toLowerCase(Locale.ROOT);
    }

    void start() {
        // Only the first call wins the compare-and-set, and later calls return without starting a
        // second thread; daemon status lets the JVM exit while a request is still pending.
        if (!started.compareAndSet(false, true)) return;
        final Thread thread = new Thread(this::check, "MultiCoreHelper-UpdateChecker");
        thread.setDaemon(true);
        thread.start();
    }

    /** The update found, once; null before the check ends, after it was returned, or when there is none. */
    Result poll() {
        return result.getAndSet(null);
    }

    private void check() {
        // When the forcedmulticore.updateUrl system property is set, it replaces the default
        // endpoint.
        final String url = System.getProperty("forcedmulticore.updateUrl", DEFAULT_UPDATE_URL);
        // Try-with-resources closes the reader whether parsing succeeds or throws.
        try (Reader reader = new InputStreamReader(URI.create(url).toURL().openStream(), StandardCharsets.UTF_8)) {
            final JsonObject latest = findLatest(JsonParser.parseReader(reader).getAsJsonArray());
            // With no matching entry, the current version is used, so isNewer returns false and
            // latest, which is null then, is never dereferenced.
            final String latestVersion = latest == null ? currentVersion : latest.get("version_number").getAsString();
            if (isNewer(latestVersion, currentVersion)) {
                // The download link is the url of the first element of files; a missing or empty
                // files array throws here, and the catch below turns that into a debug log.
                result.set(new Result(currentVersion, latestVersion,
                        latest.getAsJsonArray("files").get(0).getAsJsonObject().get("url").getAsString()));
            } else {
                LOGGER.debug("[MultiCore Helper] No {} {} release newer than {} at {}", loader, gameVersion, currentVersion, url);
            }
        } catch (Exception e) {
            LOGGER.debug("[MultiCore Helper] Update check failed at {}: {}", url, e.toString());
        }
    }

    /** The first (newest) entry listed for this loader and game version. */
    private JsonObject findLatest(JsonArray versions) {
        for (JsonElement element : versions) {
            final JsonObject version = element.getAsJsonObject();
            // Both tests compare by JsonElement equality, so the loader and game version must
            // appear exactly as given.
            if (version.getAsJsonArray("loaders").contains(new JsonPrimitive(loader))
                    && version.getAsJsonArray("game_versions").contains(new JsonPrimitive(gameVersion))) {
                return version;
            }
        }
        return null;
    }

    /** Compares the versions number by number, a missing number counting as 0. */
    private static boolean isNewer(String candidate, String current) {
        final int[] candidateParts = numbers(candidate);
        final int[] currentParts = numbers(current);
        final int length = Math.max(candidateParts.length, currentParts.length);
        // Both arrays are padded with zeros to the same length, then compared element by element:
        // "1.2" against "1.2.0" is [1,2,0] against [1,2,0], which is not newer, while "1.10"
        // against "1.9" compares 10 with 9 and is newer.
        return Arrays.compare(Arrays.copyOf(candidateParts, length), Arrays.copyOf(currentParts, length)) > 0;
    }

    /**
     * Each run of digits becomes one int, so "1.20.1-beta2" gives [1, 20, 1, 2]; a run too large
     * for an int makes parseInt throw, and check() catches that.
     */
    private static int[] numbers(String version) {
        return NUMBER.matcher(version).results().mapToInt(match -> Integer.parseInt(match.group())).toArray();
    }

    static final class Result {
        final String currentVersion;
        final String latestVersion;
        final String downloadUrl;

        private Result(String currentVersion, String latestVersion, String downloadUrl) {
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.downloadUrl = downloadUrl;
        }
    }
}
