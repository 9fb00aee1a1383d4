/*
 * Tests reading and writing the credentials file, a text file of user=password lines. Each test
 * gets a fresh, empty temp file from setup, and cleanup removes it afterwards, so no data-provider
 * row sees another's content. Reads are checked against whole expected maps, and writes by reading
 * the raw lines back. The overwrite test chains save and read to show that a save replaces earlier
 * entries.
 */
package org.jalrenor.access.util;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class AccessCredsFileHelperTest {
    private File credsFile;

    /**
     * Runs before every test method, including each data-provider row, so each row starts from an
     * empty file.
     */
    @BeforeMethod
    public void setup() throws Exception {
        credsFile = Files.createTempFile("creds_", "_file").toFile();
    }

    @AfterMethod
    public void cleanup() throws Exception {
        FileUtils.forceDelete(credsFile);
    }

    @Test(dataProvider = "provideReadAccessCredentialsFile")
    public void testReadAccessCredentialsFile(String content, Map expected) throws Exception {
        // getBytes uses the platform charset; every content here is ASCII, so the bytes match the
        // literal.
        Files.write(credsFile.toPath(), content.getBytes());

        Assert.assertEquals(AccessCredsFileHelper.readAccessCreds(credsFile), expected);
    }

    @DataProvider
    private static Object[][] provideReadAccessCredentialsFile() {
        // Empty, blank and newline-only files give an empty map. A line splits at its first '='
        // only, so 'user=passWith=inIt' keeps 'passWith=inIt' as the value. CRLF endings, blank
        // lines between entries and a trailing newline are all accepted.
        return new Object[][]{
                {"", ImmutableMap.of()},
                {"   ", ImmutableMap.of()},
                {"\n", ImmutableMap.of()},
                {"\n\n", ImmutableMap.of()},
                {"user=passWith=inIt", ImmutableMap.of("user", "passWith=inIt")},
                {"user=pass", ImmutableMap.of("user", "pass")},
                {"user@*=pass", ImmutableMap.of("user@*", "pass")},
                {"user1=pass1\r\nuser2=pass2", ImmutableMap.of("user1", "pass1", "user2", "pass2")},
                {"user1=pass1\n   \nuser2=pass2", ImmutableMap.of("user1", "pass1", "user2", "pass2")},
                {"user1=pass1\nuser2=pass2\nuser3=pass3\n", ImmutableMap.of("user1", "pass1", "user2", "pass2", "user3", "pass3")}
        };
    }

    /**
     * A non-empty line without '=' must be rejected with an IllegalArgumentException whose message
     * starts with 'Illegal credentials file'.
     */
    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Illegal credentials file.*")
    public void failReadMalformedCredentialsFile() throws Exception {
        Files.write(credsFile.toPath(), "foo".getBytes());

        AccessCredsFileHelper.readAccessCreds(credsFile);
    }


    @Test(dataProvider = "provideWriteAccessCredentialsFile")
    public void testWriteAccessCredentialsFile(String user, CharSequence pass) throws Exception {
        AccessCredsFileHelper.saveAccessCreds(credsFile, user, pass);

        List<String> lines = Files.readAllLines(credsFile.toPath());

        // The file must hold exactly one line: the user, '=', and the password's toString, with
        // any '=' in the password left unescaped.
        Assert.assertEquals(lines, Collections.singletonList(user + "=" + pass));
    }

    @DataProvider
    public static Object[][] provideWriteAccessCredentialsFile() {
        return new Object[][]{
                {"user", "pass"},
                {"user@*", "pass"},
                {"admin", new StringBuilder("pass=word")}
        };
    }


    @Test
    public void testOverwriteAccessCredentialsFile() throws Exception {
        AccessCredsFileHelper.saveAccessCreds(credsFile, "admin", "this-is-the-password");
        Assert.assertEquals(AccessCredsFileHelper.readAccessCreds(credsFile), ImmutableMap.of("admin", "this-is-the-password"));

        // Saving a second user must leave only that entry, so a save replaces the file rather than
        // appending to it.
        AccessCredsFileHelper.saveAccessCreds(credsFile, "newadmin", "new-password");
        Assert.assertEquals(AccessCredsFileHelper.readAccessCreds(credsFile), ImmutableMap.of("newadmin", "new-password"));
    }
}
