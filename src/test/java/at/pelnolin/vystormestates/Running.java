package at.pelnolin.vystormestates;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/**
 * The stand-in server started in-process on a test's folder, with Estates, the core and the
 * economy found on the class path, driven by console lines as a user would type them.
 */
final class Running implements AutoCloseable {
    final Path folder;
    private final StandInServer server;

    Running(Path folder) {
        this.folder = folder;
        server = StandInServer.start(folder);
    }

    /** Runs the lines in order and returns all that they printed, one line of output each. */
    String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(server.run(line));
        return String.join("\n", out);
    }

    /** An admin "alice" who made plot "farm" (0..9 × 0..9 in "world") with the given terms. */
    String plot(String terms) {
        return run("join alice", "perm alice vystormestates.admin true", "look alice 0 64 0",
                "alice /estates pos1", "look alice 9 64 9", "alice /estates pos2",
                "alice /estates create farm " + terms);
    }

    Path data(String file) {
        return folder.resolve("plugins/VystormEstates").resolve(file);
    }

    @Override
    public void close() {
        server.stop();
    }

    /** Admin alice (after plot()) makes another plot at x..x+9 × 0..9; terms start with its name. */
    String make(int x, String terms) {
        return run("look alice " + x + " 64 0", "alice /estates pos1", "look alice " + (x + 9) + " 64 9",
                "alice /estates pos2", "alice /estates create " + terms);
    }
}
