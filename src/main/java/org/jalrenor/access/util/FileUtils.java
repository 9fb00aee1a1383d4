/*
 * Renames an existing file within its directory to a template name whose date placeholders become
 * the current time; a missing file is skipped.
 */
package org.jalrenor.access.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utility methods for providing file handling.
 *
 */
public abstract class FileUtils {

    private FileUtils() {
    }

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    // The timestamp format
    public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    public static final String TIMESTAMP_PLACEHOLDER = "${date}";

    public static void renameFileToTemplate(File srcFile, String nameTemplate) throws IOException {
        if (srcFile.exists()) {
            Path path = srcFile.toPath();
            String date = ClockUtils.getFormattedDateTimeNow(TIMESTAMP_FORMAT);
            // Quoting makes the placeholder match literally, since $ and braces are regex syntax;
            // every occurrence in the template is replaced.
            String filename = nameTemplate.replaceAll(Pattern.quote(TIMESTAMP_PLACEHOLDER), date);
            Path targetPath = path.getParent().resolve(filename);
            log.debug("Renaming file '{}' to '{}'", srcFile, filename);
            // ATOMIC_MOVE makes the rename throw rather than fall back to copying when the file
            // system cannot move atomically.
            Files.move(path, targetPath, StandardCopyOption.ATOMIC_MOVE);
        }
    }
}
