// Part of the stand-in Paper server: what the server keeps of a player it has seen (Paper keeps it
// in the world's player data): name, first and last played.
package standin.server;

import java.util.UUID;

final class Profile {
    final UUID id;
    final String name;
    final long firstPlayed;
    long lastPlayed;

    Profile(String name) {
        this.id = idOf(name);
        this.name = name;
        this.firstPlayed = System.currentTimeMillis();
        this.lastPlayed = firstPlayed;
    }

    /** An offline-mode server's UUID for a name, so a name always has the same UUID. */
    static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
