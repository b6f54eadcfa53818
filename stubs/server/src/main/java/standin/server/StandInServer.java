// Part of the stand-in Paper server: starts and stops it, and runs console lines on its one
// server thread. Tests drive it through start, run and stop; Main adds real-time ticking.
package standin.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import standin.server.world.Worlds;

public final class StandInServer {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private ServerImpl server;
    private ScheduledExecutorService ticker;
    private volatile boolean stopped;

    private StandInServer() {}

    /**
     * Starts a server on the folder: worlds "world" and "other", the console's verbs, then the
     * plug-ins of every plugin.yml on the class path and of every jar in folder/plugins, loaded
     * and enabled. The scheduler only moves on "tick N".
     */
    public static StandInServer start(Path folder) {
        StandInServer started = new StandInServer();
        started.boot(folder);
        return started;
    }

    private void boot(Path folder) {
        onThread(() -> {
            server = new ServerImpl(Thread.currentThread());
            Bukkit.setServer(server);
            server.getLogger().info("Starting the stand-in server in " + folder.toAbsolutePath());
            Worlds.create("world");
            Worlds.create("other");
            Verbs.register(this, server);
            Worlds.registerVerbs();
            try {
                Files.createDirectories(folder.resolve("plugins"));
                Loader loader = new Loader(server, folder.resolve("plugins"));
                loader.findOnClassPath();
                loader.findInFolder();
                Loader.enable(server, loader.load());
            } catch (IOException e) {
                server.getLogger().log(Level.SEVERE, "Cannot read the plug-ins", e);
            }
            server.getLogger().info("Done; " + server.getPluginManager().getPlugins().length + " plug-ins loaded");
        });
    }

    /** Ticks 20 times a second from now on (the interactive start). */
    void tickRealTime() {
        ticker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Ticker");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(() -> {
            if (!stopped) executor.execute(this::tick);
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    void tick() {
        if (!stopped) server.scheduler().tick();
    }

    /** Runs one console line on the server thread and returns the lines printed meanwhile. */
    public List<String> run(String line) {
        List<String> printed = Collections.synchronizedList(new ArrayList<>());
        Consumer<String> listener = printed::add;
        Console.listen(listener);
        try {
            execute(line);
        } finally {
            Console.unlisten(listener);
        }
        return new ArrayList<>(printed);
    }

    /** Runs one console line on the server thread; a failure is logged. */
    void execute(String line) {
        onThread(() -> {
            try {
                Console.run(line);
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "The console line '" + line + "' failed", e);
            }
        });
    }

    boolean stopped() { return stopped; }

    /**
     * Disables the plug-ins and stops the server; also forgets the console's verbs and the worlds,
     * so that a next server can start in the same process.
     */
    public void stop() {
        if (stopped) return;
        onThread(() -> {
            if (stopped) return;
            stopped = true;
            if (ticker != null) ticker.shutdownNow();
            server.getLogger().info("Stopping the server");
            server.plugins().disableAll();
            Console.reset();
            Worlds.reset();
            Bukkit.setServer(null);
        });
        executor.shutdown();
    }

    /** Whether the player's client shows the core's panels (false when joined with "nopanels"). */
    public static boolean supportsPanels(Player player) {
        return player instanceof OnlinePlayer online && online.panels;
    }

    private void onThread(Runnable work) {
        if (server != null && server.isPrimaryThread()) {
            work.run();
            return;
        }
        try {
            executor.submit(work).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
