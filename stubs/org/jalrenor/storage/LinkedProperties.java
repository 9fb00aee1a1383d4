// Stand-in for the maker's org.jalrenor.storage.LinkedProperties: a properties file that keeps the order of its keys and its comments.
package org.jalrenor.storage;

import java.io.BufferedWriter;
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
import java.util.Properties;

/**
 * Files are read and written as {@link Properties#load(java.io.InputStream)} and
 * {@link Properties#store(java.io.OutputStream, String)} do (ISO-8859-1, \\uXXXX escapes), and the
 * escaping of each entry is handed on to {@link Properties}. Comment and blank lines stay where
 * they were; a new key goes at the end, a changed key keeps its place. Entries are written back
 * as key=value, so other separators in the file are not kept.
 */
public class LinkedProperties {
    /**
     * The file's lines in order: each is either a property (key set) or a comment or blank line
     * (text set), as it appears in the file.
     */
    private final List<Line> lines = new ArrayList<>();
    private final Map<String, String> values = new HashMap<>();

    /**
     * Adds the file's properties and comments after those already held. A key already held keeps
     * its place and takes the file's value.
     */
    public synchronized void load(String path) throws IOException {
        List<String> fileLines = Files.readAllLines(Path.of(path), StandardCharsets.ISO_8859_1);
        for (int i = 0; i < fileLines.size(); i++) {
            String line = fileLines.get(i);
            String trimmed = line.stripLeading();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                lines.add(Line.text(line));
                continue;
            }
            // A line ending in an odd number of backslashes goes on in the next line.
            StringBuilder logicalLine = new StringBuilder(line);
            while (endsWithContinuation(line) && i + 1 < fileLines.size()) {
                line = fileLines.get(++i);
                logicalLine.append('\n').append(line);
            }
            Properties entry = new Properties();
            entry.load(new StringReader(logicalLine.toString()));
            for (String key : entry.stringPropertyNames()) {
                setProperty(key, entry.getProperty(key));
            }
        }
    }

    /**
     * Writes the comment (when not empty) as the first line, unless the first held line already
     * is that comment, then every held line in order.
     */
    public synchronized void store(String path, String comment) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(Path.of(path), StandardCharsets.ISO_8859_1)) {
            if (comment != null && !comment.isEmpty()) {
                List<String> header = toCommentLines(comment);
                if (!startsWith(header)) {
                    for (String headerLine : header) {
                        writer.write(headerLine);
                        writer.newLine();
                    }
                }
            }
            for (Line line : lines) {
                writer.write(line.key() == null ? line.text() : toEntryLine(line.key(), values.get(line.key())));
                writer.newLine();
            }
        }
    }

    public synchronized String getProperty(String key) {
        return values.get(key);
    }

    /**
     * A new key is added at the end; a key already held keeps its place.
     */
    public synchronized void setProperty(String key, String value) {
        if (value == null) {
            throw new NullPointerException("value of property " + key + " is null");
        }
        if (values.put(key, value) == null) {
            lines.add(Line.property(key));
        }
    }

    /**
     * Removes the key and its line; comments around it stay.
     */
    public synchronized void remove(String key) {
        if (values.remove(key) != null) {
            lines.removeIf(line -> key.equals(line.key()));
        }
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * Drops every property and comment.
     */
    public synchronized void clear() {
        values.clear();
        lines.clear();
    }

    public synchronized void putAll(Map<String, String> properties) {
        properties.forEach(this::setProperty);
    }

    /**
     * Adds a comment line at the end (one line for each line of the comment), so that it comes
     * before the properties added after it.
     */
    public synchronized void addComment(String comment) {
        toCommentLines(comment).forEach(commentLine -> lines.add(Line.text(commentLine)));
    }

    private boolean startsWith(List<String> header) {
        if (lines.size() < header.size()) {
            return false;
        }
        for (int i = 0; i < header.size(); i++) {
            if (!header.get(i).equals(lines.get(i).text())) {
                return false;
            }
        }
        return true;
    }

    private static boolean endsWithContinuation(String line) {
        int backslashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    /**
     * Each line of the comment gets a leading "#", and characters beyond ISO-8859-1 become
     * \\uXXXX, as Properties.store writes its comment.
     */
    private static List<String> toCommentLines(String comment) {
        List<String> commentLines = new ArrayList<>();
        for (String commentLine : comment.split("\r\n|\r|\n", -1)) {
            StringBuilder escaped = new StringBuilder("#");
            for (char c : commentLine.toCharArray()) {
                if (c > '\u00ff') {
                    escaped.append(String.format("\\u%04X", (int) c));
                } else {
                    escaped.append(c);
                }
            }
            commentLines.add(escaped.toString());
        }
        return commentLines;
    }

    /**
     * Properties.store of the single entry; its output is a date comment line and the escaped
     * entry line.
     */
    private static String toEntryLine(String key, String value) throws IOException {
        Properties entry = new Properties();
        entry.setProperty(key, value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry.store(out, null);
        return out.toString(StandardCharsets.ISO_8859_1).lines()
                .filter(line -> !line.startsWith("#"))
                .findFirst()
                .orElseThrow(() -> new IOException("Properties wrote no line for key " + key));
    }

    private record Line(String key, String text) {
        static Line property(String key) {
            return new Line(key, null);
        }

        static Line text(String text) {
            return new Line(null, text);
        }
    }
}
