// Part of the stand-in Paper server: the program's start. Starts the server on a folder (plug-in
// jars in <folder>/plugins), ticks it 20 times a second and runs the lines typed on standard
// input; "stop" or the end of input stops it.
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        StandInServer server = StandInServer.start(Path.of(args.length > 0 ? args[0] : "run"));
        server.tickRealTime();
        Console.print("Ready. Type a console line; an unknown one lists them all.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !server.stopped(); line = in.readLine()) {
            if (!line.isBlank()) server.execute(line);
            if (server.stopped()) break;
        }
        server.stop();
        System.exit(0);
    }
}
