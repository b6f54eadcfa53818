/*
 * Checks whether a human-edited YAML file parses, and turns a parser error into one short line led
 * by its last reported position. It also copies a broken file aside under a timestamped name
 * before that file is written again. problem() parses the file and passes any
 * InvalidConfigurationException message to describe(). backup() stands alone, and a caller can use
 * it when problem() reports an error.
 */
package at.pelnolin.vystormestates;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Structural YAML validation for human-edited project files. */
final class YamlCheck {
    private static final java.util.regex.Pattern MARK = java.util.regex.Pattern.compile(
            "line (\\d+), column (\\d+)");

    private YamlCheck() {}

    /** Returns null when readable, otherwise a short single-line reason. */
    static String problem(File file) {
        // A missing path or a directory is reported as having no problem, not as an error.
        if (file == null || !file.isFile()) return null;
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException invalid) {
            return describe(invalid.getMessage());
        } catch (IOException | RuntimeException unreadable) {
            // Read failures and other runtime errors skip describe() and keep their raw message.
            return "unreadable: " + unreadable.getMessage();
        }
    }

    static String describe(String message) {
        if (message == null || message.isBlank()) return "invalid YAML";
        java.util.regex.Matcher mark = MARK.matcher(message);
        String where = null;
        int at = -1;
        // Only the last marker survives the loop, so where and at both refer to the final position
        // in the message.
        while (mark.find()) {
            where = "line " + mark.group(1) + ", column " + mark.group(2);
            at = mark.start();
        }
        String problem = null;
        String[] lines = (at >= 0 ? message.substring(0, at) : message).split("\\R");
        for (String line : lines) {
            String text = line.strip();
            // Indented lines, caret pointer lines and "in '…'" context lines are skipped. The last
            // remaining line becomes the reason.
            if (!text.isEmpty() && !line.startsWith(" ") && !text.equals("^")
                    && !text.startsWith("in '")) problem = text;
        }
        // If every line was filtered out, the first line is used, or a generic reason when it is
        // blank.
        if (problem == null) problem = lines.length > 0 && !lines[0].isBlank()
                ? lines[0].strip() : "invalid YAML";
        return where == null ? problem : where + ": " + problem;
    }

    static File backup(File file, Logger logger) throws IOException {
        String stamp = java.time.LocalDateTime.now().format(
                java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // The stamp has one-second resolution, so two backups in the same second share a name.
        // REPLACE_EXISTING lets the later copy overwrite the earlier one.
        File copy = new File(file.getParentFile(), file.getName() + ".broken-" + stamp);
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        if (logger != null) {
            logger.warning(file.getName() + " had a YAML error; the old file was copied to "
                    + copy.getName() + " before it was written again.");
        }
        return copy;
    }
}
