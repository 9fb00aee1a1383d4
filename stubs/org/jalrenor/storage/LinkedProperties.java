// Stand-in for the maker's org.jalrenor.storage.LinkedProperties: a properties file that keeps the order of its keys and its comments.
package org.jalrenor.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Read and written in the format of {@link Properties} (ISO-8859-1, escapes as Properties writes
 * them). Comment and blank lines keep their place; a new key goes at the end, a changed key keeps
 * its place.
 */
public class LinkedProperties {
    /**
     * The lines in order: a key, or the text of a comment or blank line.
     */
    private final List<Line> lines = new ArrayList<>();
    private final Map<String, String> values = new HashMap<>();

    /**
     * Adds the file's lines after those already held; a key already held takes the file's value.
     */
    public synchronized void load(String path) throws IOException {
        List<String> fileLines = Files.readAllLines(Path.of(path), StandardCharsets.ISO_8859_1);
        for (int i = 0; i < fileLines.size(); i++) {
            String line = fileLines.get(i);
            String trimmed = line.stripLeading();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                lines.add(new Line(null, line));
                continue;
            }
            StringBuilder entry = new StringBuilder(line);
            // A line ending in an odd number of backslashes goes on in the next line.
            while ((line.length() - line.replaceAll("\\\\+$", "").length()) % 2 == 1 && i + 1 < fileLines.size()) {
                line = fileLines.get(++i);
                entry.append('\n').append(line);
            }
            Properties parsed = new Properties();
            parsed.load(new StringReader(entry.toString()));
            parsed.stringPropertyNames().forEach(key -> setProperty(key, parsed.getProperty(key)));
        }
    }

    /**
     * Writes the held lines; the comment is not written.
     */
    public synchronized void store(String path, String comment) throws IOException {
        List<String> out = new ArrayList<>();
        for (Line line : lines) {
            out.add(line.key() == null ? line.text() : toEntryLine(line.key(), values.get(line.key())));
        }
        Files.write(Path.of(path), out, StandardCharsets.ISO_8859_1);
    }

    public synchronized String getProperty(String key) {
        return values.get(key);
    }

    public synchronized void setProperty(String key, String value) {
        if (values.put(key, Objects.requireNonNull(value, key)) == null) {
            lines.add(new Line(key, null));
        }
    }

    public synchronized void remove(String key) {
        if (values.remove(key) != null) {
            lines.removeIf(line -> key.equals(line.key()));
        }
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized void clear() {
        values.clear();
        lines.clear();
    }

    public synchronized void putAll(Map<String, String> properties) {
        properties.forEach(this::setProperty);
    }

    /**
     * Adds the comment at the end, before the keys added after it.
     */
    public synchronized void addComment(String comment) {
        toCommentLines(comment).forEach(c -> lines.add(new Line(null, c)));
    }

    /**
     * "#" before each line, and \\uXXXX for characters beyond ISO-8859-1, as Properties.store does.
     */
    private static List<String> toCommentLines(String comment) {
        return comment.lines().map(c -> "#" + c.chars()
                .mapToObj(ch -> ch > 0xff ? String.format("\\u%04X", ch) : String.valueOf((char) ch))
                .collect(Collectors.joining())).toList();
    }

    /**
     * The entry line that Properties.store writes for the single entry, without its date comment.
     */
    private static String toEntryLine(String key, String value) throws IOException {
        Properties entry = new Properties();
        entry.setProperty(key, value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry.store(out, null);
        return out.toString(StandardCharsets.ISO_8859_1).lines().filter(line -> !line.startsWith("#")).findFirst().orElseThrow();
    }

    private record Line(String key, String text) {
    }
}
