package dev.autoupdate.restart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ReleaseServer;
import standin.StandInServer;

/** Each job through the stand-in server loading the packaged plugin from plugins/, as a server admin runs it. */
final class AutoUpdateRestartPluginTest {
    /**
     * Each entry is split on spaces by start into name, version and optional website, which go
     * into that fake jar's plugin.yml.
     */
    private static final String ALPHA = "Alpha 1.0 https://modrinth.com/plugin/alpha";
    private static final String DELTA = "Delta 2.3.0 https://modrinth.com/project/delta";
    private static final String EPSILON = "Epsilon 1.5.0-SNAPSHOT https://modrinth.com/plugin/epsilon";
    private static final String ZETA = "Zeta 1.0 https://hangar.papermc.io/Someone/Zeta";

    @TempDir
    Path dir;
    private final List<String> console = new CopyOnWriteArrayList<>();
    private ReleaseServer releases;
    private StandInServer server;

    /** Starts the release stand-in, then a server with the plugin and plugin.yml-only jars "Name version website". */
    private void start(String serverName, String settings, String... installed) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("releases"));
        Files.copy(getClass().getResourceAsStream("/catalog.json"), folder.resolve("catalog.json"));
        for (String file : List.of("Alpha 2.1.0.jar", "zeta.jar", "epsilon.jar")) {
            Files.write(folder.resolve(file), new byte[200]);
        }
        // Port 0 lets the system pick a free port, which is read back through releases.port() for
        // the config.
        releases = new ReleaseServer(folder, 0);
        Path plugins = Files.createDirectories(dir.resolve("server/plugins"));
        // The plugin.jar system property names the built plugin; the fixed file name also fixes
        // its place in the server's sorted load order.
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("AutoUpdateRestart.jar"));
        for (String plugin : installed) {
            String[] p = plugin.split(" ");
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve(p[0] + ".jar")))) {
                jar.putNextEntry(new JarEntry("plugin.yml"));
                jar.write(("name: " + p[0] + "\nversion: " + p[1] + "\nwebsite: " + (p.length > 2 ? p[2] : ""))
                    .getBytes(StandardCharsets.UTF_8));
            }
        }
        // With settings null no config.yml is written, so saveDefaultConfig copies the jar's own;
        // settings may hold several lines, each after the first indented by two spaces to stay
        // under updates.
        if (settings != null) {
            String api = "http://127.0.0.1:" + releases.port();
            Files.writeString(Files.createDirectories(plugins.resolve("AutoUpdateRestart")).resolve("config.yml"),
                "updates:\n  modrinth-api: " + api + "/v2\n  hangar-api: " + api + "/api/v1\n  " + settings + "\n");
        }
        // serverName is what Bukkit.getName reports, Paper or CraftBukkit, and the Minecraft
        // version is fixed at 1.21.4 for every test.
        server = new StandInServer(dir.resolve("server").toFile(), serverName, "1.21.4", console::add);
        server.start();
    }

    /** Types the lines on the console, all in one tick of the main thread. */
    private void type(String... lines) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Running on the scheduler puts dispatch on the server thread, and running all lines in
        // one task keeps their output in order.
        Bukkit.getScheduler().runTask(null, () -> {
            for (String line : lines) {
                server.dispatch(line);
            }
            done.complete(null);
        });
        // A tick that does not come within 5 seconds throws TimeoutException and fails the test.
        done.get(5, TimeUnit.SECONDS);
    }

    private void await(String message) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 seconds, before the assertion reports the
        // whole console.
        for (int i = 0; i < 200 && !console.contains(message); i++) {
            Thread.sleep(50L);
        }
        assertTrue(console.contains(message), () -> message + " not in " + console);
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        releases.stop();
    }

    @Test
    void enableWritesDefaultConfigAndRegistersUpdater() throws Exception {
        start("Paper", null);
        // The source config.yml is read relative to the working directory, so this test expects to
        // run from the project root.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
            Files.readString(dir.resolve("server/plugins/AutoUpdateRestart/config.yml")));
        type("updater", "updater foo");
        // Both a missing and an unknown subcommand make onCommand return false, so each typed line
        // yields one usage message.
        assertEquals(List.of("/updater <check|status|stage>", "/updater <check|status|stage>"), console);
    }

    @Test
    void statusAndStageWithNothingCached() throws Exception {
        start("Paper", "automatic: false");
        // Both commands run in one tick, so their three messages arrive in order and can be
        // compared at once without await.
        type("updater status", "updater stage");
        assertEquals(List.of("§e[Updater] Minecraft 1.21.4.", "§7[Updater] No updates cached.",
            "§e[Updater] No cached updates. Run /updater check first."), console);
    }

    @Test
    void disableBeforeTheDelayCancelsTheStartupCheck() throws Exception {
        start("Paper", "startup-delay-seconds: 1", ALPHA);
        // Plugins load in file order: Alpha.jar, then AutoUpdateRestart.jar.
        ((JavaPlugin) Bukkit.getPluginManager().getPlugins()[1]).setEnabled(false);
        // Two seconds is past the one-second startup delay, so an empty console shows no check ran
        // after the plugin was disabled.
        Thread.sleep(2000L);
        assertEquals(List.of(), console);
    }

    @Test
    void startupCheckAnnouncesAndStagesWhenAutomatic() throws Exception {
        long started = System.nanoTime();
        start("Paper", "startup-delay-seconds: 1\n  automatic: true", EPSILON);
        await("§e[Updater] §a1 compatible plugin update(s) found. §7Use /updater status.");
        // 1_000_000_000 ns is the one-second startup delay; timing from before start shows the
        // check waited for it.
        assertTrue(System.nanoTime() - started >= 1_000_000_000L, "checked before the delay");
        await("§e[Updater] §a1 update(s) staged for next restart.");
        assertEquals(200L, Files.size(dir.resolve("server/plugins/update/epsilon.jar")));
    }

    @Test
    void checkTellsTheCountAndRefusesASecondCheck() throws Exception {
        start("Paper", "automatic: false", DELTA);
        // Both checks run in one tick, so the second arrives while the first is still running; the
        // refusal is expected as the second console line.
        type("updater check", "updater check");
        await("§a[Updater] Check complete: 0 compatible update(s) found.");
        assertEquals("§e[Updater] A check is already running.", console.get(1));
    }

    @Test
    void failedCheckTellsTheSender() throws Exception {
        // A connect timeout of 0 is the setting this test relies on to make the check fail.
        start("Paper", "connect-timeout-seconds: 0", DELTA);
        type("updater check");
        await("§c[Updater] Check failed; see console for details.");
    }

    @Test
    void stageDownloadsIntoPluginsUpdateAndReportsAFailedDownload() throws Exception {
        start("Paper", "automatic: false", ALPHA, ZETA);
        type("updater check");
        await("§a[Updater] Check complete: 2 compatible update(s) found.");
        type("updater stage");
        await("§a[Updater] Staged 2 update(s) in plugins/update for the next restart.");
        try (var staged = Files.list(dir.resolve("server/plugins/update"))) {
            // Sorted so the assertion does not depend on the order of the downloads.
            assertEquals(List.of("Alpha_2.1.0.jar", "Zeta-1.1.0.jar"),
                staged.map(path -> path.getFileName().toString()).sorted().toList());
        }
        Files.delete(dir.resolve("releases/Alpha 2.1.0.jar"));
        type("updater stage");
        await("§a[Updater] Staged 1 update(s) in plugins/update for the next restart.");
        Files.delete(dir.resolve("releases/zeta.jar"));
        type("updater stage");
        await("§c[Updater] No updates were staged; see console.");
    }

    @Test
    void checkFollowsTheVersionMatchingAndFilterRules() throws Exception {
        start("Paper", "automatic: false", ALPHA, "BetaTools 1.0", "Gamma 1.0", DELTA, EPSILON, ZETA,
            "Theta 1.0 https://hangar.papermc.io/Someone/Theta", "Eta 1.0 https://hangar.papermc.io/Someone/Eta");
        type("updater check");
        await("§e[Updater] §a6 compatible plugin update(s) found. §7Use /updater status.");
        // Clearing after the check leaves only the status lines for the exact-list comparison.
        console.clear();
        type("updater status");
        assertEquals(List.of("§e[Updater] Minecraft 1.21.4.",
            "§7- Alpha: 1.0 → 2.1.0 (Modrinth)",
            "§7- BetaTools: 1.0 → 1.2 (Modrinth)",
            "§7- Epsilon: 1.5.0-SNAPSHOT → 1.5.0 (Modrinth)",
            "§7- Eta: 1.0 → 2.1 (Modrinth)",
            "§7- Theta: 1.0 → 4.1.0 (Hangar)",
            "§7- Zeta: 1.0 → 1.1.0 (Hangar)"), console);
    }

    @Test
    void bukkitServerWithoutMinorFallbackTakesSpigotAndExactVersions() throws Exception {
        // With CraftBukkit and minor fallback off, Alpha and Zeta are expected to get 2.0.0 and
        // 1.0.5, older than the 2.1.0 and 1.1.0 they get on Paper.
        start("CraftBukkit", "allow-minor-version-fallback: false", ALPHA, ZETA);
        type("updater check");
        await("§e[Updater] §a2 compatible plugin update(s) found. §7Use /updater status.");
        console.clear();
        type("updater status");
        assertEquals(List.of("§e[Updater] Minecraft 1.21.4.", "§7- Alpha: 1.0 → 2.0.0 (Modrinth)",
            "§7- Zeta: 1.0 → 1.0.5 (Hangar)"), console);
    }
}
