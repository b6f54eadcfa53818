// Stand-in for vystorm_core's atomic file writes: the bytes go to a temporary file beside the
// target, which is then moved over it, so a crash never leaves half a file.
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

public class AtomicFilesInterface {

    public void write(Path file, byte[] data) throws IOException {
        Path target = file.toAbsolutePath();
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), target.getFileName() + ".", ".tmp");
        try {
            Files.write(temp, data);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    public void write(Path file, YamlConfiguration yaml) throws IOException {
        write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }
}
