/*
 * Reads admin credentials stored as text lines of the form user=pass, from either a file or an
 * in-memory string, into a username-to-password map. Both public read overloads hand their reader
 * to one private parser, while saving writes a single user=pass line to the file.
 */
package org.jalrenor.access.util;

import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper for reading and saving the filesystem-based text file containing the access admin credentials (user=pass)
 */
public abstract class AccessCredsFileHelper {

    public static final String ADMIN_DEFAULT_USERNAME = "admin";

    private AccessCredsFileHelper() {
    }

    @Nonnull
    public static Map<String, String> readAccessCreds(File accessCredsFile) throws IOException {
        // FileReader decodes with the platform default charset, and try-with-resources closes it
        // even when parsing throws.
        try (FileReader reader = new FileReader(accessCredsFile)) {
            return readAccessCreds(reader);
        }
    }

    public static @Nonnull Map<String, String> readAccessCreds(String accessCreds) throws IOException {
        try (StringReader reader = new StringReader(accessCreds)) {
            return readAccessCreds(reader);
        }
    }

    private static Map<String, String> readAccessCreds(Reader reader) throws IOException {
        Map<String, String> result = Maps.newHashMap();
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            //Skip empty lines
            if (StringUtils.isNotBlank(line)) {
                // The split limit of 2 cuts only at the first '=', so "admin=a=b" yields user
                // "admin" and password "a=b"; neither side is trimmed.
                String[] creds = line.split("=", 2);
                // A non-blank line without any '=' rejects the whole input.
                if (creds.length != 2) {
                    throw new IllegalArgumentException("Illegal credentials file - each line is expected to be in the" +
                            " format: user=pass");
                }
                // A repeated username keeps only the password from its last line.
                result.put(creds[0], creds[1]);
            }
        }

        return result;
    }

    public static void saveAccessCreds(File credsFile, String username, CharSequence password) throws IOException {
        // Parent directories are created first so the write below cannot fail on a missing folder.
        FileUtils.forceMkdir(credsFile.getParentFile());
        String accessCreds = username + "=" + password;
        // The file is overwritten, so any earlier entries, including other users, are replaced by
        // this single pair.
        FileUtils.writeStringToFile(credsFile, accessCreds);
    }
}
