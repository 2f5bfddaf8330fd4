/*
 * Finds newer releases of the server's enabled plugins on Modrinth and Hangar and downloads them
 * into the update folder so they load on the next restart. check runs discovery on a one-off
 * daemon thread and publishes the results to a volatile cache. It then reports back on the main
 * thread through the Bukkit scheduler and, when automatic updates are configured, queues stage.
 * stage snapshots that cache and downloads each candidate on another worker thread. An
 * AtomicBoolean busy flag shared by both keeps a second check or stage from starting while one
 * holds it. Every choice between releases rests on compareVersions, which compares leading dotted
 * numbers first and suffixes second.
 */
package dev.autoupdate.restart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class UpdateService {
    /**
     * One downloadable release for an installed plugin: installed is the plugin.yml version,
     * latest the release's version string, url and filename say where to fetch it and what to call
     * it, and provider is "Modrinth" or "Hangar" for log lines.
     */
    record Candidate(
        Plugin plugin,
        String installed,
        String latest,
        String url,
        String filename,
        String provider
    ) {}

    /**
     * Takes the first dotted version out of the server's version string, optionally after "MC: "
     * or "minecraft: ", so "1.20.4" yields group 1 "1.20.4".
     */
    private static final Pattern MC = Pattern.compile("(?:MC: |minecraft: )?(\\d+\\.\\d+(?:\\.\\d+)?)");
    /** Platform labels only (e.g. 3.3.0 bukkit). Never prefixed names like “Fallout 3.3.0”. */
    private static final Pattern PLATFORM_LABEL =
        Pattern.compile("(?i)^v?(\\d+(?:\\.\\d+){0,3})(?:[\\s._-]*(?:bukkit|spigot|paper)(?:[\\s._-].*)?)?$");

    private final AutoUpdateRestartPlugin plugin;
    /**
     * Claimed by compareAndSet on the calling thread, and cleared by the worker when it ends or by
     * stop.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Volatile so the main thread sees the list a check worker publishes; it is replaced as a
     * whole with an immutable copy and never changed in place.
     */
    private volatile List<Candidate> cache = List.of();
    /**
     * Guarded by this object's monitor; null whenever no startup check is pending.
     */
    private BukkitTask delayedStartupCheck;

    UpdateService(AutoUpdateRestartPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the last published result, which is the empty list until a check has finished.
     */
    List<Candidate> cached() {
        return cache;
    }

    /**
     * Falls back to the raw server string when no dotted number is found.
     */
    String minecraftVersion() {
        Matcher m = MC.matcher(Bukkit.getMinecraftVersion());
        return m.find() ? m.group(1) : Bukkit.getMinecraftVersion();
    }

    /**
     * Cancelling first means repeated calls leave exactly one pending task; delayTicks is in
     * server ticks.
     */
    synchronized void scheduleStartupCheck(long delayTicks) {
        cancelDelayedStartupCheck();
        delayedStartupCheck = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The field is cleared under the lock before checking, so a later cancel does not act
            // on a task that has already fired.
            synchronized (this) {
                delayedStartupCheck = null;
            }
            // A null sender sends no chat replies; results still reach the log and announce.
            check(false, null);
        }, delayTicks);
    }

    synchronized void stop() {
        cancelDelayedStartupCheck();
        busy.set(false);
    }

    /**
     * Callers must hold the monitor; both callers are synchronized.
     */
    private void cancelDelayedStartupCheck() {
        if (delayedStartupCheck != null) {
            delayedStartupCheck.cancel();
            delayedStartupCheck = null;
        }
    }

    @SuppressWarnings("UseSpecificCatch")
    void check(boolean tellSender, CommandSender sender) {
        // The atomic claim means a check racing with another check or a stage returns here without
        // starting a thread.
        if (!busy.compareAndSet(false, true)) {
            tell(sender, "§e[Updater] A check is already running.");
            return;
        }
        tell(sender, "§e[Updater] Checking compatible releases in the background...");

        // A fresh single-thread executor per check; the daemon flag keeps it from holding the JVM
        // open, and the finally block shuts it down after its one task.
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AutoUpdateRestart-check");
            t.setDaemon(true);
            return t;
        });
        worker.execute(() -> {
            try {
                List<Candidate> found = discover();

                // Published before the main-thread task is queued, so a stage queued from it reads
                // this list.
                cache = List.copyOf(found);

                // Messaging, config reads and further scheduling are moved back onto the server
                // thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    tell(sender, "§a[Updater] Check complete: " + found.size() + " compatible update(s) found.");

                    if (!found.isEmpty()) {
                        plugin.announce("&e[Updater] &a" + found.size()
                            + " compatible plugin update(s) found. &7Use /updater status.");

                        if (plugin.getConfig().getBoolean("updates.automatic", false)) {
                            // stage claims busy itself; if the flag is still held it returns
                            // without downloading, and with a null sender it says nothing.
                            Bukkit.getScheduler().runTaskLater(plugin, () -> stage(null), 1L);
                        }
                    } else {
                        plugin.getLogger().info("No compatible plugin updates found; update checker is now idle "
                            + "(no repeating task is scheduled).");
                    }
                });
            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                plugin.getLogger().warning("Update check failed: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () ->
                    tell(sender, "§c[Updater] Check failed; see console for details."));
            } finally {
                // Runs on success and failure alike, so a failed check never leaves the flag
                // claimed.
                busy.set(false);
                worker.shutdown();
            }
        });
    }

    @SuppressWarnings("UseSpecificCatch")
    void stage(CommandSender sender) {
        // A snapshot: a check that finishes during this run does not change which candidates are
        // downloaded.
        List<Candidate> targets = cache;
        // Tested before claiming busy, so this early return has no flag to release.
        if (targets.isEmpty()) {
            tell(sender, "§e[Updater] No cached updates. Run /updater check first.");
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            tell(sender, "§e[Updater] An operation is already running.");
            return;
        }
        tell(sender, "§e[Updater] Downloading " + targets.size() + " update(s) for next restart...");

        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AutoUpdateRestart-download");
            t.setDaemon(true);
            return t;
        });
        worker.execute(() -> {
            int count = 0;
            // Each download is independent: a failure is logged and the loop moves on, and count
            // only counts successes.
            for (Candidate c : targets) {
                try {
                    download(c);
                    count++;
                } catch (Exception e) {
                    plugin.getLogger().warning("Update staging failed: " + e.getMessage());
                }
            }
            // An effectively final copy so the main-thread lambda can capture it.
            int staged = count;
            Bukkit.getScheduler().runTask(plugin, () -> {
                    tell(sender, staged > 0
                        ? "§a[Updater] Staged " + staged + " update(s) in plugins/update for the next restart."
                        : "§c[Updater] No updates were staged; see console.");
                    if (staged > 0) {
                        plugin.announce("&e[Updater] &a" + staged + " update(s) staged for next restart.");
                    }
                });
            // The flag is released once the report is queued, not after it has run.
            busy.set(false);
            worker.shutdown();
        });
    }

    /**
     * For each enabled plugin other than this one, both providers are asked. An exception from
     * either is logged at fine level and treated as no result, so one provider failing does not
     * drop the other's release.
     */
    private List<Candidate> discover() {
        String mc = minecraftVersion();
        String loader = serverLoader();
        plugin.getLogger().info("Checking updates for " + loader + " / Minecraft " + mc + ".");
        // One client serves every API call in this pass.
        HttpClient http = client();
        List<Candidate> results = new ArrayList<>();

        for (Plugin installed : Bukkit.getPluginManager().getPlugins()) {
            if (installed == plugin || !installed.isEnabled()) {
                continue;
            }
            Candidate modrinth = null;
            Candidate hangar = null;
            try {
                modrinth = modrinth(http, installed, mc);
            } catch (Exception e) {
                plugin.getLogger().fine("Modrinth check skipped for "
                    + installed.getName() + ": " + e.getMessage());
            }
            try {
                hangar = hangar(http, installed, mc);
            } catch (Exception e) {
                plugin.getLogger().fine("Hangar check skipped for "
                    + installed.getName() + ": " + e.getMessage());
            }

            // Example: Modrinth "2.1.0" against Hangar "2.0.5" gives Modrinth; a tie, where
            // compareVersions returns 0, also goes to Modrinth; a null Modrinth result gives
            // Hangar's, which may itself be null.
            Candidate candidate = modrinth == null ? hangar
                : hangar == null || compareVersions(modrinth.latest, hangar.latest) >= 0
                ? modrinth
                : hangar;
            // Strictly newer only, so a release "2.3.0bukkit" against an installed "2.3.0"
            // compares equal and is not offered.
            if (candidate != null && newer(candidate.latest, candidate.installed)) {
                results.add(candidate);
            }
        }
        return results;
    }

    /**
     * The project id comes from a website link with /plugin/ or /project/, else from the first of
     * up to 20 name-search hits that passes matchesPluginProject. From that project's versions,
     * the highest release that fits the server version and a Bukkit-family loader is returned, or
     * null.
     */
    private Candidate modrinth(HttpClient http, Plugin p, String mc) throws Exception {
        String api = plugin.getConfig().getString("updates.modrinth-api", "https://api.modrinth.com/v2");
        String project = projectFrom(p.getDescription().getWebsite(), "modrinth.com/plugin/");
        if (project == null) {
            project = projectFrom(p.getDescription().getWebsite(), "modrinth.com/project/");
        }
        if (project == null) {
            String q = URLEncoder.encode(p.getName(), StandardCharsets.UTF_8);
            JsonArray hits = get(http, api + "/search?query=" + q  + "&limit=20")
                .getAsJsonObject().getAsJsonArray("hits");

            for (JsonElement hit : hits) {
                JsonObject result = hit.getAsJsonObject();
                if (matchesPluginProject(result, p.getName())) {
                    project = str(result, "project_id");
                    break;
                }
            }
        }
        if (project == null) {
            return null;
        }

        JsonArray versions = get(http, api + "/project/" + project + "/version")
            .getAsJsonArray();
        Candidate best = null;
        for (JsonElement el : versions) {
            JsonObject v = el.getAsJsonObject();
            // Beta and alpha builds, and versions without a version_type, are skipped.
            if (!"release".equals(str(v, "version_type"))) {
                continue;
            }
            if (!matches(v.getAsJsonArray("game_versions"), mc) || !loaderMatches(v.getAsJsonArray("loaders"))) {
                continue;
            }
            JsonObject file = primaryFile(v.getAsJsonArray("files"));
            if (file == null) {
                continue;
            }

            Candidate candidate = new Candidate(p, p.getDescription().getVersion(), str(v, "version_number"),
                str(file, "url"), str(file, "filename"), "Modrinth");
            // A strict comparison, so among equal versions the first one listed is kept.
            if (best == null || compareVersions(candidate.latest, best.latest) > 0) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Only plugins whose website points at hangar.papermc.io are looked up here; there is no
     * search fallback.
     */
    private Candidate hangar(HttpClient http, Plugin p, String mc) throws Exception {
        String website = p.getDescription().getWebsite();
        if (website == null || !website.contains("hangar.papermc.io/")) {
            return null;
        }
        String slug = hangarSlug(website);
        if (slug == null) {
            return null;
        }
        String api = plugin.getConfig().getString("updates.hangar-api", "https://hangar.papermc.io/api/v1");

        JsonElement response = get(http,
            api + "/projects/" + URLEncoder.encode(slug, StandardCharsets.UTF_8)
            + "/versions?limit=100");
        // Accepts either a bare array or an object holding the array under "result".
        JsonArray versions = response.isJsonArray() ? response.getAsJsonArray()
            : response.getAsJsonObject().getAsJsonArray("result");
        Candidate best = null;

        for (JsonElement el : versions) {
            JsonObject v = el.getAsJsonObject();
            String version = str(v, "name");
            // A version needs a name, a release channel and a platformDependencies object to be
            // considered.
            if (version == null || !isHangarRelease(v) || !v.has("platformDependencies")
                    || !v.get("platformDependencies").isJsonObject()) {
                continue;
            }

            JsonObject platforms = v.getAsJsonObject("platformDependencies");
            String platform = hangarPlatform(platforms);
            if (platform == null || !hangarMatches(platforms.get(platform), mc)) {
                continue;
            }

            // For example, slug MyPlugin, version 1.2.0 and platform PAPER give
            // ".../projects/MyPlugin/versions/1.2.0/PAPER/download".
            String url = api + "/projects/"
                + URLEncoder.encode(slug, StandardCharsets.UTF_8)
                + "/versions/"
                + URLEncoder.encode(version, StandardCharsets.UTF_8)
                + "/" + platform + "/download";
            // Hangar gives no filename here, so one is built as slug-version.jar.
            Candidate candidate = new Candidate(p, p.getDescription().getVersion(), version, url,
                slug + "-" + version + ".jar", "Hangar");
            if (best == null || compareVersions(candidate.latest, best.latest) > 0) {
                best = candidate;
            }
        }
        return best;
    }

    private void download(Candidate c) throws Exception {
        // The folder named update beside this plugin's data folder, which the messages call
        // plugins/update.
        Path update = plugin.getDataFolder().toPath().getParent().resolve("update");
        Files.createDirectories(update);
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore: "My Plugin (1).jar" becomes "My_Plugin__1_.jar".
        String safe = c.filename().replaceAll("[^A-Za-z0-9._-]", "_");
        Path destination = update.resolve(safe);
        // The body lands in a .part file first, so a half-written download never carries the final
        // name.
        Path temp = update.resolve(safe + ".part");
        HttpRequest request = HttpRequest.newBuilder(URI.create(c.url()))
            .timeout(Duration.ofSeconds(plugin.getConfig().getLong("updates.read-timeout-seconds", 45L)))
            .header("User-Agent", "AutoUpdateRestart/1.0")
            .GET()
            .build();
        HttpResponse<Path> response = client().send(request, HttpResponse.BodyHandlers.ofFile(temp));
        // A non-2xx status or a body under 100 bytes counts as failure; the message names the
        // status even when size was the cause.
        if (response.statusCode() < 200 || response.statusCode() >= 300 || Files.size(temp) < 100L) {
            Files.deleteIfExists(temp);
            throw new IOException(c.plugin().getName() + " download returned HTTP " + response.statusCode());
        }
        // Same-directory move that replaces any earlier file of that name; if the filesystem
        // cannot move atomically, the exception reaches stage's catch.
        Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
        plugin.getLogger().info("Staged " + c.plugin().getName() + " " + c.latest() + " from " + c.provider());
    }

    /**
     * A new client each call, with the configured connect timeout and redirects followed except
     * from https to http.
     */
    private HttpClient client() {
        return HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(plugin.getConfig().getLong("updates.connect-timeout-seconds", 10L)))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    /**
     * Any status other than exactly 200 throws; a body that is not JSON makes the parser throw,
     * and callers treat both as no result.
     */
    private JsonElement get(HttpClient c, String url) throws Exception {
        HttpResponse<String> r = c.send(
            HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", "AutoUpdateRestart/1.0 (server plugin)")
                .timeout(Duration.ofSeconds(plugin.getConfig().getLong("updates.read-timeout-seconds", 45L)))
                .GET().build(),
            HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) {
            throw new IOException("HTTP " + r.statusCode());
        }
        return JsonParser.parseString(r.body());
    }

    /**
     * With fallback on (the default), same major.minor counts: for server "1.20.4", "1.20.1"
     * matches through the prefix "1.20.", but a bare "1.20" does not.
     */
    private boolean matches(JsonArray versions, String mc) {
        for (JsonElement e : versions) {
            String v = e.getAsString();
            if (v.equals(mc) || plugin.getConfig().getBoolean("updates.allow-minor-version-fallback", true)
                    && v.startsWith(firstTwo(mc) + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names must match exactly in lower case, as Modrinth lists them.
     */
    private boolean loaderMatches(JsonArray loaders) {
        for (JsonElement e : loaders) {
            String l = e.getAsString();
            if (l.equals("paper") || l.equals("spigot") || l.equals("bukkit")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry may itself be a comma-separated list, which is split and tested piece by piece.
     */
    private boolean hangarMatches(JsonElement dependencies, String mc) {
        if (dependencies == null || dependencies.isJsonNull()) {
            return false;
        }
        for (JsonElement item : dependencies.getAsJsonArray()) {
            for (String declared : item.getAsString().split(",\\s*")) {
                if (minecraftRangeMatches(declared.trim(), mc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Examples for server 1.20.6: "1.20.x" matches by prefix "1.20."; "1.20-1.20.4" fails because
     * 1.20.6 is above the upper end; a plain "1.20.1" matches only through the minor-version
     * fallback.
     */
    private boolean minecraftRangeMatches(String declared, String mc) {
        if (declared.equals(mc)) {
            return true;
        }
        if (declared.endsWith(".x")) {
            return mc.startsWith(declared.substring(0, declared.length() - 1));
        }
        if (declared.contains("-")) {
            String[] range = declared.split("-", 2);
            return compareNumericVersions(mc, range[0]) >= 0 && compareNumericVersions(mc, range[1]) <= 0;
        }
        return plugin.getConfig().getBoolean("updates.allow-minor-version-fallback", true)
            && mc.startsWith(firstTwo(declared) + ".");
    }

    /**
     * Uses the upper-case loader name, such as "PAPER"; only a Bukkit server falls back to the
     * SPIGOT key.
     */
    private String hangarPlatform(JsonObject platforms) {
        String wanted = serverLoader().toUpperCase(Locale.ROOT);
        if (platforms.has(wanted)) {
            return wanted;
        }
        return wanted.equals("BUKKIT") && platforms.has("SPIGOT") ? "SPIGOT" : null;
    }

    /**
     * A version with no channel object is treated as a release.
     */
    private static boolean isHangarRelease(JsonObject version) {
        return !version.has("channel") || !version.get("channel").isJsonObject()
            || "release".equalsIgnoreCase(str(version.getAsJsonObject("channel"), "name"));
    }

    /**
     * Drops the host, splits on / ? and #, and walks back to the last usable segment:
     * ".../Author/MyPlugin/versions" gives "MyPlugin".
     */
    private static String hangarSlug(String website) {
        String[] parts = website.replaceFirst("https?://hangar\\.papermc\\.io/", "").split("[/?#]");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].isBlank() && !parts[i].equalsIgnoreCase("versions")
                    && !parts[i].equalsIgnoreCase("project")) {
                return parts[i];
            }
        }
        return null;
    }

    /**
     * "paper" is tested first, so a name containing both paper and spigot gives Paper.
     */
    private String serverLoader() {
        String n = Bukkit.getName().toLowerCase(Locale.ROOT);
        return n.contains("paper") ? "Paper" : n.contains("spigot") ? "Spigot" : "Bukkit";
    }

    /**
     * The first file flagged primary wins; otherwise the first file, or null when the list is
     * empty.
     */
    private static JsonObject primaryFile(JsonArray files) {
        for (JsonElement e : files) {
            if (e.getAsJsonObject().has("primary") && e.getAsJsonObject().get("primary").getAsBoolean()) {
                return e.getAsJsonObject();
            }
        }
        return files.isEmpty() ? null : files.get(0).getAsJsonObject();
    }

    /**
     * Returns the text after the marker up to the next / ? or #: ".../plugin/foo/versions" gives
     * "foo".
     */
    private static String projectFrom(String website, String marker) {
        if (website == null || !website.contains(marker)) {
            return null;
        }
        String tail = website.substring(website.indexOf(marker) + marker.length());
        return tail.split("[/?#]")[0];
    }

    /**
     * Conservative project matching: a search result only matches when its title or slug equals
     * the installed plugin's name (ignoring case and punctuation) and it is a Bukkit-family project.
     */
    private static boolean matchesPluginProject(JsonObject result, String installedName) {
        String title = str(result, "title");
        String slug = str(result, "slug");
        if (!normaliseProjectName(installedName).equals(normaliseProjectName(title))
                && !normaliseProjectName(installedName).equals(normaliseProjectName(slug))) {
            return false;
        }
        return isBukkitFamilyProject(result);
    }

    /**
     * Accepts a hit whose project_type is "plugin", whose all_project_types lists "plugin", or
     * whose categories name a Bukkit-family loader.
     */
    private static boolean isBukkitFamilyProject(JsonObject result) {
        if ("plugin".equalsIgnoreCase(str(result, "project_type"))) {
            return true;
        }
        if (result.has("all_project_types") && result.get("all_project_types").isJsonArray()) {
            for (JsonElement type : result.getAsJsonArray("all_project_types")) {
                if ("plugin".equalsIgnoreCase(type.getAsString())) {
                    return true;
                }
            }
        }
        if (result.has("categories") && result.get("categories").isJsonArray()) {
            for (JsonElement category : result.getAsJsonArray("categories")) {
                if (isBukkitFamilyLoader(category.getAsString())) {
                    return true;
                }
            }
        }
        // Results without project_type are accepted; the chosen version's loaders are still
        // checked for a Bukkit-family loader before downloading.
        return !result.has("project_type");
    }

    private static boolean isBukkitFamilyLoader(String value) {
        return value.equalsIgnoreCase("paper")
            || value.equalsIgnoreCase("spigot")
            || value.equalsIgnoreCase("bukkit");
    }

    /**
     * Keeps only ASCII letters and digits in lower case, so "My_Plugin" and "my-plugin" both
     * become "myplugin".
     */
    private static String normaliseProjectName(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null for a missing key or JSON null; getAsString throws on an object or array value.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /**
     * "1.20.4" gives "1.20"; a version with fewer than two parts is returned unchanged.
     */
    private static String firstTwo(String v) {
        String[] p = v.split("\\.");
        return p.length >= 2 ? p[0] + "." + p[1] : v;
    }

    private static boolean newer(String latest, String installed) {
        return compareVersions(latest, installed) > 0;
    }

    /**
     * Compares dotted Bukkit/Modrinth versions. Suffix-only rebuilds such as
     * "2.3.0" and "2.3.0bukkit" are treated as the same release, so the
     * staging step does not repeatedly download a different-named duplicate.
     * Marketing labels such as "Fallout 3.3.0" are not numeric release versions;
     * they never compare newer than a real plugin.yml version.
     */
    private static int compareVersions(String left, String right) {
        // A platform label such as "3.3.0 bukkit" reduces to "3.3.0"; anything else is only
        // trimmed.
        String cleanLeft = Optional.ofNullable(stripPlatformLabel(left)).orElse(left.trim());
        String cleanRight = Optional.ofNullable(stripPlatformLabel(right)).orElse(right.trim());
        Matcher leftNumber = Pattern.compile("(?i)^v?(\\d+(?:\\.\\d+)*)").matcher(cleanLeft);
        Matcher rightNumber = Pattern.compile("(?i)^v?(\\d+(?:\\.\\d+)*)").matcher(cleanRight);
        // When either side has no leading number, the result is 0, so newer returns false.
        if (leftNumber.find() && rightNumber.find()) {
            int numeric = compareNumericVersions(leftNumber.group(1), rightNumber.group(1));
            if (numeric != 0) {
                return numeric;
            }

            // Separators after the number are dropped, so "2.3.0-rc1" leaves suffix "rc1".
            String leftSuffix = cleanLeft.substring(leftNumber.end()).replaceFirst("^[._ -]+", "");
            String rightSuffix = cleanRight.substring(rightNumber.end()).replaceFirst("^[._ -]+", "");
            if (leftSuffix.equalsIgnoreCase(rightSuffix)) {
                return 0;
            }
            // A bare version ranks above any suffixed one: "2.3.0" beats "2.3.0-rc1".
            if (leftSuffix.isEmpty()) {
                return 1;
            }
            if (rightSuffix.isEmpty()) {
                return -1;
            }
            // Both carry a suffix: order them alphabetically, ignoring case.
            return leftSuffix.compareToIgnoreCase(rightSuffix);
        }
        return 0;
    }

    /**
     * Missing parts count as 0, so "1.20" equals "1.20.0"; each part goes through number.
     */
    private static int compareNumericVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /** Returns a bare numeric version, or {@code null} when the label is not a version alone. */
    private static String stripPlatformLabel(String version) {
        Matcher match = PLATFORM_LABEL.matcher(version.trim());
        return match.matches() ? match.group(1) : null;
    }

    /**
     * Digits before the first non-digit are kept: "4-SNAPSHOT" gives 4, while "rc1" or a value too
     * big for an int gives 0.
     */
    private static int number(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A null sender, as in automatic and startup runs, is silently skipped.
     */
    private static void tell(CommandSender sender, String message) {
        if (sender != null) {
            sender.sendMessage(message);
        }
    }
}
